/* Stand-in for the agent's shared plan library: the fields every plan event has. */
package com.renrilin.shareplan.planevent;

import com.renrilin.backup.BackupCiphers;

import java.util.Date;

public interface IPlanEvent {

	long getPlanUid();

	long getEventUid();

	long getDeviceGuid();

	String getUserUid();

	Date getEventTS();

	PlanEventType getEventType();

	/** Null when the event carries nothing encrypted. */
	BackupCiphers.CipherCode getEncryptionCipherCode();
}
