package com.renrilin.detect;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.jna.yara.YaraException;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.os.file.FileStat;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 13 (YARA scanning on the native shim) and 12 (file todo queue feeding the scanner). */
@Timeout(60)
class YaraFileScannerTest {
	/**
	 * Marker hits any file holding its string, while Absent's string is in no test file. So a
	 * matching file yields one event, not two.
	 */
	private static final String RULES = "rule Marker { strings: $a = \"RENRILIN-MARKER\" condition: $a }\n"
			+ "rule Absent { strings: $b = \"NOT-IN-ANY-FILE-9f3c\" condition: $b }\n";

	@TempDir
	Path dir;
	private Path rules;
	private final YaraFileScanner scanner = YaraFileScanner.getInstance();
	private final EventBus bus = new EventBus();
	private final Events events = new Events();

	@BeforeEach
	void setUp() throws Exception {
		rules = Files.createDirectories(dir.resolve("rules"));
		Files.writeString(rules.resolve("marker.yar"), RULES);
		// The empty rule file sits beside the real one, and start still succeeds with it there.
		Files.createFile(rules.resolve("empty.yar"));
		bus.register(events);
	}

	@AfterEach
	void tearDown() throws Exception {
		scanner.stop();
	}

	@Test
	void matchingFilePostsOneEventWithFullRuleNameAndCanonicalPath() throws Exception {
		start();
		assertTrue(scanner.isStarted());
		File match = write("sub/match.txt", "head RENRILIN-MARKER tail");

		// The path runs through sub/.. on purpose, and the event must still carry the canonical
		// path.
		scanner.scanFile(new File(dir.toFile(), "sub/../sub/match.txt"));

		RuleMatchDetectionEvent event = events.queue.poll();
		assertNotNull(event);
		// The reported rule name carries the com.renrilin.rules prefix before the rule's own name.
		assertEquals("com.renrilin.rules.Marker", event.getRuleName());
		assertEquals(match.getCanonicalPath(), event.getFile().getFullPath());
		assertEquals(FileEventType.RULE_MATCH, event.getFile().getFileEventType());
		// 42 is the device guid that Context returns.
		assertEquals(42L, event.getDeviceGuid());
		assertTrue(events.queue.isEmpty(), "only the matching rule is posted");
	}

	@Test
	void nonMatchingFileAndDirectoryPostNothing() throws Exception {
		start();
		scanner.scanFile(write("plain.txt", "nothing to see"));
		// A directory is accepted without throwing and produces no event.
		scanner.scanFile(dir.toFile());
		assertTrue(events.queue.isEmpty());
	}

	@Test
	void noUsableRuleLeavesScannerStopped() throws Exception {
		// With the broken rule replacing the good one, only the empty file remains. start then
		// returns without throwing, but the scanner stays stopped and scanFile throws
		// IllegalStateException.
		Files.writeString(rules.resolve("marker.yar"), "rule Broken { condition: }");
		start();
		assertFalse(scanner.isStarted());
		assertThrows(IllegalStateException.class, () -> scanner.scanFile(write("m.txt", "RENRILIN-MARKER")));
	}

	@Test
	void stopThenStartAgainScans() throws Exception {
		start();
		// Starting while already started throws YaraException.
		assertThrows(YaraException.class, this::start, "a second start is refused");
		scanner.stop();
		assertFalse(scanner.isStarted());
		File match = write("match.txt", "RENRILIN-MARKER");
		// A stopped scanner refuses to scan rather than doing nothing.
		assertThrows(IllegalStateException.class, () -> scanner.scanFile(match));

		start();
		assertTrue(scanner.isStarted());
		scanner.scanFile(match);
		assertEquals("com.renrilin.rules.Marker", events.queue.poll().getRuleName());
	}

	@Test
	void queuedFileReachesScannerThroughWorker() throws Exception {
		start();
		DetectionFileTodoSet todoSet = new DetectionFileTodoSet(dir.resolve("todo").toString());
		DetectionFileTodoWorker worker = new DetectionFileTodoWorker("todo-worker", todoSet);
		worker.addFileScanner(scanner);
		worker.start(true);
		try {
			File match = write("queued.bin", "xx RENRILIN-MARKER xx");
			todoSet.addFileTodo(new BackupFile(match), new FileStat(match));

			// Scanning runs on the worker's thread, so the event is awaited for up to 20 seconds
			// instead of polled once.
			RuleMatchDetectionEvent event = events.queue.poll(20, TimeUnit.SECONDS);
			assertNotNull(event, "queued file was not scanned");
			assertEquals("com.renrilin.rules.Marker", event.getRuleName());
			assertEquals(match.getCanonicalPath(), event.getFile().getFullPath());
			long deadline = System.currentTimeMillis() + 10_000;
			while (todoSet.getNumTodos() != 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertEquals(0, todoSet.getNumTodos(), "scanned todo is removed");
		} finally {
			worker.stop();
		}
	}

	private void start() throws Exception {
		scanner.start(new Context(), rules, bus, new FileFactory());
	}

	private File write(String name, String content) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, content).toFile();
	}

	public static class Events {
		final BlockingQueue<RuleMatchDetectionEvent> queue = new LinkedBlockingQueue<>();

		@Subscribe
		public void onMatch(RuleMatchDetectionEvent event) {
			queue.add(event);
		}
	}

	/**
	 * The assertions check only the device guid, 42. The plan archive spec and event uid throw if
	 * asked for.
	 */
	private static class Context implements IDetectionContextProvider {
		public ComputerGuid getMyDeviceGuid() { return ComputerGuid.of(42L); }
		public String getMyLocalAddress() { return "10.0.0.2"; }
		public String getMyRemoteAddress() { return "203.0.113.9"; }
		public String getMyUserUid() { return "user-1"; }
		public Optional<PlanUid> getMySecurityPlanUid() { return Optional.empty(); }
		public PlanArchiveSpec getMySecurityPlanArchiveSpec() { throw new UnsupportedOperationException(); }
		public EventUid getNextEventUid() { throw new UnsupportedOperationException(); }
	}

	/**
	 * Builds a DetectionFile of type FILE from the path and event type the scanner passes, stamped
	 * with the current time. Aborting for a volume does nothing.
	 */
	private static class FileFactory implements IDetectionFileFactory {
		public DetectionFile createFile(String absolutePath, FileEventType type) {
			return new DetectionFile.Builder().fullPath(absolutePath).fileEventType(type).fileType(FileType.FILE)
					.detectionTimestamp(System.currentTimeMillis()).build();
		}

		public void abortCreationForVolume(DetectionVolume volume) {
		}
	}
}
