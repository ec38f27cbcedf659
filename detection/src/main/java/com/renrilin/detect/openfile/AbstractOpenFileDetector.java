/*
 * Shared base for open-file detectors: it keeps a list of callbacks and hands each OpenFile to all
 * of them in subscription order on the caller's thread. It also maps a numeric access type to a
 * FileEventType and calls stop when the object is finalized.
 */
package com.renrilin.detect.openfile;

import com.renrilin.detect.FileEventType;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOpenFileDetector implements IOpenFileDetector {

    // ✖✖ Member Variables ✖✖

    protected List<IOpenFileDetectedCallback> callbacks = new ArrayList<>();
    protected boolean  driverStarted;
    protected String userName;

    // ✖ Subscribe Methods


    public void subscribe(IOpenFileDetectedCallback callback) {
        // Null is ignored, but duplicates are allowed, so a callback added twice is invoked twice
        // per file.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unsubscribe(IOpenFileDetectedCallback callback) {
        // ArrayList.remove drops only the first matching entry, so a callback added twice needs
        // two calls.
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    // ✖✖ Utility Overrides ✖✖

    public void finalize() throws Throwable {
        // Calls the subclass's stop before the superclass finalization.
        stop();
        super.finalize();
    }

    public static FileEventType getFileEventType(int accessType) {
        FileEventType fileEventType = FileEventType.OPEN;
        // For example, 0 gives UPLOAD, 1 gives DOWNLOAD, and any other value, such as 2 or -1,
        // stays OPEN.
        if (0 == accessType) {
            fileEventType = FileEventType.UPLOAD;
        } else if (1 == accessType) {
            fileEventType = FileEventType.DOWNLOAD;
        }
        return fileEventType;
    }

    // ✖✖ Push Methods ✖✖

    protected void fileOpened(OpenFile fileOpen) {
        for (IOpenFileDetectedCallback callback : callbacks) {
            callback.handleOpenedFile(fileOpen);
        }
    }
}
