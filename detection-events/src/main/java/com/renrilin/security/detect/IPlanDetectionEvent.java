package com.renrilin.security.detect;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.shareplan.IPlanFulfillableEvent;

import java.util.Date;

/**
 * An IPlanDetectionEvent represents a file detection by an endpoint, relevant
 * to a plan.
 */
public interface IPlanDetectionEvent extends IPlanFulfillableEvent {
        
    /**
     * Time the endpoint detected the file.
     */
    Date getEventTS();
    
    /**
     * In PlanDetectionEvent this returns the same value as getEventTS.
     */
    Date getTimestamp();
    
    /**
     * @return the byte array of the encrypted internal payload.  Will be null if this does not represent an
     * event with an internal payload (eg a meta event)
     */
    byte[] getEncryptedInternalPayload();
    
    /**
     * @return the MD5Sum of the unencrypted internal payload.  Will be null if this does not represent an
     * event with an internal payload (eg a meta event)
     */
    MD5Value getUnencryptedInternalPayloadChecksum();
    
    /**
     * @return the fileId for the external payload (e.g. file).  Will be null if this does not represent an
     * event with an external payload.
     */
    FileId getExternalPayloadId();
    
    /**
     * @return the number of bytes in the external payload (file).
     */
    long getExternalPayloadNumBytes();
}
