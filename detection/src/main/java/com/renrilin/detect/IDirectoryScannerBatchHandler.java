package com.renrilin.detect;

import java.util.List;

/**
 * Receives the batches of files that a {@link DirectoryScannerBatcher} collects.
 */
public interface IDirectoryScannerBatchHandler {

    /**
     * The estimate covers the whole batch passed in, as one float.
     */
    float getEstimatedSize(List<DetectionFile> batch);

    void processBatch(List<DetectionFile> batch);
}
