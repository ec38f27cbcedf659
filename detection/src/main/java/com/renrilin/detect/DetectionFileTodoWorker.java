package com.renrilin.detect;

import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * This implementation is responsible for fetching the next FileTodoIndex from the DetectionFileTodoSet
 * and delivering that event to any IDetectionFileScanner's who have been added to the worker.
 * After the file has been delivered to the scanners, it will be removed from the DetectionFileTodoSet.
 */
public class DetectionFileTodoWorker extends AWorker {
    private static final Logger log = LoggerFactory.getLogger(DetectionFileTodoWorker.class);

    private final HashSet<IDetectionFileScanner> fileScanners;
    private final DetectionFileTodoSet fileTodoSet;

    /**
     * @param threadName Name of the worker thread
     * @param fileTodoSet The DetectionFileTodoSet to index and retrieve FileTodoIndexes
     * @throws IllegalArgumentException if fileTodoSet is null
     */
    public DetectionFileTodoWorker(String threadName, DetectionFileTodoSet fileTodoSet) throws IllegalArgumentException {
        super(threadName);
        Preconditions.checkArgument(fileTodoSet != null, "fileTodoSet is null");
        fileScanners = new HashSet<IDetectionFileScanner>();
        this.fileTodoSet = fileTodoSet;
    }

    /**
     * Stop the worker and notifyAll any outstanding waits in the fileTodoSet
     */
    @Override
    public void stop() {
        // The running flag must be cleared before notifying, or the woken thread could re-enter
        // wait in delay().
        super.stop();
        synchronized (fileTodoSet) {
            fileTodoSet.notifyAll();
        }
    }

    /**
     * Add a IDetectionFileScanner to this worker.
     *
     * @param fileScanner
     */
    public void addFileScanner(IDetectionFileScanner fileScanner) {
        Preconditions.checkArgument(fileScanner != null, "fileScanner is null");
        synchronized (fileScanners) {
            fileScanners.add(fileScanner);
        }
    }

    /**
     * Remove the provided scanner if existing.
     *
     * @param fileScanner
     */
    public void removeFileScanner(IDetectionFileScanner fileScanner) {
        Preconditions.checkArgument(fileScanner != null, "fileScanner is null");
        synchronized (fileScanners) {
            fileScanners.remove(fileScanner);
        }
    }

    /**
     * @param fileScanner The specific fileScanner in question.
     * @return Returns true if the scanner is currently assigned to this worker.
     */
    public boolean containsFileScanner(IDetectionFileScanner fileScanner) {
        Preconditions.checkArgument(fileScanner != null, "fileScanner is null");
        synchronized (fileScanners) {
            return fileScanners.contains(fileScanner);
        }
    }

    /**
     * @return Returns true if there's at least 1 scanner attached to the worker.
     */
    public boolean willProcessTodos() {
        synchronized (fileScanners) {
            return !fileScanners.isEmpty();
        }
    }

    /**
     * @return Returns a copy of the fileScanners.
     */
    @VisibleForTesting
    public HashSet<IDetectionFileScanner> getFileScanners() {
        synchronized (fileScanners) {
            return new HashSet<IDetectionFileScanner>(fileScanners);
        }
    }

    /**
     * Scan the provided fileTodoIndex with all the current IDetectionFileScanner's.
     *
     * @param fileTodoIndex
     */
    private void scanFileTodo(FileTodoIndex fileTodoIndex) {
        /*
         * Copy the set under the lock so it can't be modified while iterating,
         * which would cause a ConcurrentModificationException.
         */
        ArrayList<IDetectionFileScanner> scanners;
        synchronized (fileScanners) {
            scanners = new ArrayList<IDetectionFileScanner>(fileScanners);
        }

        /*
         * Scan the file with the various scanners.
         */
        for (IDetectionFileScanner fileScanner : scanners) {
            try {
                log.debug("Scanning file: {} with scanner: {}", fileTodoIndex.getBackupFile(), fileScanner);
                fileScanner.scanFile(fileTodoIndex.getBackupFile().getSourceFile());
            } catch (Exception e) {
                log.warn("Unable to scan file: {} with scanner: {}", fileTodoIndex.getBackupFile().getSourceFile(), fileScanner, e);
            }
        }
    }

    protected void doWork() throws Throwable {
        FileTodoIndex fileTodoIndex;

        /*
         * Pull the next file todos until empty.
         */
        while ((fileTodoIndex = fileTodoSet.getNextFileTodo()) != null) {
            scanFileTodo(fileTodoIndex);
            fileTodoSet.removeFileTodo(fileTodoIndex);
        }
    }

    /**
     * Delay for the interval specified in AWorker.
     * If the worker is running and there are no more todos, wait until notified on the fileTodoSet.
     */
    @Override
    protected void delay() throws InterruptedException {
        super.delay();
        synchronized (fileTodoSet) {
            // The count check and wait share the fileTodoSet lock, so a notify sent under that
            // lock after the check cannot be missed.
            if (isRunning() && fileTodoSet.getNumTodos() == 0) {
                fileTodoSet.wait();
            }
        }
    }

    /**
     * Returns false for every exception.
     */
    protected boolean handleException(Throwable e) {
        return false;
    }
}
