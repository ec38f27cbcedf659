/*
 * Stores detection events as JSON files in a raw-events directory and periodically turns them into
 * plan events. addEvent writes each event to a temporary file and then atomically renames it to
 * the raw extension. processRawFiles reads every raw file, parses it back into an event and passes
 * it with its file to the plan batcher, then flushes the batches once per pass. An atomic flag
 * keeps two passes from overlapping, and the executor field is only touched under this object's
 * monitor.
 */
package com.renrilin.detect;

import com.renrilin.detect.batching.PlanDetectionEventBatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DetectionEventProcessor {
	private static final Logger log = LoggerFactory.getLogger(DetectionEventProcessor.class);
	/**
	 * Raw files are named prefix, random part, then extension; the temp extension marks a file
	 * still being written.
	 */
	private static final String RAW_EVENT_FILE_PREFIX = "c42_";
	private static final String RAW_EVENT_FILE_EXTENSION = ".re";
	private static final String TEMP_RAW_EVENT_FILE_EXTENSION = ".tmpre";
	private final Path rawEventsDirectory;
	private final long processingIntervalInMS;
	private final PlanDetectionEventBatcher planDetectionEventBatcher;
	private ScheduledExecutorService executorService;
	/**
	 * True while a processRawFiles pass runs; getAndSet lets only one caller in, whether it is the
	 * scheduled job or a direct call.
	 */
	private final AtomicBoolean processing = new AtomicBoolean();

	public DetectionEventProcessor(
			IDetectionContextProvider contextProvider,
			IPlanEventManager planEventManager,
			String rawEventsDirectory,
			String processedEventsDirectory,
			long processingIntervalInMS) {
		Objects.requireNonNull(contextProvider);
		Objects.requireNonNull(planEventManager);
		Objects.requireNonNull(rawEventsDirectory);
		Objects.requireNonNull(processedEventsDirectory);

		PlanDetectionEventFileWriter externalPayloadWriter = new PlanDetectionEventFileWriter(processedEventsDirectory);
		PlanDetectionEventFactory eventBuilder = new PlanDetectionEventFactory(contextProvider, externalPayloadWriter);
		this.planDetectionEventBatcher = new PlanDetectionEventBatcher(planEventManager, eventBuilder);

		this.rawEventsDirectory = Paths.get(rawEventsDirectory);
		// Creation failures are only logged, so construction succeeds and later reads or writes
		// fail with IOException instead.
		createDirectory(this.rawEventsDirectory);
		createDirectory(Paths.get(processedEventsDirectory));
		// A negative interval becomes 0, which startProcessing treats as a single pass.
		if (processingIntervalInMS < 0) {
			processingIntervalInMS = 0;
		}
		this.processingIntervalInMS = processingIntervalInMS;
	}

	public void startProcessing() {
		synchronized(this) {
			if (executorService == null) {
				log.debug("Processing started with interval: {}ms", processingIntervalInMS);
				executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setDaemon(true);
						t.setName(DetectionEventProcessorJob.class.getSimpleName());
						return t;
					}
				});

				DetectionEventProcessorJob job = new DetectionEventProcessorJob();
				// With an interval, the first pass runs at once and then repeats at that rate;
				// with 0, one pass runs and nothing repeats.
				if (processingIntervalInMS > 0) {
					executorService.scheduleAtFixedRate(job, 0, processingIntervalInMS, TimeUnit.MILLISECONDS);
				} else {
					executorService.submit(job);
				}
			}
		}
	}

	public void stopProcessing() {
		synchronized(this) {
			if (executorService != null) {
				// Cancels future runs and interrupts a running pass; clearing the field lets
				// startProcessing build a fresh executor.
				executorService.shutdownNow();
				executorService = null;
			}
		}
	}

	public long getProcessingIntervalInMS() {
		return processingIntervalInMS;
	}

	public void addEvent(DetectionEvent event) {
		Objects.requireNonNull(event);

		String json = toJson(event);
		if (json == null || json.length() == 0) {
			log.warn("Invalid JSON from event: {} ", event);
			return;
		}

		File tmpRawEventFile = null;
		try {
			// Writing under the temp extension first means a pass, which skips temp files, never
			// parses a partly written event.
			tmpRawEventFile = createTempFile();
			Files.write(tmpRawEventFile.toPath(), Utf8.getBytes(json));
			moveRawEventFileIntoPlace(tmpRawEventFile);
		} catch(IOException e) {
			log.warn("Error writing raw event file! dir={}, event={}", rawEventsDirectory, event, e);
			// On any IOException, including a failed atomic move, the temp file is removed and the
			// event is not retried.
			if (tmpRawEventFile != null) {
				tmpRawEventFile.delete();
			}
		}
	}

	public void processRawFiles() {
		// If we're already processing, we can return immediately
		if (processing.getAndSet(true)) {
			return;
		}

		// Any throwable from listing, batching or flushing ends the pass with a warning; the
		// finally block clears the flag so later passes can run.
		try (DirectoryStream<Path> directoryStream = getRawEventsDirectoryStream()) {
			DetectionEventProcessingStats stats = new DetectionEventProcessingStats();

			// The finally block below counts each entry exactly once, even after continue:
			// succeeded, unsupported, temporary or failed.
			for (Path path : directoryStream) {
				boolean rawEventReadSucceeded = false;
				boolean rawEventReadUnsupported = false;
				boolean rawEventTempFile = false;

				try {
					File file = path.toFile();
					if (!file.isFile() || !file.getName().endsWith(RAW_EVENT_FILE_EXTENSION)) {
						if (file.getName().endsWith(TEMP_RAW_EVENT_FILE_EXTENSION)) {
							rawEventTempFile = true;
						} else {
							rawEventReadUnsupported = true;
						}
						continue;
					}

					String fileContents;
					try {
						byte[] encoded = Files.readAllBytes(file.toPath());
						fileContents = Utf8.newString(encoded);
					} catch(IOException e) {
						log.warn("Failed to read from raw event file={}", file, e);
						// Unreadable and unparsable files are deleted so later passes do not meet
						// them again.
						file.delete();
						continue;
					}

					// An empty file is counted as failed but left in place, so the next pass sees
					// it again.
					if (fileContents == null || fileContents.length() == 0) {
						log.warn("Raw event file is empty. file={}", file.getName());
						continue;
					}

					DetectionEvent event;
					try {
						event = DetectionEventJSONAdapter.fromJson(fileContents, true);
					} catch(Exception e) {
						log.warn("Failed to parse raw event file={}, contents={}", file.getName(), fileContents, e);
						file.delete();
						continue;
					}

					this.planDetectionEventBatcher.add(event, file, stats);
					rawEventReadSucceeded = true;
				} finally {
					if (rawEventReadSucceeded) {
						stats.onRawEventReadSucceeded();
					} else if (rawEventReadUnsupported) {
						stats.onRawEventReadUnsupported();
					} else if (rawEventTempFile) {
						stats.onRawEventReadTempFile();
					} else {
						stats.onRawEventReadFailed();
					}
				}
			}

			if (stats.getTotalRawEventReadCount() > 0) {
				log.info("Detection raw event files read: ({}) succeeded, ({}) failed, ({}) unsupported ({}) temporary",
						stats.getRawEventReadSucceededCount(),
						stats.getRawEventReadFailedCount(),
						stats.getRawEventReadUnsupportedCount(),
						stats.getRawEventReadTempFileCount());
			} else {
				log.debug("Detection event processor: no raw event files read.");
			}

			// Flushing once after the whole directory is read sends the batches built by the adds;
			// the processing counts below come from this flush.
			this.planDetectionEventBatcher.flushBatches(stats);

			if (stats.getTotalProcessingCount() > 0) {
				log.info("Detection processed event files written: ({}) succeeded, ({}) failed",
						stats.getProcessingSucceededCount(), stats.getProcessingFailedCount());
			} else {
				log.debug("Detection event processor: no processed event files written.");
			}
		} catch (Throwable t) {
			log.warn("Caught unexpected throwable while processing: {} ", t);
		} finally {
			processing.set(false);
		}
	}

	/**
	 * Returns an open stream the caller must close; processRawFiles uses try-with-resources.
	 */
	public DirectoryStream<Path> getRawEventsDirectoryStream() throws IOException {
		return Files.newDirectoryStream(rawEventsDirectory);
	}

	private class DetectionEventProcessorJob implements Runnable {
		@Override
		public void run() {
			processRawFiles();
		}
	}

	private void createDirectory(Path path) {
		try {
			Files.createDirectories(path);
		} catch(IOException e) {
			log.warn("Failed to create directory. directory={}", path, e);
		}
	}

	String toJson(DetectionEvent event) {
		return DetectionEventJSONAdapter.toJson(event);
	}

	File createTempFile() throws IOException {
		// Creates an empty, uniquely named file such as c42_<random>.tmpre in the raw directory,
		// so concurrent addEvent calls never share a file.
		return File.createTempFile(RAW_EVENT_FILE_PREFIX, TEMP_RAW_EVENT_FILE_EXTENSION, this.rawEventsDirectory.toFile());
	}

	boolean moveRawEventFileIntoPlace(File tmpRawEventFile) throws IOException {
		// The last dot is the one createTempFile puts before the temp extension; e.g.
		// /raw/c42_123.tmpre becomes /raw/c42_123.re.
		int extensionIndex = tmpRawEventFile.getAbsolutePath().lastIndexOf(".");
		if (extensionIndex == -1) {
			log.warn("Invalid temporary file created. file={}", tmpRawEventFile.getAbsolutePath());
			return false;
		}

		String rawEventFileName = tmpRawEventFile.getAbsolutePath().substring(0, extensionIndex) + RAW_EVENT_FILE_EXTENSION;
		// If the file system cannot move atomically this throws an IOException, which addEvent
		// handles.
		Files.move(tmpRawEventFile.toPath(), Paths.get(rawEventFileName), StandardCopyOption.ATOMIC_MOVE);
		return true;
	}
}
