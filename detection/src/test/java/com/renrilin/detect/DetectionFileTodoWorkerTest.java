package com.renrilin.detect;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.os.file.FileStat;
import com.google.common.eventbus.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetectionFileTodoWorkerTest {
	@TempDir Path dir;

	/**
	 * Records every file it is handed and releases its latch on the first one. With fail set it
	 * throws after recording, which lets a test check that a throwing scanner does not keep the
	 * file from the other scanner.
	 */
	private static class Scanner implements IDetectionFileScanner {
		final List<File> scanned = new CopyOnWriteArrayList<>();
		final CountDownLatch latch = new CountDownLatch(1);
		final boolean fail;

		Scanner(boolean fail) { this.fail = fail; }

		public void start(IDetectionContextProvider c, Path p, EventBus b, IDetectionFileFactory f) {
		}

		public void stop() {
		}

		public void scanFile(File file) throws Exception {
			scanned.add(file);
			latch.countDown();
			if (fail) {
				throw new Exception("scanner failure");
			}
		}
	}

	private File file(String name) throws Exception {
		return Files.writeString(dir.resolve(name), "content " + name).toFile();
	}

	private void addTodo(DetectionFileTodoSet set, File f) throws Exception {
		set.addFileTodo(new BackupFile(f), new FileStat(f));
	}

	@Test
	void queuedFileReachesEveryScannerAndLeavesTheQueue() throws Exception {
		DetectionFileTodoSet set = new DetectionFileTodoSet(dir.resolve("todo").toString());
		DetectionFileTodoWorker worker = new DetectionFileTodoWorker("todo-worker", set);
		// The failing scanner is registered first, yet the test still requires the passing one to
		// receive the file.
		Scanner failing = new Scanner(true), scanner = new Scanner(false);
		worker.addFileScanner(failing);
		worker.addFileScanner(scanner);
		worker.start(true);
		try {
			File f = file("a.txt");
			addTodo(set, f);

			assertTrue(scanner.latch.await(10, TimeUnit.SECONDS));
			assertTrue(failing.latch.await(10, TimeUnit.SECONDS));
			long deadline = System.currentTimeMillis() + 10_000;
			while (set.getNumTodos() > 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertEquals(0, set.getNumTodos());
			// One entry in each list means the file was handed over once and not retried after the
			// exception.
			assertEquals(List.of(f), scanner.scanned);
			assertEquals(List.of(f), failing.scanned);
		} finally {
			worker.stop();
		}
	}

	@Test
	void todosSurviveCloseAndOpen() throws Exception {
		String path = dir.resolve("todo").toString();
		DetectionFileTodoSet set = new DetectionFileTodoSet(path);
		File a = file("a.txt"), b = file("b.txt");
		addTodo(set, a);
		addTodo(set, b);
		set.close();
		assertNull(set.getNextFileTodo());

		set.open();
		assertEquals(2, set.getNumTodos());
		set.removeFileTodo(set.getNextFileTodo());
		set.close();

		DetectionFileTodoSet reopened = new DetectionFileTodoSet(path);
		assertEquals(1, reopened.getNumTodos());
		assertEquals(b, reopened.getNextFileTodo().getBackupFile().getSourceFile());
	}
}
