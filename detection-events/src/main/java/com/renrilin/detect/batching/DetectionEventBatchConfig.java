/*
 * Holds the fixed batching rules for one detection event type: the key that decides which events
 * share a batch, a size limit, whether the batch carries an external payload, and whether one
 * event alone fills it. The constructor is private, so instances come only from the three static
 * factories. PlanDetectionEventBatch reads these values in isFull, and the batcher reads the key
 * to find or create the batch.
 */
package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEventType;

class DetectionEventBatchConfig {

    private final DetectionEventBatchKey batchKey;
    private final DetectionEventType detectionEventType;
    /**
     * The limit isFull checks against. It is ignored for single-event configs. It is compared with
     * the estimated compressed payload size when an external payload is required, and with the
     * entry count otherwise.
     */
    private final int maxSize;
    private final boolean requiresExternalPayload;
    /**
     * When true, the batch counts as full after its first accepted entry. The maxSize of 1 that
     * the single-event factories pass then only shows up in messages and toString.
     */
    private final boolean isSingleEvent;


    static DetectionEventBatchConfig singleEventWithoutExternalPayload(DetectionEventBatchKey batchKey, DetectionEventType detectionEventType) {
        return new DetectionEventBatchConfig(batchKey, detectionEventType, 1, false, true);
    }


    static DetectionEventBatchConfig singleEventWithExternalPayload(DetectionEventBatchKey batchKey, DetectionEventType detectionEventType) {
        return new DetectionEventBatchConfig(batchKey, detectionEventType, 1, true, true);
    }

    static DetectionEventBatchConfig multiEventWithExternalPayload(DetectionEventBatchKey batchKey, DetectionEventType detectionEventType,
                                                                   int maxSize) {
        return new DetectionEventBatchConfig(batchKey, detectionEventType, maxSize, true, false);
    }

    private DetectionEventBatchConfig(DetectionEventBatchKey batchKey, DetectionEventType detectionEventType, int maxSize, boolean requiresExternalPayload,
                                      boolean isSingleEvent) {
        this.batchKey = batchKey;
        this.detectionEventType = detectionEventType;
        this.maxSize = maxSize;
        this.requiresExternalPayload = requiresExternalPayload;
        this.isSingleEvent = isSingleEvent;
    }

    DetectionEventBatchKey getBatchKey() {
        return batchKey;
    }

    DetectionEventType getDetectionEventType() {
        return detectionEventType;
    }

    int getMaxSize() {
        return maxSize;
    }

    boolean getRequiresExternalPayload() {
        return requiresExternalPayload;
    }

    boolean isSingleEvent() {
        return isSingleEvent;
    }

    @Override
    public String toString() {
        return "DetectionEventBatchConfig [batchKey=" + batchKey + ", detectionEventType=" + detectionEventType + ", maxSize=" + maxSize
               + ", requiresExistingPayload=" + requiresExternalPayload + "]";
    }
}
