/* Stand-in for the native macOS file filter library: plain Java filters that are started, updated
 * and destroyed, fed by reportFileAccess in place of the kernel's file events. */
package com.renrilin.jna.mac;

import com.sun.jna.Callback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenFileDetectionLibrary {
    public static final OpenFileDetectionLibrary INSTANCE = new OpenFileDetectionLibrary();

    public interface c42_filter_callback_handler extends Callback {
        void invoke(String path, String process_name, String user_name, long timestamp, int accessType);
    }

    /** A running filter: the processes it watches and the path prefixes it leaves out. */
    public static class C42FilterProcessor {
        private final c42_filter_callback_handler callback;
        private final List<String> excludedPaths;
        private volatile List<String> processNames;

        private C42FilterProcessor(c42_filter_callback_handler callback, List<String> processNames, List<String> excludedPaths) {
            this.callback = callback;
            this.processNames = processNames;
            this.excludedPaths = excludedPaths;
        }
    }

    private final List<C42FilterProcessor> filters = new CopyOnWriteArrayList<>();

    public C42FilterProcessor c42_create_and_start_filter(c42_filter_callback_handler callback, String[] processNames,
                                                          int processCount, String[] excludedPaths, int excludedCount) {
        C42FilterProcessor filter = new C42FilterProcessor(callback, List.of(Arrays.copyOf(processNames, processCount)),
                List.of(Arrays.copyOf(excludedPaths, excludedCount)));
        filters.add(filter);
        return filter;
    }

    public void c42_update_filter_processes(C42FilterProcessor filter, String[] processNames, int processCount) {
        filter.processNames = List.of(Arrays.copyOf(processNames, processCount));
    }

    public void c42_destroy_filter(C42FilterProcessor filter) {
        filters.remove(filter);
    }

    /**
     * Reports that a process touched a file (accessType 0 upload, 1 download, else open); each live
     * filter watching the process, with no excluded path prefixing the file, gets it on this thread.
     */
    public void reportFileAccess(String path, String processName, String userName, long timestamp, int accessType) {
        for (C42FilterProcessor filter : filters) {
            if (filter.processNames.contains(processName)
                    && filter.excludedPaths.stream().noneMatch(path::startsWith)) {
                filter.callback.invoke(path, processName, userName, timestamp, accessType);
            }
        }
    }
}
