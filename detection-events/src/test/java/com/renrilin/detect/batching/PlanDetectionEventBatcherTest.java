/*
 * Exercises the batcher that turns detection events into encrypted plan events for the security
 * plan. setUp wires a test context and a recording event manager into the batcher. The context
 * holds a fixed device, user, addresses, a 32-byte AES key and counting event uids. The batcher
 * gets them through the plan event factory and a file writer aimed at a processed folder. Each
 * test adds events with their raw JSON files and may flush, then inspects what the manager
 * received, the raw files left on disk and the shared counters. A device-appeared event is sent
 * from add directly, while file activity is held per device until flushBatches.
 */
package com.renrilin.detect.batching;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BaseArchiveHashStrategyHandler.ArchiveHashStrategy;
import com.renrilin.detect.BusType;
import com.renrilin.detect.DetectionDevice;
import com.renrilin.detect.DetectionEvent;
import com.renrilin.detect.DetectionEventJSONAdapter;
import com.renrilin.detect.DetectionEventProcessingStats;
import com.renrilin.detect.DetectionEventType;
import com.renrilin.detect.DetectionFile;
import com.renrilin.detect.DeviceDetectionEvent;
import com.renrilin.detect.FileEventType;
import com.renrilin.detect.IDetectionContextProvider;
import com.renrilin.detect.PlanDetectionEventFactory;
import com.renrilin.detect.PlanDetectionEventFileWriter;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.plan.planevent.PlanEventExternalPayloadInfo;
import com.renrilin.plan.planevent.PlanEventPayloadWrapper;
import com.renrilin.security.detect.PlanDetectionEvent;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.shareplan.planevent.PlanEventType;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.*;

class PlanDetectionEventBatcherTest {

	private static final long PLAN_UID = 7L;
	/**
	 * Thirty-two ASCII bytes, the key length AES_256 takes; decrypt uses the same bytes to open
	 * payloads.
	 */
	private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static final long T0 = 1_700_000_000_000L;
	private static final DetectionDevice USB = new DetectionDevice.Builder().busType(BusType.USB).serialNumber("SN1")
			.capacity(1000L).deviceName("Stick").vendorName("Acme").build();

	@TempDir
	Path tmp;
	/**
	 * A new context per test; the no-plan test empties its plan uid before adding an event.
	 */
	private TestContext context;
	private final RecordingManager manager = new RecordingManager();
	private final DetectionEventProcessingStats stats = new DetectionEventProcessingStats();
	private PlanDetectionEventBatcher batcher;
	/**
	 * Numbers the raw files so each event gets its own file directly under tmp.
	 */
	private int rawCount;

	@BeforeEach
	void setUp() throws Exception {
		// Payload files of external events land in this subfolder, which keeps them apart from the
		// raw files in tmp itself.
		Path processed = Files.createDirectory(tmp.resolve("processed"));
		context = new TestContext(new PlanArchiveSpec(new BackupCiphers(BackupCiphers.CipherCode.AES_256, KEY), ArchiveHashStrategy.MD5));
		batcher = new PlanDetectionEventBatcher(manager,
				new PlanDetectionEventFactory(context, new PlanDetectionEventFileWriter(processed.toString())));
	}

	@Test
	void deviceAppearedGoesOutAtOnceWithoutExternalPayload() throws Exception {
		DeviceDetectionEvent appeared = deviceEvent(DetectionEventType.DEVICE_APPEARED, T0).build();
		File raw = rawFile(appeared);

		// An event that is not batched goes to the manager at once, and add returns the plan event
		// paired with the detection event.
		Pair<IPlanEvent, DetectionEvent> sent = batcher.add(appeared, raw, stats);

		assertNotNull(sent);
		assertEquals(1, manager.received.size());
		assertEquals(PlanUid.of(PLAN_UID), manager.received.get(0).getFirst());
		PlanEventPayloadWrapper wrapper = manager.received.get(0).getSecond();
		assertSame(sent.getFirst(), wrapper.getEvent());
		assertEquals(PlanEventType.DETECTION_DEVICE_APPEARED, wrapper.getEvent().getEventType());
		// Without an external payload the whole event travels as the encrypted internal JSON,
		// which the last checks decrypt and compare.
		assertFalse(wrapper.getExternalPayloadInfo().isPresent());
		assertNull(((PlanDetectionEvent) wrapper.getEvent()).getExternalPayloadId());
		assertEquals(DetectionEventJSONAdapter.toJsonInternal(appeared), decrypt((PlanDetectionEvent) wrapper.getEvent()));
		// Once the event is sent, its raw file is deleted, and the success counter counts it.
		assertFalse(raw.exists());
		assertEquals(1, stats.getProcessingSucceededCount());
	}

	@Test
	void fileActivityOnOneDeviceIsHeldUntilFlushAndSentAsOneEncryptedEvent() throws Exception {
		DeviceDetectionEvent first = activity(T0, file("/Volumes/Stick/a.txt", FileEventType.CREATE, T0, 10));
		DeviceDetectionEvent second = activity(T0 + 1000, file("/Volumes/Stick/b.txt", FileEventType.DELETE, T0 + 1000, 20));
		File raw1 = rawFile(first);
		File raw2 = rawFile(second);

		// File activity returns null from add and leaves both raw files on disk until the flush.
		assertNull(batcher.add(first, raw1, stats));
		assertNull(batcher.add(second, raw2, stats));
		assertTrue(manager.received.isEmpty());
		assertTrue(raw1.exists() && raw2.exists());

		List<Pair<IPlanEvent, DetectionEvent>> flushed = batcher.flushBatches(stats);

		assertEquals(1, flushed.size());
		assertEquals(1, manager.received.size());
		DetectionEvent merged = flushed.get(0).getSecond();
		// The merged event takes the later event's timestamp, and its files keep arrival order.
		assertEquals(T0 + 1000, merged.getTimestamp());
		assertEquals(List.of("/Volumes/Stick/a.txt", "/Volumes/Stick/b.txt"),
				merged.getFiles().stream().map(DetectionFile::getFullPath).collect(Collectors.toList()));

		PlanEventPayloadWrapper wrapper = manager.received.get(0).getSecond();
		PlanDetectionEvent planEvent = (PlanDetectionEvent) wrapper.getEvent();
		assertEquals(PlanEventType.DETECTION_DEVICE_FILE_ACTIVITY, planEvent.getEventType());
		assertEquals(PLAN_UID, planEvent.getPlanUid());
		assertEquals(42L, planEvent.getDeviceGuid());
		assertEquals("user-1", planEvent.getUserUid());
		assertEquals(T0 + 1000, planEvent.getEventTS().getTime());
		assertEquals(BackupCiphers.CipherCode.AES_256, planEvent.getEncryptionCipherCode());

		String internal = DetectionEventJSONAdapter.toJsonInternal(merged);
		// The internal JSON holds no file paths; those travel only in the external payload file.
		assertFalse(internal.contains("a.txt"));
		assertEquals(internal, decrypt(planEvent));
		// The checksum is the MD5 of the internal JSON's UTF-8 bytes before encryption.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(internal.getBytes(StandardCharsets.UTF_8)),
				planEvent.getUnencryptedInternalPayloadChecksum().array());

		PlanEventExternalPayloadInfo external = wrapper.getExternalPayloadInfo().orElseThrow();
		File payloadFile = external.getSourceFile();
		assertEquals(tmp.resolve("processed"), payloadFile.toPath().getParent());
		assertEquals(DetectionEventJSONAdapter.toJson(merged), Files.readString(payloadFile.toPath()));
		assertEquals(merged, DetectionEventJSONAdapter.fromJson(Files.readString(payloadFile.toPath()), true));
		// The plan event records the payload file's length, and the event path is built from the
		// plan event's uid.
		assertEquals(payloadFile.length(), planEvent.getExternalPayloadNumBytes());
		assertEquals("/securityEvents/" + planEvent.getEventUid(), external.getEventPath());
		assertEquals(external.getFileId(), planEvent.getExternalPayloadId());

		assertFalse(raw1.exists());
		assertFalse(raw2.exists());
		assertEquals(1, stats.getProcessingSucceededCount());
	}

	@Test
	void createAndModifyOfOnePathWithinTenSecondsAreSquashedIntoOneCreate() throws Exception {
		String path = "/Volumes/Stick/report.doc";
		DeviceDetectionEvent create = activity(T0, file(path, FileEventType.CREATE, T0, 100));
		DeviceDetectionEvent modify = activity(T0 + 5000, file(path, FileEventType.MODIFY, T0 + 5000, 150));
		// 20 s after the create, outside the window anchored on it.
		DeviceDetectionEvent lateModify = activity(T0 + 20000, file(path, FileEventType.MODIFY, T0 + 20000, 175));
		batcher.add(create, rawFile(create), stats);
		batcher.add(modify, rawFile(modify), stats);
		batcher.add(lateModify, rawFile(lateModify), stats);

		List<DetectionFile> files = batcher.flushBatches(stats).get(0).getSecond().getFiles();

		assertEquals(2, files.size());
		assertEquals(FileEventType.CREATE, files.get(0).getFileEventType());
		assertEquals(T0 + 5000, files.get(0).getDetectionTimestamp());
		assertEquals(150, files.get(0).getLength());
		assertEquals(FileEventType.MODIFY, files.get(1).getFileEventType());
		assertEquals(T0 + 20000, files.get(1).getDetectionTimestamp());
	}

	@Test
	void fileActivityOnAnotherDeviceGoesOutAsItsOwnEvent() throws Exception {
		// A device differing in bus type, serial number and capacity gets its own batch, so the
		// flush sends two plan events.
		DetectionDevice other = new DetectionDevice.Builder().busType(BusType.SD).serialNumber("SN2").capacity(5L).build();
		DeviceDetectionEvent onUsb = activity(T0, file("/Volumes/Stick/a.txt", FileEventType.CREATE, T0, 1));
		DeviceDetectionEvent onSd = deviceEvent(DetectionEventType.DEVICE_FILE_ACTIVITY, T0).detectionDevice(other)
				.addFile(file("/Volumes/Card/a.txt", FileEventType.CREATE, T0, 1)).build();
		batcher.add(onUsb, rawFile(onUsb), stats);
		batcher.add(onSd, rawFile(onSd), stats);

		batcher.flushBatches(stats);

		assertEquals(2, manager.received.size());
		assertEquals(2, stats.getProcessingSucceededCount());
	}

	@Test
	void withoutSecurityPlanNothingIsSentAndRawFilesAreKept() throws Exception {
		// Without a security plan uid the flush cannot build a plan event for the batch.
		context.planUid = Optional.empty();
		DeviceDetectionEvent event = activity(T0, file("/Volumes/Stick/a.txt", FileEventType.CREATE, T0, 1));
		File raw = rawFile(event);
		batcher.add(event, raw, stats);

		List<Pair<IPlanEvent, DetectionEvent>> flushed = batcher.flushBatches(stats);

		// The failed batch still yields an entry, null, so the list has one entry per batch
		// flushed.
		assertEquals(1, flushed.size());
		assertNull(flushed.get(0));
		assertTrue(manager.received.isEmpty());
		assertTrue(raw.exists());
		assertEquals(1, stats.getProcessingFailedCount());
		// The batch is gone after the failed flush.
		assertTrue(batcher.flushBatches(stats).isEmpty());
	}

	private static DeviceDetectionEvent.Builder deviceEvent(DetectionEventType type, long ts) {
		// Uses the same device guid, user uid and local address as TestContext, so plan event
		// fields match either source.
		return new DeviceDetectionEvent.Builder().eventType(type).timestamp(ts).deviceGuid(42L).userUid("user-1")
				.address("10.0.0.5").detectionDevice(USB);
	}

	private static DeviceDetectionEvent activity(long ts, DetectionFile file) {
		return deviceEvent(DetectionEventType.DEVICE_FILE_ACTIVITY, ts).addFile(file).build();
	}

	private static DetectionFile file(String path, FileEventType type, long ts, long length) {
		// The content-change timestamp sits 1 ms before detection, and every file gets the same
		// fixed MD5 string.
		return new DetectionFile.Builder().fullPath(path).fileEventType(type).fileType(FileType.FILE).length(length)
				.detectionTimestamp(ts).setContentChangeTimestamp(ts - 1).md5("d41d8cd98f00b204e9800998ecf8427e").build();
	}

	/** A raw event file as the processor writes it: the event's JSON. */
	private File rawFile(DetectionEvent event) throws Exception {
		// Names run raw0.json, raw1.json and so on, and the file holds the full JSON with files,
		// which fromJson can read back.
		return Files.writeString(tmp.resolve("raw" + (rawCount++) + ".json"), DetectionEventJSONAdapter.toJson(event)).toFile();
	}

	/**
	 * Reads the payload as a 12-byte IV followed by the ciphertext with its 128-bit GCM tag, under
	 * the shared key; a different layout or key makes doFinal throw.
	 */
	private static String decrypt(PlanDetectionEvent event) throws Exception {
		byte[] data = event.getEncryptedInternalPayload();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}

	/**
	 * Supplies fixed identity values; event uids start at 1001, because incrementAndGet runs
	 * before the first one is returned.
	 */
	private static class TestContext implements IDetectionContextProvider {
		private final PlanArchiveSpec spec;
		private final AtomicLong nextEventUid = new AtomicLong(1000);
		/**
		 * Package-visible and mutable so a test can take the plan away.
		 */
		Optional<PlanUid> planUid = Optional.of(PlanUid.of(PLAN_UID));

		TestContext(PlanArchiveSpec spec) {
			this.spec = spec;
		}

		public ComputerGuid getMyDeviceGuid() { return ComputerGuid.of(42L); }

		public String getMyLocalAddress() { return "10.0.0.5"; }

		public String getMyRemoteAddress() { return "203.0.113.5"; }

		public String getMyUserUid() { return "user-1"; }

		public Optional<PlanUid> getMySecurityPlanUid() { return planUid; }

		public PlanArchiveSpec getMySecurityPlanArchiveSpec() { return spec; }

		public EventUid getNextEventUid() { return EventUid.of(nextEventUid.incrementAndGet()); }
	}

	/**
	 * Keeps every addEvents call in order instead of sending it, so tests can count and inspect
	 * what the batcher delivered.
	 */
	private static class RecordingManager implements IPlanEventManager {
		final List<Pair<PlanUid, PlanEventPayloadWrapper>> received = new ArrayList<>();

		public void addEvents(PlanUid planUid, PlanEventPayloadWrapper event) {
			received.add(Pair.of(planUid, event));
		}
	}
}
