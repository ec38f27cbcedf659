/* Stand-in for the agent's shared plan library: the base of plan events and of their builders. */
package com.renrilin.shareplan.planevent;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.core.BuilderException;

import java.util.Date;

public abstract class PlanEvent implements IPlanEvent {

	private final long planUid;
	private final long eventUid;
	private final long deviceGuid;
	private final String userUid;
	private final Date eventTs;
	private final PlanEventType eventType;
	private final BackupCiphers.CipherCode encryptionCipherCode;

	/** The builder has been validated. */
	protected PlanEvent(Builder<?, ?> builder) {
		this.planUid = builder.planUid;
		this.eventUid = builder.eventUid;
		this.deviceGuid = builder.deviceGuid;
		this.userUid = builder.userUid;
		this.eventTs = builder.eventTs;
		this.eventType = builder.eventType;
		this.encryptionCipherCode = builder.encryptionCipherCode;
	}

	@Override
	public long getPlanUid() {
		return planUid;
	}

	@Override
	public long getEventUid() {
		return eventUid;
	}

	@Override
	public long getDeviceGuid() {
		return deviceGuid;
	}

	@Override
	public String getUserUid() {
		return userUid;
	}

	@Override
	public Date getEventTS() {
		return eventTs;
	}

	@Override
	public PlanEventType getEventType() {
		return eventType;
	}

	@Override
	public BackupCiphers.CipherCode getEncryptionCipherCode() {
		return encryptionCipherCode;
	}

	public abstract static class Builder<B extends Builder<B, E>, E extends IPlanEvent> {
		private Long planUid;
		private Long eventUid;
		private Long deviceGuid;
		private String userUid;
		private Date eventTs;
		protected PlanEventType eventType;
		protected BackupCiphers.CipherCode encryptionCipherCode;

		public B planUid(long planUid) {
			this.planUid = planUid;
			return getThis();
		}

		public B eventUid(long eventUid) {
			this.eventUid = eventUid;
			return getThis();
		}

		public B deviceGuid(long deviceGuid) {
			this.deviceGuid = deviceGuid;
			return getThis();
		}

		public B userUid(String userUid) {
			this.userUid = userUid;
			return getThis();
		}

		public B eventTs(Date eventTs) {
			this.eventTs = eventTs;
			return getThis();
		}

		public B eventType(PlanEventType eventType) {
			this.eventType = eventType;
			return getThis();
		}

		public B encryptionCipherCode(BackupCiphers.CipherCode encryptionCipherCode) {
			this.encryptionCipherCode = encryptionCipherCode;
			return getThis();
		}

		/** Every common field but the cipher code is required. */
		protected void validate() throws BuilderException {
			checkNotNull(planUid, "planUid is required");
			checkNotNull(eventUid, "eventUid is required");
			checkNotNull(deviceGuid, "deviceGuid is required");
			checkNotNull(userUid, "userUid is required");
			checkNotNull(eventTs, "eventTs is required");
			checkNotNull(eventType, "eventType is required");
		}

		protected static void checkNotNull(Object value, String message) throws BuilderException {
			if (value == null) {
				throw new BuilderException(message);
			}
		}

		protected abstract B getThis();

		public abstract E build() throws BuilderException;
	}
}
