/*
 * Receives tree-walk callbacks as a FileVisitor and passes each directory and file the exclusions
 * do not match to the batcher. stop may be called from another thread; every callback checks the
 * flag first and returns TERMINATE once it is cleared, ending the walk at the next visited entry.
 */
package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicBoolean;

public class DirectoryScanner implements FileVisitor<Path> {
    private static final Logger log = LoggerFactory.getLogger(DirectoryScanner.class);
    private final DirectoryScannerBatcher batcher;
    private final AtomicBoolean isRunning;
    private final DetectionMonitoringExclusions exclusions;

    public DirectoryScanner(DirectoryScannerBatcher batcher, DetectionMonitoringExclusions exclusions) {
        this.batcher = batcher;
        this.exclusions = exclusions;
        // Starts true and is only ever cleared, so a stopped scanner cannot be restarted.
        this.isRunning = new AtomicBoolean(true);
    }

    public void stop() {
        isRunning.set(false);
    }

    public DirectoryScannerBatcher getBatcher() {
        return this.batcher;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        if (! isRunning.get()) {
            log.debug("Terminating scan...");
            return FileVisitResult.TERMINATE;
        }

        log.debug("Entering directory={}", dir);
        // Directories themselves also go to the batcher; an excluded directory returns
        // SKIP_SUBTREE, so nothing under it is visited or checked.
        if (!exclusions.isPathExcluded(dir.toString())) {
            batcher.addFile(dir);
        } else {
            log.debug("Ignoring excluded directory={}", dir);
            return FileVisitResult.SKIP_SUBTREE;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (! isRunning.get()) {
            log.debug("Terminating scan...");
            return FileVisitResult.TERMINATE;
        }

        log.debug("Found file={}", file);
        if (!exclusions.isPathExcluded(file.toString())) {
            batcher.addFile(file);
        } else {
            // An excluded file is skipped while the walk goes on to its siblings.
            log.debug("Ignoring excluded file={}", file);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        if (! isRunning.get()) {
            log.debug("Terminating scan...");
            return FileVisitResult.TERMINATE;
        }

        // An entry that cannot be visited is logged and skipped without ending the walk.
        log.warn("Failed to visit file={}", file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        if (! isRunning.get()) {
            log.debug("Terminating scan...");
            return FileVisitResult.TERMINATE;
        }

        log.debug("Exiting directory={}", dir);
        return FileVisitResult.CONTINUE;
    }
}
