package com.renrilin.detect;

import java.util.List;

/**
 * Cloud storage scans report progress through this callback.
 */
public interface ICloudStorageScanCallback {
    // Call this after completing cloud storage scans
    void cloudStorageScanComplete(CloudStorageProvider cloudStorageProvider);
    // Call this to create personal cloud scan result events for a batch of files
    void createPersonalCloudScanResultEvents(
            List<DetectionFile> batch, CloudStorageProvider cloudStorageProvider);
}
