/*
 * Collects scanned paths as SCAN detection files and hands them to a handler in batches bounded by
 * an estimated size. The handler estimates over the whole list, so this runs only when the list
 * length is a multiple of batchTestModulo, and the last estimate is reused between checks. The
 * list and the cached size share the list's monitor, while processBatch runs outside it;
 * flushFinalBatch delivers the remainder after a scan.
 */
package com.renrilin.detect;

import com.renrilin.detect.batching.DetectionEventBatchCalculator;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DirectoryScannerBatcher {
    private static final Logger log = LoggerFactory.getLogger(DirectoryScannerBatcher.class);
    private final List<DetectionFile> discoveredFiles = new ArrayList<>();
    private final IDirectoryScannerBatchHandler handler;
    private final IDetectionFileFactory detectionFileFactory;
    private final int batchTestModulo;
    private final int maxBatchSize;
    private int currentBatchSize;

    public DirectoryScannerBatcher(IDirectoryScannerBatchHandler handler, IDetectionFileFactory detectionFileFactory, int batchTestModulo, int maxBatchSize) {
        this.handler = handler;
        this.detectionFileFactory = Objects.requireNonNull(detectionFileFactory);
        this.batchTestModulo = batchTestModulo;
        this.maxBatchSize = maxBatchSize;
    }

    protected void addFile(Path filePath) {
        DetectionFile fileEvent = detectionFileFactory.createFile(filePath.toString(), FileEventType.SCAN);

        List<DetectionFile> batch = null;
        synchronized (discoveredFiles) {
            discoveredFiles.add(fileEvent);
            // Example: with a modulo of 100, sizes are estimated at 100, 200 and so on, so a batch
            // may grow by up to 99 files beyond the point where it first exceeded maxBatchSize.
            if (discoveredFiles.size() % batchTestModulo == 0) {
                currentBatchSize = (int) handler.getEstimatedSize(discoveredFiles);
            }
            if (currentBatchSize >= maxBatchSize) {
                batch = new ArrayList<>(discoveredFiles);
                discoveredFiles.clear();
                currentBatchSize = 0;
            }
        }
        // Calling the handler after the lock is released lets other threads keep adding while a
        // batch is processed.
        if (batch != null) {
            log.debug("Directory scanner batch reached. #files={}, handler={}", batch.size(), handler);
            handler.processBatch(batch);
        }
    }

    public void flushFinalBatch() {
        List<DetectionFile> batch;
        synchronized (discoveredFiles) {
            batch = new ArrayList<>(discoveredFiles);
            discoveredFiles.clear();
            currentBatchSize = 0;
        }
        log.debug("Directory scanner final batch. #files={}, handler={}", batch.size(), handler);
        // The handler receives the remainder even when it is empty.
        handler.processBatch(batch);
    }

    public static float getEstimatedJsonSize(List<DetectionFile> batch, double detectionEventVersion) {
        // Measures the batch's JSON length for the given event version and converts it to an
        // estimated compressed size.
        int jsonSize = DetectionEventJSONAdapter.getJsonSize(batch, detectionEventVersion);
        return DetectionEventBatchCalculator.getEstimatedCompressedSize(jsonSize);
    }

}
