package com.renrilin.detect;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.indexfile.IndexFileClearedException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Class dedicated to storing/retrieving FileTodoIndexes for the DetectionFileTodoWorker.
 */
public class DetectionFileTodoSet {
    private static final Logger log = LoggerFactory.getLogger(DetectionFileTodoSet.class);
    private final FileTodoSet fileTodoSet;

    /**
     * @param todoSetPath The location to store the index files used to create the FileTodoSet
     * @throws IllegalArgumentException if todoSetPath is null
     */
    public DetectionFileTodoSet(String todoSetPath) throws IllegalArgumentException {
        Preconditions.checkArgument(todoSetPath != null, "todoSetPath is null");
        fileTodoSet = new FileTodoSet(todoSetPath);
        // Open failures are only logged, so the object is still built and open can be called again
        // later.
        try {
            open();
        } catch (IOException e) {
            log.warn("Unable to open file todo set", e);
        }
    }

    public void open() throws IOException {
        synchronized (fileTodoSet) {
            try {
                fileTodoSet.open();
            } catch (IndexFileClearedException e) {
                log.warn("The detection file todo set was cleared", e);
                fileTodoSet.open();
            }
        }
    }

    public void close() {
        synchronized (fileTodoSet) {
            fileTodoSet.close();
        }
    }

    public void clear() throws IOException {
        synchronized (fileTodoSet) {
            fileTodoSet.clear();
        }
    }

    public int getNumTodos() {
        synchronized (fileTodoSet) {
            return fileTodoSet.getNumTodos();
        }
    }

    public void addFileTodo(BackupFile backupFile, FileStat fileStat) throws IOException, IllegalArgumentException {
        Preconditions.checkArgument(backupFile != null, "backupFile is null");
        Preconditions.checkArgument(fileStat != null, "fileStat is null");

        FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(backupFile, false, fileStat.length(), fileStat.lastModified());
        log.debug("Adding fileTodoIndex: {}", fileTodoIndex);

        synchronized (fileTodoSet) {
            fileTodoSet.addFileTodoIndex(fileTodoIndex);
        }

        wakeup();
    }

    public FileTodoIndex getNextFileTodo() {
        synchronized (fileTodoSet) {
            try {
                // An IOException yields null, so a caller that loops until null stops as if the
                // set were empty.
                return fileTodoSet.getNextFileTodo(null);
            } catch (IOException e) {
                log.warn("Unable to retrieve next fileTodo", e);
                return null;
            }
        }
    }

    public void removeFileTodo(FileTodoIndex fileTodo) {
        synchronized (fileTodoSet) {
            try {
                fileTodoSet.removeFileTodoIndex(fileTodo.getFileId());
            } catch (IOException e) {
                log.warn("Unable to remove fileTodo: {}", fileTodo, e);
            }
        }
    }

    private void wakeup() {
        synchronized (this) {
            notifyAll();
        }
    }
}
