/*
 * Converts detection events to and from the shared plan-event protobuf envelope. On write, the
 * detection fields are packed into a nested PlanDetectionEvent message, and its bytes go into the
 * envelope's eventPayload with payload type PLANDETECTION. On read, that payload is parsed back,
 * and each field present is passed to a fresh PlanDetectionEvent.Builder. These overrides handle
 * only the detection-specific part of the envelope.
 */
package com.renrilin.security.detect;

import com.renrilin.core.BuilderException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.shareplan.planevent.PlanEventAdapter;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Adapter for converting to and from proto and {@link PlanDetectionEvent}.
 */
public class PlanDetectionEventAdapter extends PlanEventAdapter<PlanDetectionEvent.Builder, IPlanDetectionEvent>{
        
    @Override
    protected PlanDetectionEvent.Builder getBuilder() {
        return new PlanDetectionEvent.Builder();
    }

    @Override
    protected void buildFromProtoStruct(PlanDetectionEvent.Builder builder, PlanEventStructure.PlanEvent planEventStruct) throws BuilderException, InvalidProtocolBufferException {
        // The detection fields arrive as serialized bytes inside eventPayload. parseFrom throws
        // InvalidProtocolBufferException if those bytes do not parse.
        PlanEventStructure.PlanDetectionEvent planDetectionEventStruct = PlanEventStructure.PlanDetectionEvent.parseFrom(planEventStruct.getEventPayload());
        
        // Each field is copied only when the message has it, so absent fields stay null in the
        // builder. The builder's validate then decides whether the combination is allowed, and a
        // missing size becomes 0 at build.
        if (planDetectionEventStruct.hasEncryptedInternalPayload()) {
            builder.encryptedInternalPayload(planDetectionEventStruct.getEncryptedInternalPayload().toByteArray());    
        }
        if (planDetectionEventStruct.hasUnencryptedInternalPayloadChecksum()) {
            // Raw bytes are wrapped back into the same types whose array() output the writer
            // stored.
            builder.unencryptedInternalPayloadChecksum(new MD5Value(planDetectionEventStruct.getUnencryptedInternalPayloadChecksum().toByteArray()));
        }
        if (planDetectionEventStruct.hasExternalPayloadId()) {
            builder.externalPayloadId(new FileId(planDetectionEventStruct.getExternalPayloadId().toByteArray()));
        } 
        if (planDetectionEventStruct.hasExternalPayloadNumBytes()) {
            builder.externalPayloadNumBytes(planDetectionEventStruct.getExternalPayloadNumBytes());
        }
    }

    protected void buildToProtoStruct(PlanEventStructure.PlanEvent.Builder builder, IPlanEvent event) {
        // Tags the envelope so readers know eventPayload holds a PlanDetectionEvent message.
        builder.setPayloadType(PlanEventStructure.EventPayloadType.PLANDETECTION);
        
        // Assumes the event is an IPlanDetectionEvent; any other IPlanEvent throws
        // ClassCastException here.
        IPlanDetectionEvent planEvent = (IPlanDetectionEvent) event;
        builder.setEventPayload(buildDetectionEventPayload(planEvent).toByteString());
    }
    
    /**
     * Mirrors buildFromProtoStruct. Null fields are left unset, so the reader's has checks treat
     * them as absent. ByteString.copyFrom copies each array, so the message shares no bytes with
     * the event.
     */
    private static PlanEventStructure.PlanDetectionEvent buildDetectionEventPayload(IPlanDetectionEvent event) {
        PlanEventStructure.PlanDetectionEvent.Builder b = PlanEventStructure.PlanDetectionEvent.newBuilder();
        
        byte[] encryptedInternalPayload = event.getEncryptedInternalPayload();
        if (encryptedInternalPayload != null) {
            b.setEncryptedInternalPayload(ByteString.copyFrom(encryptedInternalPayload));
        }
        
        MD5Value unencryptedInternalPayloadChecksum = event.getUnencryptedInternalPayloadChecksum();
        if (unencryptedInternalPayloadChecksum != null) {
            b.setUnencryptedInternalPayloadChecksum(ByteString.copyFrom(unencryptedInternalPayloadChecksum.array()));
        }
        
        FileId externalPayloadFileId = event.getExternalPayloadId();
        if (externalPayloadFileId != null) {
            b.setExternalPayloadId(ByteString.copyFrom(externalPayloadFileId.array()));
        }
        
        Long externalPayloadNumBytes = event.getExternalPayloadNumBytes();
        if (externalPayloadNumBytes != null) {
            b.setExternalPayloadNumBytes(externalPayloadNumBytes);
        }
        
        return b.build();
    }

}
