/*
 * Drives OpenFileDetector through OpenFileDetectionLibrary.INSTANCE, whose reportFileAccess passes
 * a path, process name, user, timestamp and numeric access kind to the detector, and records each
 * OpenFile the callback gets. A report reaches the callback only while the detector is started,
 * from a watched process, and outside the default excluded paths for the home /Users/tester. The
 * detector is stopped after every test, even one that already stopped it.
 */
package com.renrilin.os.mac.openfile;

import com.renrilin.detect.FileEventType;
import com.renrilin.detect.openfile.IOpenFileDetectedCallback;
import com.renrilin.detect.openfile.OpenFile;
import com.renrilin.jna.mac.OpenFileDetectionLibrary;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 15: the macOS open-file detector driven through the file filter stand-in. */
class OpenFileDetectorTest {
    private static final OpenFileDetectionLibrary FILTER = OpenFileDetectionLibrary.INSTANCE;
    private static final String HOME = "/Users/tester";
    private static final String PROCESS = "t5-Dropbox";

    private final RecordingCallback callback = new RecordingCallback();
    private final OpenFileDetector detector = new OpenFileDetector();

    @AfterEach
    void stopDetector() {
        detector.stop();
    }

    @Test
    void listedProcessOutsideExcludedPathsReachesCallbackWithItsEventType() throws Exception {
        detector.subscribe(callback);
        detector.start(List.of(PROCESS), new DefaultOpenFileDetectorConfiguration(HOME).getExcludedPaths(), false);

        // The assertion below ties the kinds 0, 1 and 7 to UPLOAD, DOWNLOAD and OPEN.
        FILTER.reportFileAccess(HOME + "/Documents/a.txt", PROCESS, "tester", 1000L, 0);
        FILTER.reportFileAccess(HOME + "/Documents/b.txt", PROCESS, "tester", 2000L, 1);
        // LibraryData is reported, so the Library/Caches exclusion does not catch a sibling whose
        // name merely begins with Library.
        FILTER.reportFileAccess(HOME + "/LibraryData/c.txt", PROCESS, "tester", 3000L, 7);

        assertEquals(List.of(FileEventType.UPLOAD, FileEventType.DOWNLOAD, FileEventType.OPEN),
                callback.files.stream().map(OpenFile::getFileEventType).toList());
        OpenFile first = callback.files.get(0);
        assertEquals(HOME + "/Documents/a.txt", first.getFilePath());
        assertEquals(PROCESS, first.getProcessName());
        assertEquals("tester", first.getUsername());
        assertEquals(1000L, first.getTimestamp());
    }

    @Test
    void excludedPathsOtherProcessesAndStoppedDetectorDeliverNothing() throws Exception {
        detector.subscribe(callback);
        detector.start(List.of(PROCESS), new DefaultOpenFileDetectorConfiguration(HOME).getExcludedPaths(), false);

        // Caches, the Trash and /private/tmp are excluded by the default configuration. The next
        // report comes from a process that is not on the list.
        FILTER.reportFileAccess(HOME + "/Library/Caches/x", PROCESS, "tester", 1L, 2);
        FILTER.reportFileAccess(HOME + "/.Trash/y", PROCESS, "tester", 1L, 2);
        FILTER.reportFileAccess("/private/tmp/z", PROCESS, "tester", 1L, 2);
        FILTER.reportFileAccess(HOME + "/Documents/a.txt", "t5-Safari", "tester", 1L, 2);
        detector.stop();
        // The detector is stopped, so this report is dropped.
        FILTER.reportFileAccess(HOME + "/Documents/a.txt", PROCESS, "tester", 1L, 2);

        assertEquals(List.of(), callback.files);

        // start with no arguments watches the processes given to the earlier start again.
        detector.start();
        FILTER.reportFileAccess(HOME + "/Documents/a.txt", PROCESS, "tester", 1L, 2);
        assertEquals(1, callback.files.size(), "a restart watches the same processes again");
    }

    @Test
    void startWithoutListsWatchesNothingUntilProcessesAreGiven() throws Exception {
        detector.subscribe(callback);
        // With no process list nothing is watched.
        detector.start();

        FILTER.reportFileAccess(HOME + "/Documents/a.txt", PROCESS, "tester", 1L, 2);
        assertEquals(List.of(), callback.files);

        // The list can be given while the detector runs, and reports from it count at once.
        detector.updateProcesses(List.of(PROCESS), false);
        FILTER.reportFileAccess(HOME + "/Documents/a.txt", PROCESS, "tester", 1L, 2);
        assertEquals(1, callback.files.size());
    }

    private static class RecordingCallback implements IOpenFileDetectedCallback {
        final List<OpenFile> files = new CopyOnWriteArrayList<>();

        @Override
        public void handleOpenedFile(OpenFile openFile) {
            files.add(openFile);
        }
    }
}
