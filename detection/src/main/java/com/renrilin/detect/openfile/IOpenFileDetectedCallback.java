package com.renrilin.detect.openfile;

/**
 * Receives the files reported by an {@link IOpenFileDetector}.
 */
public interface IOpenFileDetectedCallback {

    /**
     * This runs on the thread that calls fileOpened. If it throws, later subscribers are skipped.
     */
    void handleOpenedFile(OpenFile openFile);
}
