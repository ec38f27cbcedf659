/*
 * Runs detection end to end from the command line. A CloudStorageDetector lists providers for the
 * home argument, and one CloudStorageScanWorker per provider hands batches of DetectionFiles to
 * the shared callback. The callback wraps each non-empty batch in a scan-result event queued on a
 * DetectionEventProcessor. Once every scan reports completion, the processor turns the queued
 * events into plan events, which a printing IPlanEventManager counts. Context supplies the device,
 * user, security plan, event uids and a random AES-256 key, and FileFactory builds each
 * DetectionFile from java.io.File attributes.
 */
package com.renrilin.example;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BaseArchiveHashStrategyHandler.ArchiveHashStrategy;
import com.renrilin.detect.CloudStorageDetector;
import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.detect.CloudStorageScanWorker;
import com.renrilin.detect.DetectionEventProcessor;
import com.renrilin.detect.DetectionFile;
import com.renrilin.detect.DetectionMonitoringExclusions;
import com.renrilin.detect.DetectionVolume;
import com.renrilin.detect.FileEventType;
import com.renrilin.detect.ICloudStorageScanCallback;
import com.renrilin.detect.IDetectionContextProvider;
import com.renrilin.detect.IDetectionFileFactory;
import com.renrilin.detect.PersonalCloudScanResultDetectionEvent;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.plan.planevent.PlanEventPayloadWrapper;
import com.renrilin.security.detect.IPlanDetectionEvent;
import com.renrilin.transport.FileType;

import java.io.File;
import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Does the agent's part: finds the cloud-storage folders of a home folder, scans each into
 * scan-result events, processes them once into plan events and prints what the plan event manager
 * receives. Usage: DetectionExample HOME WORK (run with -Dstandin.os.name="Mac OS X").
 */
public final class DetectionExample {

	public static void main(String[] args) throws Exception {
		String home = args[0];
		File work = new File(args[1]);
		Context context = new Context();
		AtomicLong events = new AtomicLong();
		// Called once per plan event; the payload path and size print as null and 0 when the
		// wrapper has no external payload, and the counter feeds the closing summary.
		IPlanEventManager planEventManager = (PlanUid planUid, PlanEventPayloadWrapper wrapper) -> {
			IPlanDetectionEvent event = (IPlanDetectionEvent) wrapper.getEvent();
			File payload = wrapper.getExternalPayloadInfo().map(info -> info.getSourceFile()).orElse(null);
			System.out.printf("plan event: type=%s plan=%s encryptedPayload=%d bytes externalPayload=%s (%d bytes)%n",
					event.getEventType(), planUid, event.getEncryptedInternalPayload().length, payload,
					payload == null ? 0 : payload.length());
			events.incrementAndGet();
		};
		DetectionEventProcessor processor = new DetectionEventProcessor(context, planEventManager,
				new File(work, "raw").getPath(), new File(work, "processed").getPath(), 0);

		List<CloudStorageProvider> providers = new CloudStorageDetector(home).getStorageProviders();
		// One count per provider, released by cloudStorageScanComplete; with no providers the
		// count is zero and await returns at once.
		CountDownLatch scans = new CountDownLatch(providers.size());
		ICloudStorageScanCallback callback = new ICloudStorageScanCallback() {
			@Override
			public void cloudStorageScanComplete(CloudStorageProvider provider) {
				scans.countDown();
			}

			@Override
			public void createPersonalCloudScanResultEvents(List<DetectionFile> batch, CloudStorageProvider provider) {
				// An empty batch would give an event with no files, so none is built.
				if (batch.isEmpty()) {
					return;
				}
				PersonalCloudScanResultDetectionEvent.Builder builder = new PersonalCloudScanResultDetectionEvent.Builder()
						.storageProvider(provider);
				builder.timestamp(System.currentTimeMillis()).deviceGuid(context.getMyDeviceGuid().asPrimitive())
						.userUid(context.getMyUserUid());
				batch.forEach(builder::addFile);
				// Only queued here; nothing reaches the plan event manager until processRawFiles
				// runs after the latch opens.
				processor.addEvent(builder.build());
			}
		};
		for (CloudStorageProvider provider : providers) {
			System.out.println("provider: " + provider.getProductName() + " at " + provider.getDataLocation());
			new CloudStorageScanWorker(provider, callback, 50, new DetectionMonitoringExclusions("{}"), new FileFactory())
					.start(true);
		}
		scans.await();

		// Runs after every scan has completed, so one pass takes in the events of all providers.
		processor.processRawFiles();
		System.out.printf("%d providers, %d plan events%n", providers.size(), events.get());
	}

	/** The agent's identity, plan and a fresh AES key. */
	private static final class Context implements IDetectionContextProvider {
		private final PlanArchiveSpec spec;
		private final AtomicLong nextEventUid = new AtomicLong(1);

		Context() {
			// 32 random bytes, the 256-bit key length AES_256 names; each run gets a new key.
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			spec = new PlanArchiveSpec(new BackupCiphers(BackupCiphers.CipherCode.AES_256, key), ArchiveHashStrategy.MD5);
		}

		@Override public ComputerGuid getMyDeviceGuid() { return ComputerGuid.of(42L); }
		@Override public String getMyLocalAddress() { return "127.0.0.1"; }
		@Override public String getMyRemoteAddress() { return "127.0.0.1"; }
		@Override public String getMyUserUid() { return System.getProperty("user.name"); }
		@Override public Optional<PlanUid> getMySecurityPlanUid() { return Optional.of(PlanUid.of(7L)); }
		@Override public PlanArchiveSpec getMySecurityPlanArchiveSpec() { return spec; }
		/**
		 * AtomicLong, so uids stay distinct even if several threads ask at once; they run 1, 2, 3
		 * and so on for the life of the Context.
		 */
		@Override public EventUid getNextEventUid() { return EventUid.of(nextEventUid.getAndIncrement()); }
	}

	/** Reads a file's attributes into a DetectionFile. */
	private static final class FileFactory implements IDetectionFileFactory {
		@Override
		public DetectionFile createFile(String absolutePath, FileEventType type) {
			File file = new File(absolutePath);
			// Both the modification and content-change timestamps come from lastModified. For a
			// path that no longer exists, File gives length 0, lastModified 0 and isDirectory
			// false, so it is reported as a FILE of length 0.
			return new DetectionFile.Builder().fullPath(absolutePath).fileEventType(type)
					.fileType(file.isDirectory() ? FileType.DIRECTORY : FileType.FILE).length(file.length())
					.lastModified(file.lastModified()).setContentChangeTimestamp(file.lastModified())
					.detectionTimestamp(System.currentTimeMillis()).build();
		}

		/**
		 * Nothing to abort: createFile keeps no per-volume state.
		 */
		@Override
		public void abortCreationForVolume(DetectionVolume volume) {
		}
	}
}
