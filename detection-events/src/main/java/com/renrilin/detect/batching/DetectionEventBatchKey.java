package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEventType;

import java.util.Objects;

/**
 * Identifies a batch: the event type alone, or the event type together with another value (a
 * device, a provider, a restore id ...) that events must share to be batched together.
 */
class DetectionEventBatchKey {

    private final DetectionEventType eventType;
    private final Object other;

    private DetectionEventBatchKey(DetectionEventType eventType, Object other) {
        this.eventType = eventType;
        this.other = other;
    }

    /**
     * The key gets a null other, so it equals a batchOnTypeAndOther key of the same type whose
     * other is null.
     */
    static DetectionEventBatchKey uniqueOnType(DetectionEventType eventType) {
        return new DetectionEventBatchKey(eventType, null);
    }

    static DetectionEventBatchKey batchOnTypeAndOther(DetectionEventType eventType, Object other) {
        return new DetectionEventBatchKey(eventType, other);
    }

    @Override
    public int hashCode() {
        // Hash and equality both use the type and the other value, so the other value needs
        // consistent equals and hashCode of its own for events to share a batch.
        return Objects.hash(eventType, other);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DetectionEventBatchKey that = (DetectionEventBatchKey) obj;
        return eventType == that.eventType && Objects.equals(other, that.other);
    }

    @Override
    public String toString() {
        return "DetectionEventBatchKey [eventType=" + eventType + ", other=" + other + "]";
    }
}
