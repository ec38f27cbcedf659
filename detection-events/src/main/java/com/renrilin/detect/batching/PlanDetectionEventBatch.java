/*
 * Collects detection events that share one batch key together with their raw files, and reports
 * when the batch has reached the limit in its config. When the batch is consumed,
 * createFinalDetectionEvent merges the entries into one event: it takes the newest event and gives
 * it the file records of every entry. Those records are first grouped by full path and sorted by
 * detection timestamp. Within each path, create, modify, open, download and upload records that
 * fall within ten seconds of the earliest remaining record are collapsed into one. The entry list
 * and the running payload size are shared state, and clear resets both together.
 */
package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEvent;
import com.renrilin.detect.DetectionEventJSONAdapter;
import com.renrilin.detect.DetectionFile;
import com.renrilin.detect.FileEventType;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class PlanDetectionEventBatch {
    private static final Logger log = LoggerFactory.getLogger(PlanDetectionEventBatch.class);
    /**
     * Width of the squash window, compared against the difference between detection timestamps,
     * anchored at the earliest record not yet handled for a path.
     */
    static final int SQUASH_TIME_LIMIT_MS = 10000;

    private final DetectionEventBatchConfig batchConfig;
    private final List<DetectionEventBatchEntry> detectionEvents;
    /**
     * Sum of the raw file lengths of the accepted entries. For external-payload configs it feeds
     * the compressed-size estimate in isFull.
     */
    private int currentExternalPayloadSize;


    PlanDetectionEventBatch(DetectionEventBatchConfig batchConfig) {
        this.batchConfig = batchConfig;
        detectionEvents = new ArrayList<>();
        currentExternalPayloadSize = 0;
    }

    void clear() {
        detectionEvents.clear();
        currentExternalPayloadSize = 0;
    }

    /**
     * The batcher calls this right after each add, and add calls it before accepting, so a batch
     * is consumed as soon as it reaches its limit.
     */
    boolean isFull() {
        if (batchConfig.isSingleEvent()) {
            return detectionEvents.size() > 0;
        }

        if (batchConfig.getRequiresExternalPayload()) {
            // With the batcher's 512000-byte limit, the batch fills once the estimate for the
            // summed raw file lengths reaches 512000, however many events that takes.
            return (DetectionEventBatchCalculator.getEstimatedCompressedSize(currentExternalPayloadSize) >= batchConfig.getMaxSize());
        }

        // A count limit, reached only by a config that is neither single-event nor
        // external-payload. None of the three factories builds such a config.
        return detectionEvents.size() >= batchConfig.getMaxSize();
    }

    boolean isEmpty() {
        return detectionEvents.isEmpty();
    }

    /**
     * Rejects null entries, events or raw files, and throws when the batch is already full. The
     * batcher consumes a full batch right after the add that filled it.
     */
    void add(DetectionEventBatchEntry entry) {
        Objects.requireNonNull(entry);
        Objects.requireNonNull(entry.getEvent());
        Objects.requireNonNull(entry.getRawFile());

        if (isFull()) {
            throw new DebugRuntimeException("Batch is full! maxSize={}, currentSize={}", batchConfig.getMaxSize(), DetectionEventBatchCalculator.getEstimatedCompressedSize(currentExternalPayloadSize));
        }

        try {
            // File.length returns 0 for an empty file and also for one that does not exist. Such
            // an entry is dropped with a debug log, so the batch may stay empty and not become
            // full, even for single-event configs.
            if (entry.getRawFile().length() > 0) {
                detectionEvents.add(entry);
                currentExternalPayloadSize += entry.getRawFile().length();
            } else {
                log.debug("empty raw event file: {}", entry.getRawFile());
            }

        } catch (IllegalArgumentException e) {
            log.warn("Failed to convert DetectionEvent to json string", e);
        }
    }

    String detectionEventToJson(DetectionEvent event) {
        return DetectionEventJSONAdapter.toJson(event);
    }


    /**
     * Returns null when there are no entries. Otherwise it returns one event built from the latest
     * entry's event, which consumeBatch turns into the plan event.
     */
    DetectionEvent createFinalDetectionEvent() {
        if (detectionEvents.isEmpty()) {
            return null;
        }

        // A lone entry's event is returned as it is, with no squashing of its files.
        if (detectionEvents.size() == 1) {
            return detectionEvents.get(0).getEvent();
        }

        DetectionEvent latestEvent = null;
        List<DetectionFile> allFiles = new ArrayList<>();

        for (DetectionEventBatchEntry entry : detectionEvents) {
            DetectionEvent event = entry.getEvent();
            // The strict greater-than keeps the first entry in list order when timestamps tie. The
            // files of every entry are gathered whichever event wins.
            if (latestEvent == null || event.getTimestamp() > latestEvent.getTimestamp()) {
                latestEvent = event;
            }

            List<DetectionFile> files = event.getFiles();
            if (files != null) {
                allFiles.addAll(files);
            }
        }

        if (latestEvent == null) {
            log.warn("LatestEvent was null. Aborting creation of a finalDetectionEvent. {}");
            return null;
        }

        try {
            log.debug("Squashing DetectionFile events of type = {} DetectionFile count = {}", latestEvent != null ? latestEvent.getEventType() : null, allFiles.size());
            if (log.isTraceEnabled()) {
                for (DetectionFile file : allFiles) {
                    log.trace("Event to Squash: DetectionFileEvent = {}", file);
                }
            }
            // Any exception during squashing is caught, and the event is then rebuilt with the
            // unmerged file list, so a squash failure never drops the batch.
            List<DetectionFile> allSquashedFiles = squashFileEvents(allFiles);
            return latestEvent.newEvent(allSquashedFiles);
        } catch (Exception e) {
            log.warn("A problem occurred while trying to squash detectionFile events. Returning the original set of DetectionFile events. {}", e);
        }

        return latestEvent.newEvent(allFiles);
    }


    /**
     * Returns a new list with one or more records per distinct full path. Paths come in the order
     * they first appear, and each path's records are squashed independently.
     */
    List<DetectionFile> squashFileEvents(List<DetectionFile> allFiles) {
        List<DetectionFile> squashedFileEvents = new ArrayList<>();
        // Guava's index rejects null keys and values, so a record with a null full path makes this
        // throw. The caller's catch then falls back to the unsquashed list.
        Multimap<String, DetectionFile> allFilesMappedByFullFilePath = Multimaps.index(allFiles, DetectionFile::getFullPath);

        for (Collection<DetectionFile> fileEventsForSameFilePathCollection : allFilesMappedByFullFilePath.asMap().values()) {
            List<DetectionFile> fileEventsForSameFilePath = new ArrayList<>(fileEventsForSameFilePathCollection);
            // The sort is stable, so records with equal timestamps keep their input order. The
            // earliest record comes first, and it anchors each squash window below.
            fileEventsForSameFilePath.sort(Comparator.comparing(DetectionFile::getDetectionTimestamp));
            log.trace("Listing all detectionFile events found in the batch with the same filePath. Sorted by detectionTimestamp: ");
            if (log.isTraceEnabled()) {
                for (DetectionFile df : fileEventsForSameFilePath) {
                    log.trace("DetectionFileEvent = {}", df);
                }
            }
            squashDetectionFilesWithSamePathByTimestamp(fileEventsForSameFilePath, squashedFileEvents);

        }
        return squashedFileEvents;
    }

    /**
     * Consumes fileEventsForSameFilePath and appends the results to squashedFileEvents. Example,
     * with times in ms: CREATE@0, MODIFY@4000, OPEN@6000, MODIFY@12000. CREATE@0 takes MODIFY@4000
     * into one CREATE record carrying the 4000 record's data, and OPEN@6000 is left out by type.
     * OPEN@6000 then stands alone, because MODIFY@12000 fails the type test. MODIFY@12000 is last.
     * The result is three records.
     */
    private void squashDetectionFilesWithSamePathByTimestamp(List<DetectionFile> fileEventsForSameFilePath, List<DetectionFile> squashedFileEvents) {
        // Squash the remaining files based on timestamp
        while (LangUtils.hasElements(fileEventsForSameFilePath)) {
            // Always the earliest remaining record, because the list is sorted and handled records
            // are removed from its front region.
            DetectionFile currentFile = fileEventsForSameFilePath.get(0);
            switch (currentFile.getFileEventType()) {
                // We want to squash any source row with a create, modify, open, download, or upload event
                case CREATE:
                case MODIFY:
                case OPEN:
                case DOWNLOAD:
                case UPLOAD:
                    // Find a subset of events within 10 seconds of the current detectionEvent that contain the same
                    // eventType. If it is a create or modify, lets squash any of those together

                    List<DetectionFile> detectionFilesToSquash = fileEventsForSameFilePath
                            .stream()
                            .filter(filterBySquashTimeLimit(currentFile))
                            .filter(filterByFileEventType(currentFile))
                            .collect(Collectors.toList());


                    // The current record is always within 0 ms of itself and passes its own type
                    // test, so this list always holds at least that record.
                    if (LangUtils.hasElements(detectionFilesToSquash)) {
                        if (detectionFilesToSquash.size() > 1) {
                            log.debug("Attempting to squash files DetectionFile. Turn on Trace logs for a full list of files to be squashed.");
                            if (log.isTraceEnabled()) {
                                for (DetectionFile df : detectionFilesToSquash) {
                                    log.trace("DetectionFileEvent to be squashed = {}", df);
                                }
                            }
                            DetectionFile squashedDetectionFile = createSquashedDetectionFile(detectionFilesToSquash);
                            log.debug("Successfully squashed events into the following detectionFile: {}", squashedDetectionFile);
                            squashedFileEvents.add(squashedDetectionFile);
                        } else {
                            DetectionFile notSquashedDetectionFile = detectionFilesToSquash.get(0);
                            log.debug("No squashing was done for detectionFileL {}", notSquashedDetectionFile);
                            squashedFileEvents.add(notSquashedDetectionFile);
                        }
                    }
                    // Removing the selected records, the current one included, shrinks the list on
                    // every pass, which ends the while loop. The window does not slide: MODIFY
                    // records at 0, 8000 and 16000 give a group of 0 and 8000, then 16000 alone.
                    fileEventsForSameFilePath.removeAll(detectionFilesToSquash);
                    break;
                default:
                    // We do not squash any other type of events and add it to our list of squashed events without modifying
                    squashedFileEvents.add(currentFile);
                    // Other event types pass through one at a time in timestamp order and are
                    // never merged.
                    fileEventsForSameFilePath.remove(currentFile);
                    log.trace("Skipped squashing detectionFile that was not a CREATE, MODIFY, OPEN, DOWNLOAD, or UPLOAD event. detectionFile = {}", currentFile);
                    break;
            }
        }
    }

    private Predicate<? super DetectionFile> filterBySquashTimeLimit(DetectionFile detectionFile) {
        // Measured in both directions, but every remaining record is at or after the current one,
        // so in effect it takes records up to 10000 ms later.
        return df -> Math.abs(df.getDetectionTimestamp() - detectionFile.getDetectionTimestamp()) <= SQUASH_TIME_LIMIT_MS;
    }

    private Predicate<? super DetectionFile> filterByFileEventType(DetectionFile detectionFile) {
        // If our current file is a create or modify event, lets group to other create and modify event types together for the squash.
        // This is done because a modify can look like a create/remove event in most filesystems (atomic save).
        // For any other eventType specify that it must only combine if eventTypes are the same
        return df -> {
            // CREATE and MODIFY count as one family here. Any other type matches only itself, so a
            // group outside that family always has a single event type.
            if (FileEventType.CREATE.equals(detectionFile.getFileEventType()) ||
                FileEventType.MODIFY.equals(detectionFile.getFileEventType())) {
                return FileEventType.CREATE.equals(df.getFileEventType()) ||
                       FileEventType.MODIFY.equals(df.getFileEventType());
            }
            // A record with a null event type would throw here. That happens inside the caller's
            // catch in createFinalDetectionEvent.
            return df.getFileEventType().equals(detectionFile.getFileEventType());
        };
    }

    private DetectionFile createSquashedDetectionFile(List<DetectionFile> detectionFilesToSquash) {
        DetectionFile.Builder squashedDetectionFileBuilder = new DetectionFile.Builder();

        Preconditions.checkArgument(LangUtils.hasElements(detectionFilesToSquash));

        //  Event type is decided based on the following:
        //  * If batch has a create event, always set as create
        //  * if batch has a modify event but no create event, set as modify
        //  * If we do not find a modify or create, choose the first event on the list that would have occurred
        FileEventType squashedEventType;
        // The precondition above means an empty list throws IllegalArgumentException before any of
        // this runs.
        boolean hasCreateEvent = detectionFilesToSquash.stream()
                .filter(file -> FileEventType.CREATE.equals(file.getFileEventType()))
                .count() > 0;
        if (hasCreateEvent){
            squashedEventType = FileEventType.CREATE;
        } else {
            boolean hasModifyEvent = detectionFilesToSquash.stream()
                    .filter(file -> FileEventType.MODIFY.equals(file.getFileEventType()))
                    .count() > 0;
            if (hasModifyEvent){
                squashedEventType = FileEventType.MODIFY;
            } else {
                squashedEventType = detectionFilesToSquash.get(0).getFileEventType();
            }
        }

        // We will always take the latest detection event.
        DetectionFile latestDetectionEvent = null;
        // The greater-or-equal test picks the last record in list order among equal timestamps,
        // and the list is in timestamp order.
        for(DetectionFile curFile : detectionFilesToSquash) {
            if (latestDetectionEvent == null) {
                latestDetectionEvent = curFile;
            } else if (curFile.getDetectionTimestamp() >= latestDetectionEvent.getDetectionTimestamp()) {
                latestDetectionEvent = curFile;
            }
        }
        // Every copied field comes from that latest record. Only the event type uses the merged
        // rule above.
        squashedDetectionFileBuilder.detectionTimestamp(latestDetectionEvent.getDetectionTimestamp());
        squashedDetectionFileBuilder.md5(latestDetectionEvent.getMD5Hash());
        squashedDetectionFileBuilder.setSha256(latestDetectionEvent.getSha256());
        squashedDetectionFileBuilder.lastModified(latestDetectionEvent.getLastModified());
        squashedDetectionFileBuilder.setContentChangeTimestamp(latestDetectionEvent.getContentChangeTimestamp());
        squashedDetectionFileBuilder.setCreateTimestamp(latestDetectionEvent.getCreateTimestamp());
        squashedDetectionFileBuilder.setFileOwnerUsername(latestDetectionEvent.getFileOwnerUsername());
        squashedDetectionFileBuilder.length(latestDetectionEvent.getLength());
        squashedDetectionFileBuilder.fileEventType(squashedEventType);
        squashedDetectionFileBuilder.fileType(latestDetectionEvent.getFileType());
        squashedDetectionFileBuilder.fullPath(latestDetectionEvent.getFullPath());
        squashedDetectionFileBuilder.mimeType(latestDetectionEvent.getMimeType());
        squashedDetectionFileBuilder.setMimeTypeByExtension(latestDetectionEvent.getMimeTypeByExtension());
        squashedDetectionFileBuilder.setMimeTypeByBytes(latestDetectionEvent.getMimeTypeByBytes());
        return squashedDetectionFileBuilder.build();
    }


    List<DetectionEventBatchEntry> getEntries() {
        // Returns a copy, so callers such as deleteRawFiles can iterate it while the batch is
        // cleared or changed.
        return new ArrayList<>(detectionEvents);
    }

    boolean requiresExternalPayload() {
        return batchConfig.getRequiresExternalPayload();
    }

    @Override
    public String toString() {
        return "PlanDetectionEventBatch [batchConfig=" + batchConfig + ", currentExternalPayloadSize=" + currentExternalPayloadSize + "]";
    }
}
