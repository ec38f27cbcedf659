package com.renrilin.detect;

/**
 * This is an interface for a factory that will read in information about files and create objects of type
 * DetectionFile. Allows changing of the backing implementation if necessary.
 */
public interface IDetectionFileFactory {
    /**
     * Builds a DetectionFile for the given absolute path and event type.
     */
    DetectionFile createFile(String absolutePath, FileEventType type);

    /**
     * Called to signal that the client is done requesting DetectionFile instances from the implementation. This can be used by
     * the implementation to finalize it's data consumption so the factory can be torn down.
     */
    void abortCreationForVolume(DetectionVolume volume);
}
