package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEvent;

import java.io.File;

/**
 * One event of a batch together with the raw event file it was read from.
 */
class DetectionEventBatchEntry {

    private final DetectionEvent event;
    private final File rawFile;

    /**
     * Both values are stored as given, without null checks; the raw file stays paired with the
     * event parsed from it.
     */
    DetectionEventBatchEntry(DetectionEvent event, File rawFile) {
        this.event = event;
        this.rawFile = rawFile;
    }

    DetectionEvent getEvent() {
        return event;
    }

    File getRawFile() {
        return rawFile;
    }

    @Override
    public String toString() {
        return "DetectionEventBatchEntry [event=" + event + ", rawFile=" + rawFile + "]";
    }
}
