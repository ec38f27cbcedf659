/*
 * Walks one cloud provider's local folder on a worker thread and reports the files it finds
 * through the callback. Files.walkFileTree drives a DirectoryScanner, which applies the exclusions
 * and passes files to a DirectoryScannerBatcher. The batcher groups files by estimated JSON size,
 * up to PlanDetectionEventBatcher.maxExternalPayloadSize, and passes each batch with this provider
 * to createPersonalCloudScanResultEvents. finish flushes the last partial batch before reporting
 * completion, so the completion call follows every batch.
 */
package com.renrilin.detect;

import com.renrilin.detect.batching.PlanDetectionEventBatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

/**
 * This worker class handles a directory walk restricted to a single cloud provider.
 * 
 */
public class CloudStorageScanWorker extends AWorker {

    private static final Logger log = LoggerFactory.getLogger(CloudStorageScanWorker.class);

    private final DirectoryScannerBatcher batcher;
    private final DirectoryScanner scanner;
    private final CloudStorageProvider storageProvider;
    private final ICloudStorageScanCallback callback;
    private final DetectionMonitoringExclusions exclusions;
    
    public CloudStorageScanWorker(CloudStorageProvider storageProvider, ICloudStorageScanCallback callback, int batchCalculationSize, DetectionMonitoringExclusions exclusions, IDetectionFileFactory detectionFileFactory) {
        super("CloudStorageScanWorker");
        // A zero or negative batch size throws IllegalArgumentException.
        Preconditions.checkArgument(batchCalculationSize > 0);
        // Each field is assigned inside the null check, so a null argument throws
        // NullPointerException during construction.
        Objects.requireNonNull(this.exclusions = exclusions);
        Objects.requireNonNull(this.storageProvider = storageProvider);
        Objects.requireNonNull(this.callback = callback);
        this.batcher = new DirectoryScannerBatcher(new IDirectoryScannerBatchHandler() {
            // Sizes use the V_1_2 event format; a 1000-byte estimate counts as 1100.
            @Override
            public float getEstimatedSize(List<DetectionFile> batch) {
                /* 
                 * Estimate padded by 10%.
                 */
                        return DirectoryScannerBatcher.getEstimatedJsonSize(batch, DetectionEventVersions.V_1_2) * 1.1f;
                    }
                    @Override
                    public void processBatch(List<DetectionFile> batch) {
                        CloudStorageScanWorker.this.callback.createPersonalCloudScanResultEvents(batch, CloudStorageScanWorker.this.storageProvider);
                    }               
                }, detectionFileFactory, batchCalculationSize, PlanDetectionEventBatcher.maxExternalPayloadSize
        );
        this.scanner = new DirectoryScanner(this.batcher, this.exclusions);
    }
    
    @Override
    protected void doWork() throws Throwable {
        String localPath = storageProvider.getDataLocation().getAbsolutePath();
        log.debug("Scanning path={} for cloud storage provider={}", localPath, storageProvider);

        try {
            // Only IOException is caught and logged; any other throwable leaves doWork, and
            // handleException returning false lets it end the thread.
            Files.walkFileTree(Paths.get(localPath), scanner);
        } catch (IOException e) {
            log.error("Unable to complete scan of cloud storage provider at path={}", localPath, e);
        } finally {
            // Stopping in finally makes the worker run one walk only, whether the walk completed
            // or failed.
            this.stop();
        }
    }

    @Override
    protected boolean handleException(Throwable unused) {
        return false; // let thread crash
    }

    @Override
    protected void finish() {
        // The flush must come first so the callback gets the last partial batch before the
        // completion notice.
        this.scanner.getBatcher().flushFinalBatch();
        callback.cloudStorageScanComplete(this.storageProvider);
    }
    
}
