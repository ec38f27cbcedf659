/*
 * Runs a CloudStorageScanWorker over a temp folder and checks, through a recording callback, that
 * every non-excluded entry arrives once as a SCAN file, the root included. It also checks that
 * completion is reported once, after the last batch. FileFactory builds DetectionFile values from
 * the real files on disk.
 */
package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.transport.FileType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudStorageScanWorkerTest {
	@TempDir Path root;

	static class FileFactory implements IDetectionFileFactory {
		public DetectionFile createFile(String absolutePath, FileEventType type) {
			File f = new File(absolutePath);
			return new DetectionFile.Builder().fullPath(absolutePath).fileEventType(type)
					.fileType(f.isDirectory() ? FileType.DIRECTORY : FileType.FILE).length(f.length())
					.setContentChangeTimestamp(f.lastModified()).detectionTimestamp(System.currentTimeMillis()).build();
		}

		/**
		 * There is nothing to abort, since this factory keeps no per-volume work.
		 */
		public void abortCreationForVolume(DetectionVolume volume) {
		}
	}

	private static class Callback implements ICloudStorageScanCallback {
		final List<List<DetectionFile>> batches = new CopyOnWriteArrayList<>();
		final List<CloudStorageProvider> completed = new CopyOnWriteArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);
		volatile int batchesBeforeCompletion = -1;

		public void createPersonalCloudScanResultEvents(List<DetectionFile> batch, CloudStorageProvider provider) {
			// Stores a copy so each recorded batch keeps the entries it had when delivered.
			batches.add(new ArrayList<>(batch));
		}

		public void cloudStorageScanComplete(CloudStorageProvider provider) {
			// Recording the batch count at completion lets the test check that no batch arrived
			// afterwards.
			batchesBeforeCompletion = batches.size();
			completed.add(provider);
			done.countDown();
		}
	}

	@Test
	void scanReportsNonExcludedFilesInBatchesThenCompletesOnce() throws Exception {
		Files.createDirectories(root.resolve("sub"));
		Files.createDirectories(root.resolve("excluded/deep"));
		for (String f : new String[] {"a.txt", "sub/b.txt", "excluded/c.txt", "excluded/deep/d.txt"}) {
			Files.writeString(root.resolve(f), "data of " + f);
		}
		// Only the folder itself matches; its contents are skipped because the walk skips its subtree.
		DetectionMonitoringExclusions exclusions = new DetectionMonitoringExclusions("{\"allOsPatterns\":[\".*/excluded\"]}");
		CloudStorageProvider provider = new CloudStorageProvider(PersonalCloudStorageType.DROPBOX, root.toString());
		Callback callback = new Callback();

		new CloudStorageScanWorker(provider, callback, 1, exclusions, new FileFactory()).start(true);

		// The latch gives the scan up to ten seconds to report completion.
		assertTrue(callback.done.await(10, TimeUnit.SECONDS));
		Set<String> paths = new HashSet<>();
		for (List<DetectionFile> batch : callback.batches) {
			for (DetectionFile file : batch) {
				assertEquals(FileEventType.SCAN, file.getFileEventType());
				paths.add(file.getFullPath());
			}
		}
		// Expected entries are the root, a.txt, sub and sub/b.txt, with nothing under excluded.
		assertEquals(Set.of(root.toString(), root.resolve("a.txt").toString(), root.resolve("sub").toString(),
				root.resolve("sub/b.txt").toString()), paths);
		// A total of four across all batches, matching four distinct paths, shows that no entry
		// was sent twice.
		assertEquals(4, callback.batches.stream().mapToInt(List::size).sum());
		assertEquals(List.of(provider), callback.completed);
		// Equal counts mean completion came after every batch.
		assertEquals(callback.batches.size(), callback.batchesBeforeCompletion);
	}
}
