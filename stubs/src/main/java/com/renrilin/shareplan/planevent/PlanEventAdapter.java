/* Stand-in for the agent's shared plan library: converts plan events to and from protobuf; subclasses add their payload. */
package com.renrilin.shareplan.planevent;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.core.BuilderException;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Date;

public abstract class PlanEventAdapter<B extends PlanEvent.Builder<B, E>, E extends IPlanEvent> {

	public PlanEventStructure.PlanEvent toProto(IPlanEvent event) {
		PlanEventStructure.PlanEvent.Builder builder = PlanEventStructure.PlanEvent.newBuilder()
				.setPlanUid(event.getPlanUid())
				.setEventUid(event.getEventUid())
				.setDeviceGuid(event.getDeviceGuid())
				.setUserUid(event.getUserUid())
				.setEventTs(event.getEventTS().getTime())
				.setEventType(event.getEventType().name());
		if (event.getEncryptionCipherCode() != null) {
			builder.setEncryptionCipherCode(event.getEncryptionCipherCode().name());
		}
		buildToProtoStruct(builder, event);
		return builder.build();
	}

	/** Absent fields stay unset, so the builder's validation rejects them. */
	public E fromProto(PlanEventStructure.PlanEvent proto) throws BuilderException, InvalidProtocolBufferException {
		B builder = getBuilder();
		if (proto.hasPlanUid()) {
			builder.planUid(proto.getPlanUid());
		}
		if (proto.hasEventUid()) {
			builder.eventUid(proto.getEventUid());
		}
		if (proto.hasDeviceGuid()) {
			builder.deviceGuid(proto.getDeviceGuid());
		}
		if (proto.hasUserUid()) {
			builder.userUid(proto.getUserUid());
		}
		if (proto.hasEventTs()) {
			builder.eventTs(new Date(proto.getEventTs()));
		}
		if (proto.hasEventType()) {
			builder.eventType(PlanEventType.valueOf(proto.getEventType()));
		}
		if (proto.hasEncryptionCipherCode()) {
			builder.encryptionCipherCode(BackupCiphers.CipherCode.valueOf(proto.getEncryptionCipherCode()));
		}
		buildFromProtoStruct(builder, proto);
		return builder.build();
	}

	protected abstract B getBuilder();

	protected abstract void buildFromProtoStruct(B builder, PlanEventStructure.PlanEvent planEventStruct)
			throws BuilderException, InvalidProtocolBufferException;

	protected abstract void buildToProtoStruct(PlanEventStructure.PlanEvent.Builder builder, IPlanEvent event);
}
