package com.renrilin.detect;

/**
 * Receives the device and volume events of an {@link IDeviceDetector}.
 */
public interface IDeviceDetectedCallback {

    void handleDeviceAdded(DetectionDevice device);

    void handleDeviceRemoved(DetectionDevice device);

    void handleVolumeAdded(DetectionVolume volume);

    void handleVolumeRemoved(DetectionVolume volume);

    /**
     * A removal request arrives through its own method, apart from handleVolumeRemoved.
     */
    void handleVolumeRemovalRequest(DetectionVolume volume);
}
