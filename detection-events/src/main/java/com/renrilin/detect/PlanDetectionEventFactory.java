/*
 * Turns a detection event into an encrypted plan event for the device's security plan. build reads
 * the plan uid, archive spec, device guid, user uid and a fresh event uid from the context
 * provider. When the event is too large to send inline, the file writer first saves the full
 * event, and that file is described as an external payload. The event's internal JSON is then
 * checksummed and encrypted with the plan's ciphers, and the plan event is assembled. Each handled
 * failure is logged and returns null, after deleting any external payload file already written.
 */
package com.renrilin.detect;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.PlanDataCryptoUtil;
import com.renrilin.backup.manifest.BaseArchiveHashStrategyHandler;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.PlanEventExternalPayloadInfo;
import com.renrilin.plan.planevent.PlanEventPayloadWrapper;
import com.renrilin.security.SecurityPlanEventPathCalculator;
import com.renrilin.security.detect.PlanDetectionEvent;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Optional;

/**
 * Builds plan events.
 */
public class PlanDetectionEventFactory {

    private static final Logger log = LoggerFactory.getLogger(PlanDetectionEventFactory.class);

    private final PlanDetectionEventFileWriter externalPayloadWriter;
    private final IDetectionContextProvider contextProvider;

    /**
     * Both collaborators are required; a null throws NullPointerException at construction rather
     * than during a later build.
     */
    public PlanDetectionEventFactory(IDetectionContextProvider contextProvider, PlanDetectionEventFileWriter externalPayloadWriter) {
        Preconditions.checkNotNull(contextProvider);
        Preconditions.checkNotNull(externalPayloadWriter);
        this.contextProvider = contextProvider;
        this.externalPayloadWriter = externalPayloadWriter;
    }

    /**
     * Builds a plan event for a detectionEvent. When an external payload is required, the event is written to a file by
     * externalPayloadWriter.
     * 
     * @param detectionEvent The detection event to build the plan event from.
     * @param requiresExternalPayload whether or not this is too large to send inline in a PlanEvent and must be sent separately.
     * @return The PlanEventPayloadWrapper containing the created PlanEvent and optional PlanEventExternalPayloadInfo objects --
     *         or null if there are any errors.
     */
    public PlanEventPayloadWrapper build(DetectionEvent detectionEvent, boolean requiresExternalPayload) {

        // Checked first, so a missing plan returns null before anything is written to disk.
        Optional<PlanUid> planUid = contextProvider.getMySecurityPlanUid();
        if (!planUid.isPresent()) {
            log.warn("Could not get security planUid!");
            return null;
        }

        PlanArchiveSpec planArchiveSpec;
        try {
            // The spec supplies the cipher code, ciphers, hash strategy and cipher pair used
            // below; if it is invalid, build returns null.
            planArchiveSpec = contextProvider.getMySecurityPlanArchiveSpec();
        } catch (InvalidPlanArchiveSpecException e) {
            log.warn("Failed to get plan archive spec for security tools. message={}", e.getMessage());
            return null;
        }

        ComputerGuid deviceGuid = contextProvider.getMyDeviceGuid();
        String userUid = contextProvider.getMyUserUid();
        // The same event uid becomes the plan event's uid and, for an external payload, the source
        // of its event path, tying the two together.
        EventUid eventUid = contextProvider.getNextEventUid();

        log.debug("building payloadWrapper for eventType={}, requiresExternalPayload={}", detectionEvent.getEventType(),
                requiresExternalPayload);

        FileId externalPayloadFileId;
        Optional<PlanEventExternalPayloadInfo> externalPayloadInfo;
        Long externalPayloadNumBytes;
        // Inline case: the file id and byte count stay null and are passed to the plan event
        // builder as such, and the wrapper gets an empty Optional.
        if (!requiresExternalPayload) {
            externalPayloadInfo = Optional.empty();
            externalPayloadFileId = null;
            externalPayloadNumBytes = null;
        } else {
            // The writer saves the whole event as JSON and returns null on failure, in which case
            // no plan event is produced.
            File externalPayloadFile = externalPayloadWriter.write(detectionEvent);
            if (externalPayloadFile == null) {
                log.warn("Batch requires an external payload, but none was provided. detectionEvent={}", detectionEvent);
                return null;
            }
            // The payload's file id and its parent's file id are both derived from the plan uid
            // and this event path.
            String eventPath = SecurityPlanEventPathCalculator.calculateEventPath(eventUid);
            externalPayloadFileId = FileId.getFileId(planUid.get(), eventPath);
            // The size is taken from the file on disk after it was written.
            externalPayloadNumBytes = externalPayloadFile.length();
            FileId externalPayloadParentFileId = FileId.getParentFileId(planUid.get(), eventPath);

            externalPayloadInfo = Optional.of(new PlanEventExternalPayloadInfo.Builder().withDeviceGuid(deviceGuid)
                                                                                        .withEventPath(eventPath)
                                                                                        .withEventUid(eventUid)
                                                                                        .withFileId(externalPayloadFileId)
                                                                                        .withFileType(FileType.FILE) // the external payload is always a single file
                                                                                        .withParentFileId(externalPayloadParentFileId)
                                                                                        .withPlanUid(planUid.get())
                                                                                        .withSourceFile(externalPayloadFile)
                                                                                        .withUserUid(userUid)
                                                                                        .build());
        }

        // The internal payload always comes from toJsonInternal, even when an external payload
        // carries the event as produced by toJson.
        String unencryptedInternalPayload = DetectionEventJSONAdapter.toJsonInternal(detectionEvent);
        BackupCiphers.CipherCode encryptionCipherCode = planArchiveSpec.getCipherCode();
        MD5Value unencryptedInternalPayloadChecksum;
        try {
            // The checksum covers the UTF-8 bytes of the plain JSON and is computed with the
            // plan's ciphers and hash strategy before encryption.
            unencryptedInternalPayloadChecksum =
                    BaseArchiveHashStrategyHandler.generateSrcBlockChecksum(ByteBuffer.wrap(Utf8.getBytes(unencryptedInternalPayload)),
                            planArchiveSpec.getBackupCiphers(),
                            planArchiveSpec.getArchiveHashStrategy());
        } catch (CryptoException e) {
            log.warn("Failed to calculate internal payload checksum for detectionEvent={}", detectionEvent, e);
            // Removes the external file written above so a failed build leaves no payload behind;
            // with an empty Optional this does nothing.
            externalPayloadInfo.ifPresent(info -> info.getSourceFile().delete());
            return null;
        }
        byte[] encryptedInternalPayload;
        try {
            // The cipher pair comes from the same spec as the cipher code stored on the event.
            encryptedInternalPayload = PlanDataCryptoUtil.encryptData(unencryptedInternalPayload, planArchiveSpec.getCipherPair());
        } catch (CryptoException e) {
            log.warn("Failed to encrypt internal payload for detectionEvent={}", detectionEvent, e);
            externalPayloadInfo.ifPresent(info -> info.getSourceFile().delete());
            return null;
        }
        // Date takes milliseconds since the epoch, so the event timestamp is read as milliseconds.
        Date eventTs = new Date(detectionEvent.getTimestamp());

        try {
            IPlanEvent detectionPlanEvent = new PlanDetectionEvent.Builder()
                                                                            .deviceGuid(deviceGuid.asPrimitive())
                                                                            .encryptedInternalPayload(encryptedInternalPayload)
                                                                            .encryptionCipherCode(encryptionCipherCode)
                                                                            .unencryptedInternalPayloadChecksum(unencryptedInternalPayloadChecksum)
                                                                            .eventType(detectionEvent.getEventType().getPlanEventType())
                                                                            .eventUid(eventUid.asPrimitive())
                                                                            .eventTs(eventTs)
                                                                            .planUid(planUid.get().asPrimitive())
                                                                            .userUid(userUid)
                                                                            .externalPayloadId(externalPayloadFileId)
                                                                            .externalPayloadNumBytes(externalPayloadNumBytes)
                                                                            .build();

            return new PlanEventPayloadWrapper(detectionPlanEvent, externalPayloadInfo);
        } catch (Exception e) {
            // Any exception from the plan event builder, including its own checks, yields null
            // after the external file is deleted.
            log.warn("Failed to create a PlanEvent from detectionEvent={}", detectionEvent, e);
            externalPayloadInfo.ifPresent(info -> info.getSourceFile().delete());
            return null;
        }
    }
}
