/*
 * Models a file detection relevant to a plan as a PlanEvent carrying two optional payloads: an
 * encrypted internal payload with the checksum of its unencrypted form, and an external file
 * identified by FileId with its size. Instances come only from the nested Builder. Its validate
 * enforces a detection event type and the fields that must appear together, and build then
 * defaults a missing external size to 0 before the private constructor copies the fields. The
 * payload fields are fixed, while the fulfillment state (unfulfillableReason, fulfilledTs) can be
 * replaced through setters after construction.
 */
package com.renrilin.security.detect;

import com.renrilin.core.BuilderException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.shareplan.planevent.PlanEvent;
import com.renrilin.shareplan.planevent.PlanEventType;
import com.renrilin.shareplan.planevent.UnfulfillableReason;
import com.renrilin.utils.ByteArray;

import java.util.Date;

/**
 * A PlanDetectionEvent is a {@link PlanEvent} (and thus can be considered an {@link IPlanFulfillableEvent}) that represents
 * a file detection by an endpoint, relevant to a plan.
 */
public class PlanDetectionEvent extends PlanEvent implements IPlanDetectionEvent {

    /** The encrypted version of the serialized internal payload */
    private final byte[] encryptedInternalPayload;
    
    /** Checksum of the unencrypted version of the serialized internal payload */
    private final MD5Value unencryptedInternalPayloadChecksum;
    
    /** External payload ID, null if there is no external payload (e.g. meta event) */
    private final FileId externalPayloadId;
    
    /**
     * External payload item size, 0 when not given.
     * NOTE: Does not include internal payload size.
     */
    private final long externalPayloadNumBytes;
    
    /** These could change over time so cannot be final */
    private UnfulfillableReason unfulfillableReason;
    private Date fulfilledTs;
    
    /**
     * Private, so an event exists only after Builder.build has validated and defaulted the size.
     * Without that default, unboxing a null Long into the long field would throw
     * NullPointerException. The byte array is stored by reference, not copied.
     */
    private PlanDetectionEvent(Builder builder) throws BuilderException {
        super(builder);
        this.encryptedInternalPayload = builder.encryptedInternalPayload;
        this.unencryptedInternalPayloadChecksum = builder.unencryptedInternalPayloadChecksum;
        this.externalPayloadId = builder.externalPayloadId;
        this.externalPayloadNumBytes = builder.externalPayloadNumBytes;
        this.unfulfillableReason = builder.unfulfillableReason;
        this.fulfilledTs = builder.fulfilledTs;
    }

    @Override
    public Date getEventTS() {
        return super.getEventTS();
    }
    
    @Override
    public Date getTimestamp() {
        // Delegates to getEventTS, so both timestamp accessors always return the same value.
        return getEventTS();
    }
    
    @Override
    public byte[] getEncryptedInternalPayload() {
        // Returns the stored array itself, so changing its bytes changes this event's payload. It
        // is null when the event has no internal payload.
        return this.encryptedInternalPayload;
    }

    @Override
    public MD5Value getUnencryptedInternalPayloadChecksum() {
        return this.unencryptedInternalPayloadChecksum;
    }

    @Override
    public FileId getExternalPayloadId() {
        return this.externalPayloadId;
    }

    @Override
    public long getExternalPayloadNumBytes() {
        return this.externalPayloadNumBytes;
    }
    
    public long getItemSizeInBytes() {
        // Adds the encrypted payload length to the external size. For example, a 48-byte encrypted
        // payload with a 1000-byte file gives 1048. An event with neither gives 0, because a null
        // payload counts as 0 and build defaults a missing size to 0.
        long internalPayloadSize = (this.encryptedInternalPayload != null) ? this.encryptedInternalPayload.length : 0;
        return internalPayloadSize + this.externalPayloadNumBytes; 
    }
    
    public UnfulfillableReason getUnfulfillableReason() {
        return this.unfulfillableReason;
    }

    public void setUnfulfillableReason(UnfulfillableReason reason) {
        this.unfulfillableReason = reason;
    }

    public Date getFulfilledTs() {
        return this.fulfilledTs;
    }

    public void setFulfilledTs(Date fulfilledTs) {
        this.fulfilledTs = fulfilledTs;
    }
    
    public ByteArray getItemId() {
        // Always throws UnsupportedOperationException, so callers must not use this on detection
        // events.
        throw new UnsupportedOperationException("getItemId doesn't make sense for PlanDetectionEvents!");
        
    }
    
    // Builder
    
    public static class Builder extends PlanEvent.Builder<Builder, IPlanDetectionEvent> {
        
        private byte[] encryptedInternalPayload;
        private MD5Value unencryptedInternalPayloadChecksum;
        private FileId externalPayloadId;
        /**
         * A boxed Long rather than long, so validate can tell an unset size apart from an explicit
         * 0. build replaces null with 0 only afterwards.
         */
        private Long externalPayloadNumBytes;
        private UnfulfillableReason unfulfillableReason;
        private Date fulfilledTs;
        
        public Builder encryptedInternalPayload(byte[] encryptedInternalPayload) {
            this.encryptedInternalPayload = encryptedInternalPayload;
            return getThis();
        }
        
        public Builder unencryptedInternalPayloadChecksum(MD5Value unencryptedInternalPayloadChecksum) {
            this.unencryptedInternalPayloadChecksum = unencryptedInternalPayloadChecksum;
            return getThis();
        }
        
        public Builder externalPayloadId(FileId externalPayloadId) {
            this.externalPayloadId = externalPayloadId;
            return getThis();
        }
        
        public Builder externalPayloadNumBytes(Long itemSizeInBytes) {
            this.externalPayloadNumBytes = itemSizeInBytes;
            return getThis();
        }
        
        public Builder unfulfillableReason(UnfulfillableReason unfulfillableReason) {
            this.unfulfillableReason = unfulfillableReason;
            return getThis();
        }

        public Builder fulfilledTs(Date fulfilledTs) {
            this.fulfilledTs = fulfilledTs;
            return getThis();
        }
        
        @Override
        protected void validate() throws BuilderException {
            super.validate();
            // Beyond the base checks, the event type must belong to PlanEventType.ALL_DETECTION.
            if (!PlanEventType.ALL_DETECTION.contains(eventType)) {
                throw new BuilderException("Invalid eventType={} for PlanDetectionEvent", eventType);
            }
            // An internal payload is accepted only together with its unencrypted checksum and the
            // inherited encryptionCipherCode. No checks apply when the payload is null.
            if (this.encryptedInternalPayload != null) {
                checkNotNull(this.unencryptedInternalPayloadChecksum, "unencryptedInternalPayloadChecksum is required since encryptedInternalPayload is not null");
                checkNotNull(this.encryptionCipherCode, "internalPayloadCipherCode is required since encryptedInternalPayload is not null");
            }
            // A set externalPayloadId needs an explicit size, which may be 0. A size without an id
            // passes.
            if (this.externalPayloadId != null) {
                checkNotNull(this.externalPayloadNumBytes, "externalPayloadNumBytes is required since externalPayloadId is not null");
            }
        }
        
        @Override
        public IPlanDetectionEvent build() throws BuilderException {
            // validate runs before the 0 default below, so an id given without a size is rejected
            // rather than recorded as 0 bytes.
            validate();
            if (externalPayloadNumBytes == null) {
                externalPayloadNumBytes = 0L;
            }
            return new PlanDetectionEvent(this);
        }
        
        @Override
        protected Builder getThis() {
            // Returns the concrete Builder type, so setters inherited from PlanEvent.Builder chain
            // without casts.
            return this;
        }        
    }

    @Override
    public String toString() {
        // Lists only the external payload and fulfillment fields; the internal payload bytes and
        // checksum are left out.
        final StringBuilder sb = new StringBuilder("PlanDetectionEvent{");
        sb.append(", externalPayloadId=").append(externalPayloadId);
        sb.append(", externalPayloadNumBytes=").append(externalPayloadNumBytes);
        sb.append(", fulfilledTs=").append(fulfilledTs);
        sb.append(", unfulfillableReason=").append(unfulfillableReason);
        sb.append('}');
        return sb.toString();
    }
}
