package com.renrilin.detect.batching;

/**
 * Estimates how large event data will be once compressed.
 */
public class DetectionEventBatchCalculator {

    /** Event JSON is assumed to compress to a quarter of its raw size. */
    static final float ESTIMATED_COMPRESSION_RATIO = 0.25f;

    private DetectionEventBatchCalculator() {
    }

    /**
     * For example, a raw size of 1000 bytes gives an estimate of 250.0.
     */
    public static float getEstimatedCompressedSize(int rawSize) {
        return rawSize * ESTIMATED_COMPRESSION_RATIO;
    }
}
