/*
 * Drives DetectionEventProcessor with a fixed Context and a recording Manager. addEvent writes
 * each event as a raw file in the raw folder. processRawFiles turns raw files into plan events for
 * the plan the context reports and deletes each file once it is handled. The tests check batching,
 * the deletion of unreadable files, and that raw files are kept while no plan is known, then sent
 * by the background run that startProcessing begins.
 */
package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BaseArchiveHashStrategyHandler.ArchiveHashStrategy;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.plan.planevent.PlanEventPayloadWrapper;
import com.renrilin.shareplan.planevent.PlanEventType;
import com.renrilin.transport.FileType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetectionEventProcessorTest {
	private static final long PLAN = 77;
	private static final DetectionDevice USB = new DetectionDevice.Builder().busType(BusType.USB).serialNumber("S1").capacity(1000).build();

	@TempDir Path dir;

	private static class Context implements IDetectionContextProvider {
		/**
		 * Volatile and mutable so a test can remove the plan and later restore it while the
		 * background run reads it.
		 */
		volatile Optional<PlanUid> plan = Optional.of(PlanUid.of(PLAN));
		/**
		 * Each event gets the next value, so the first is 101.
		 */
		private final AtomicLong uid = new AtomicLong(100);
		public ComputerGuid getMyDeviceGuid() { return ComputerGuid.of(5); }
		public String getMyLocalAddress() { return "10.0.0.5"; }
		public String getMyRemoteAddress() { return "1.2.3.4"; }
		public String getMyUserUid() { return "user1"; }
		public Optional<PlanUid> getMySecurityPlanUid() { return plan; }
		public PlanArchiveSpec getMySecurityPlanArchiveSpec() {
			return new PlanArchiveSpec(new BackupCiphers(BackupCiphers.CipherCode.AES_128, new byte[16]), ArchiveHashStrategy.MD5);
		}
		public EventUid getNextEventUid() { return EventUid.of(uid.incrementAndGet()); }
	}

	private static class Manager implements IPlanEventManager {
		final List<PlanEventPayloadWrapper> events = new CopyOnWriteArrayList<>();
		/**
		 * Opened by the first event, which lets the background test wait for a send without
		 * polling.
		 */
		final CountDownLatch latch = new CountDownLatch(1);
		public void addEvents(PlanUid planUid, PlanEventPayloadWrapper event) {
			// Every event must be addressed to plan 77, the one the context reports.
			assertEquals(PLAN, planUid.asPrimitive());
			events.add(event);
			latch.countDown();
		}
	}

	private DetectionEventProcessor processor(Context context, Manager manager) {
		// The raw and processed folders sit under the temp folder so rawFiles() can count what is
		// left.
		return new DetectionEventProcessor(context, manager, dir.resolve("raw").toString(), dir.resolve("processed").toString(), 0);
	}

	private static DeviceDetectionEvent.Builder device(DetectionEventType type) {
		// Device GUID 5 and user "user1" match what the context reports.
		return new DeviceDetectionEvent.Builder().eventType(type).timestamp(1_000_000L).deviceGuid(5).userUid("user1").detectionDevice(USB);
	}

	private static DeviceDetectionEvent activity(String path) {
		return device(DetectionEventType.DEVICE_FILE_ACTIVITY).addFile(new DetectionFile.Builder().fullPath(path)
				.fileEventType(FileEventType.CREATE).fileType(FileType.FILE).length(10).setContentChangeTimestamp(999_000L)
				.detectionTimestamp(1_000_000L).build()).build();
	}

	private String[] rawFiles() {
		return dir.resolve("raw").toFile().list();
	}

	@Test
	void addedEventsLeaveAsPlanEventsAndTheirRawFilesAreDeleted() throws Exception {
		Manager manager = new Manager();
		DetectionEventProcessor processor = processor(new Context(), manager);
		processor.addEvent(device(DetectionEventType.DEVICE_APPEARED).build());
		processor.addEvent(activity("/Volumes/USB/a.txt"));
		processor.addEvent(activity("/Volumes/USB/b.txt"));
		// There is one raw file per added event before anything is processed.
		assertEquals(3, rawFiles().length);

		processor.processRawFiles();

		// The two activity events of one device share a batch with an external payload.
		Map<PlanEventType, PlanEventPayloadWrapper> byType = manager.events.stream()
				.collect(Collectors.toMap(w -> w.getEvent().getEventType(), w -> w));
		assertEquals(2, manager.events.size());
		// The appeared event carries no external payload, while the activity event's payload is a
		// file holding both paths.
		assertFalse(byType.get(PlanEventType.DETECTION_DEVICE_APPEARED).getExternalPayloadInfo().isPresent());
		File payload = byType.get(PlanEventType.DETECTION_DEVICE_FILE_ACTIVITY).getExternalPayloadInfo().get().getSourceFile();
		String json = Files.readString(payload.toPath());
		assertTrue(json.contains("/Volumes/USB/a.txt") && json.contains("/Volumes/USB/b.txt"), json);
		assertEquals(0, rawFiles().length);
	}

	@Test
	void unparsableRawFileIsDeletedAndTempFileIsLeftAlone() throws Exception {
		Manager manager = new Manager();
		DetectionEventProcessor processor = processor(new Context(), manager);
		// This file has the raw-file ending but is not valid JSON.
		Path bad = Files.writeString(dir.resolve("raw/c42_bad.re"), "{not json");
		// This one ends in .tmpre rather than .re, and the test expects it to be left in place.
		Path temp = Files.writeString(dir.resolve("raw/c42_partial.tmpre"), "{\"eventType\":");

		processor.processRawFiles();

		assertFalse(Files.exists(bad));
		assertTrue(Files.exists(temp));
		assertTrue(manager.events.isEmpty());
	}

	@Test
	void rawFileIsKeptWhenNoPlanEventCanBeBuiltAndSentOnTheNextRun() throws Exception {
		Context context = new Context();
		// Without a plan, no plan event can be built.
		context.plan = Optional.empty();
		Manager manager = new Manager();
		DetectionEventProcessor processor = processor(context, manager);
		processor.addEvent(device(DetectionEventType.DEVICE_APPEARED).build());

		processor.processRawFiles();
		assertTrue(manager.events.isEmpty());
		// The raw file stays so it can be sent later.
		assertEquals(1, rawFiles().length);

		context.plan = Optional.of(PlanUid.of(PLAN));
		processor.startProcessing();
		try {
			assertTrue(manager.latch.await(10, TimeUnit.SECONDS));
			// The latch opens inside addEvents, before the processor can delete the raw file, so
			// deletion is polled for up to ten seconds.
			long deadline = System.currentTimeMillis() + 10_000;
			while (rawFiles().length > 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertEquals(0, rawFiles().length);
		} finally {
			// Stops the background run even when an assertion fails.
			processor.stopProcessing();
		}
		assertEquals(PlanEventType.DETECTION_DEVICE_APPEARED, manager.events.get(0).getEvent().getEventType());
	}
}
