/*
 * Routes each incoming detection event and its raw file into a per-key batch, using the config
 * chosen from the event's type. When a batch fills, or when flushBatches is called, the batch is
 * consumed. It is merged into one detection event, built into a plan event payload and handed to
 * the plan event manager, and its raw files are deleted on success. The public methods are
 * synchronized on the batcher, which guards the shared batch map and every batch in it.
 */
package com.renrilin.detect.batching;

import com.renrilin.detect.DetectionEvent;
import com.renrilin.detect.DetectionEventProcessingStats;
import com.renrilin.detect.DetectionEventType;
import com.renrilin.detect.DeviceDetectionEvent;
import com.renrilin.detect.PersonalCloudDetectionEvent;
import com.renrilin.detect.PlanDetectionEventFactory;
import com.renrilin.detect.RestoreFileDetectionEvent;
import com.renrilin.detect.RuleMatchDetectionEvent;
import com.renrilin.detect.openfile.OpenFileDetectionEvent;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.plan.planevent.PlanEventPayloadWrapper;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.utils.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class PlanDetectionEventBatcher {
    private static final Logger log = LoggerFactory.getLogger(PlanDetectionEventBatcher.class);
    private final IPlanEventManager planEventManager;
    private final PlanDetectionEventFactory eventBuilder;

    /**
     * 500 × 1024 = 512000. It is compared with the estimated compressed payload size in
     * PlanDetectionEventBatch.isFull, not with the raw byte total.
     */
    public static final int maxExternalPayloadSize = 500 * 1024; // 500 kb

    /**
     * One batch per key. A batch stays here after it is consumed and cleared, and is reused until
     * clearBatches empties the map.
     */
    private final HashMap<DetectionEventBatchKey, PlanDetectionEventBatch> batches = new HashMap<>();

    public PlanDetectionEventBatcher(IPlanEventManager planEventManager, PlanDetectionEventFactory eventBuilder) {
        Objects.requireNonNull(planEventManager);
        Objects.requireNonNull(eventBuilder);

        this.planEventManager = planEventManager;
        this.eventBuilder = eventBuilder;
    }


    public synchronized Pair<IPlanEvent, DetectionEvent> add(DetectionEvent event, File rawFile, DetectionEventProcessingStats stats) {
        Objects.requireNonNull(event);
        Objects.requireNonNull(rawFile);
        Objects.requireNonNull(stats);

        DetectionEventBatchConfig batchConfig = getBatchConfig(event);

        // A config is chosen for every event, but only the config of the event that created the
        // batch is stored with it. Later events with the same key use that stored config.
        PlanDetectionEventBatch batch = batches.get(batchConfig.getBatchKey());
        if (batch == null) {
            batch = new PlanDetectionEventBatch(batchConfig);
            batches.put(batchConfig.getBatchKey(), batch);
        }

        batch.add(new DetectionEventBatchEntry(event, rawFile));

        // Returns the plan event paired with the merged detection event when this add filled the
        // batch, and null while the batch still has room or when consuming it fails.
        if (batch.isFull()) {
            return consumeBatch(batch, stats);
        }

        return null;
    }


    /**
     * The returned list has one element per batch in the map. An element is null when its batch
     * was empty or could not be turned into a plan event.
     */
    public synchronized List<Pair<IPlanEvent, DetectionEvent>> flushBatches(DetectionEventProcessingStats stats) {
        List<Pair<IPlanEvent, DetectionEvent>> events = new ArrayList<>();
        for (PlanDetectionEventBatch batch : batches.values()) {
            events.add(consumeBatch(batch, stats));
        }

        // Drops every batch after consuming it, so the next add starts with fresh batches.
        clearBatches();
        return events;
    }

    public synchronized void clearBatches() {
        batches.clear();
    }

    /**
     * Returns null for an empty batch without touching stats. A null merged event or a null
     * payload counts as a processing failure.
     */
    private Pair<IPlanEvent, DetectionEvent> consumeBatch(PlanDetectionEventBatch batch, DetectionEventProcessingStats stats) {
        if (batch.isEmpty()) {
            log.debug("Batch is empty");
            return null;
        }

        try {
            DetectionEvent detectionEvent = batch.createFinalDetectionEvent();

            if (detectionEvent == null) {
                stats.onProcessingFailed();
                return null;
            }

            PlanEventPayloadWrapper planDetectionEvent = eventBuilder.build(detectionEvent, batch.requiresExternalPayload());

            if (planDetectionEvent == null) {
                stats.onProcessingFailed();
                return null;
            }

            planEventManager.addEvents(PlanUid.of(planDetectionEvent.getEvent().getPlanUid()), planDetectionEvent);
            // Raw files are deleted only after addEvents returns. If a step fails or throws, the
            // entries are still cleared but their files stay on disk.
            deleteRawFiles(batch);
            stats.onProcessingSucceeded();
            return Pair.of(planDetectionEvent.getEvent(), detectionEvent);
        } finally {
            // Runs on every path, including exceptions, so a batch never keeps entries it has
            // already tried to consume. Any exception still propagates to the caller.
            batch.clear();
        }
    }

    private void deleteRawFiles(PlanDetectionEventBatch batch) {
        List<DetectionEventBatchEntry> rawFiles = batch.getEntries();
        for (DetectionEventBatchEntry entry : rawFiles) {
            File rawFile = entry.getRawFile();
            if (rawFile != null && rawFile.isFile()) {
                rawFile.delete();
            }
        }
    }

    private String createOpenFileDetectionEventKey(OpenFileDetectionEvent event) {
        // String concatenation turns a missing file into the text "null", so open events without a
        // file group by process name plus "null".
        return event.getProcessName() + (event.getFile() == null ? null : event.getFile().getFullPath());
    }

    /**
     * Device events other than scan results share a batch per device. Scan results and restore
     * jobs use a key built from the type alone. Restore files, open files and rule matches group
     * by restore id, by process and path, and by rule name.
     */
    protected DetectionEventBatchConfig getBatchConfig(DetectionEvent event) {
        DetectionEventType eventType = event.getEventType();
        switch (eventType) {
            case DEVICE_APPEARED:
                DetectionEventBatchKey key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((DeviceDetectionEvent)event).getDevice());
                return DetectionEventBatchConfig.singleEventWithoutExternalPayload(key, eventType);
            case DEVICE_DISAPPEARED:
                key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((DeviceDetectionEvent)event).getDevice());
                return DetectionEventBatchConfig.singleEventWithoutExternalPayload(key, eventType);
            case DEVICE_FILE_ACTIVITY:
                key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((DeviceDetectionEvent)event).getDevice());
                return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
            case DEVICE_SCAN_RESULT:
                key = DetectionEventBatchKey.uniqueOnType(eventType);
                return DetectionEventBatchConfig.singleEventWithExternalPayload(key, eventType);

            case PERSONAL_CLOUD_FILE_ACTIVITY:
                key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((PersonalCloudDetectionEvent)event).getCloudStorageProvider());
                return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
            case PERSONAL_CLOUD_SCAN_RESULT:
                key = DetectionEventBatchKey.uniqueOnType(eventType);
                return DetectionEventBatchConfig.singleEventWithExternalPayload(key, eventType);

            case RESTORE_JOB:
                key = DetectionEventBatchKey.uniqueOnType(eventType);
                return DetectionEventBatchConfig.singleEventWithoutExternalPayload(key, eventType);

            case RESTORE_FILE:
                key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((RestoreFileDetectionEvent)event).getRestoreId());
                return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
            case FILE_OPENED:
                key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, createOpenFileDetectionEventKey((OpenFileDetectionEvent)event));
                return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
            case RULE_MATCH:
                key = DetectionEventBatchKey.batchOnTypeAndOther(eventType, ((RuleMatchDetectionEvent)event).getRuleName());
                return DetectionEventBatchConfig.multiEventWithExternalPayload(key, eventType, maxExternalPayloadSize);
            // Unlisted types get null, and add then throws a NullPointerException when it reads
            // the key.
            default:
                log.warn("Unknown DetectionEventType={}", eventType);
                return null;
        }
    }
}
