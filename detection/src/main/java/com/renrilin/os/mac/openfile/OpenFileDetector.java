/*
 * Drives a native open-file filter library through JNA. start passes a Java callback, the process
 * names and the excluded paths to the native side and keeps the filter processor handle it
 * returns. For each native event the callback builds an OpenFile and hands it to the inherited
 * fileOpened. All public operations are synchronized and gated on the inherited driverStarted
 * flag, so repeated starts do nothing and stop or update before a start is ignored.
 */
package com.renrilin.os.mac.openfile;

import com.renrilin.detect.FileEventType;
import com.renrilin.detect.openfile.AbstractOpenFileDetector;
import com.renrilin.detect.openfile.OpenFile;
import com.renrilin.detect.openfile.OpenFileDetectorException;
import com.renrilin.jna.mac.OpenFileDetectionLibrary;
import com.google.common.base.Preconditions;

import java.util.List;

public class OpenFileDetector extends AbstractOpenFileDetector {
    /**
     * Created once and reused on restarts; holding it in a field keeps the callback object
     * strongly reachable for as long as native code may call it.
     */
    private OpenFileDetectionLibrary.c42_filter_callback_handler callback;
    private OpenFileDetectionLibrary fileDetectionInstance = null;
    /**
     * Empty defaults let the no-argument start run before any lists have been supplied.
     */
    private List<String> processNames = List.of();
    private List<String> excludedPaths = List.of();
    private OpenFileDetectionLibrary.C42FilterProcessor filterProcessor;

    public OpenFileDetector() {
        super();
    }

    /**
     * Replaces the library that all later native calls use, so tests can run without loading the
     * real native library.
     */
    public void setTestingOpenFileDetectionLibrary(OpenFileDetectionLibrary fileDetectionInstance) {
        this.fileDetectionInstance = fileDetectionInstance;
    }

    /**
     * Falls back lazily to the shared INSTANCE only when no library has been set.
     */
    private OpenFileDetectionLibrary getInstance() {
        if (fileDetectionInstance == null) {
            fileDetectionInstance = OpenFileDetectionLibrary.INSTANCE;
        }

        return fileDetectionInstance;
    }

    @Override
    public synchronized void start(List<String> processNames, List<String> excludedPaths, boolean trackNetworkIo) throws OpenFileDetectorException {
        Preconditions.checkArgument(processNames != null, "ProcessNames must not be null.");
        Preconditions.checkArgument(excludedPaths != null, "ExcludedPaths must not be null.");

        this.processNames = processNames;
        this.excludedPaths = excludedPaths;
        // If the detector is already running, the new lists are stored but not sent to the native
        // side until it is stopped and started again.
        this.start();
    }

    @Override
    public synchronized void start() throws OpenFileDetectorException, IllegalArgumentException {
        if (driverStarted) {
            return;
        }

        if (callback == null) {
            // Runs on whatever thread the native library calls back on; the native string
            // arguments are turned into Java Strings with toString, and accessType is mapped by
            // the inherited getFileEventType.
            callback = (path, process_name, user_name, timestamp, accessType) -> {
                FileEventType fileEventType = getFileEventType(accessType);
                OpenFile fo = new OpenFile.Builder()
                        .filePath(path.toString())
                        .processName(process_name.toString())
                        .username(user_name.toString())
                        .timestamp(timestamp)
                        .fileEventType(fileEventType)
                        .build();
                fileOpened(fo);
            };
        }

        try {
            // Each array is passed together with its explicit element count, because the native
            // side receives plain arrays.
            OpenFileDetectionLibrary.C42FilterProcessor processor = getInstance().c42_create_and_start_filter(callback,
                    processNames.toArray(new String[processNames.size()]),
                    processNames.size(),
                    excludedPaths.toArray(new String[excludedPaths.size()]),
                    excludedPaths.size());

            // A null processor means the native side could not create the filter; driverStarted
            // stays false so a later start can retry.
            if (processor == null) {
                driverStarted = false;
                throw new OpenFileDetectorException("Failed to create Mac Open File Detector.");
            }

            filterProcessor = processor;

        } catch (UnsatisfiedLinkError e) {
            throw new OpenFileDetectorException("Could not find and link with native file filter library.");
        }

        // Reached only once a non-null processor has been stored.
        driverStarted = true;
    }

    @Override
    public synchronized void stop() {
        if (!driverStarted) {
            return;
        }

        // Releases the native filter, and the handle is cleared afterwards so it cannot be used
        // again.
        getInstance().c42_destroy_filter(filterProcessor);

        driverStarted = false;
        filterProcessor = null;
    }

    @Override
    synchronized public void updateProcesses(List<String> processNames, boolean trackNetworkIo) {
        // When the detector is not running, the new list is not even stored, so the next start()
        // still uses the earlier one.
        if (!driverStarted) {
            return;
        }

        this.processNames = processNames;
        getInstance().c42_update_filter_processes(filterProcessor,
                this.processNames.toArray(new String[this.processNames.size()]),
                this.processNames.size());
    }
}
