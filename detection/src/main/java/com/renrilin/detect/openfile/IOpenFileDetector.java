package com.renrilin.detect.openfile;

import java.util.List;

/**
 * Contract for a file-system driver that reports opened files to subscribed callbacks. Paths set
 * at start control what is monitored, and process names can be changed while it runs.
 */
public interface IOpenFileDetector {

    /**
     * Initializes this instance of the {@link IOpenFileDetector} driver without setting processes/paths.
     *
     * @throws OpenFileDetectorException if the driver fails to initialize.
     */
    void start() throws OpenFileDetectorException, IllegalArgumentException;

    /**
     * Initializes this instance of the {@link IOpenFileDetector} driver with the passed in lists
     * of included and excluded paths.
     *
     * @param includedPaths Paths that will be monitored by the file system driver.
     * @param excludedPaths Paths that will NOT be monitored by the file system driver.
     * @param userDefaults  Whether the driver should use the passed in include/exclude values as user defaults.
     *
     * @throws OpenFileDetectorException if the driver fails to initialize.
     */
    void start(List<String> includedPaths, List<String> excludedPaths, boolean userDefaults) throws OpenFileDetectorException, IllegalArgumentException;

    /**
     * Updates the list of process names
     * @param processNames the process names
     * @param excludeProcesses whether the named processes are excluded rather than included
     */
    void updateProcesses(List<String> processNames, boolean excludeProcesses);

    /**
     * Stops this instance of the detector.
     */
    void stop();

    /**
     * Allows subscription for call backs.
     */
    void subscribe(final IOpenFileDetectedCallback callback);

    /**
     * Allows unsubscription for call backs.
     */
    void unsubscribe(final IOpenFileDetectedCallback callback);
}
