/*
 * Scans single files against YARA rules compiled from one directory, through a native library, and
 * posts a RuleMatchDetectionEvent to the EventBus for each rule that matches. start wires the
 * match and throttle callbacks and a CPU throttler. It then starts a thread that initializes the
 * library and waits on YARA_MONITOR until stop wakes it. Next it compiles every non-empty file in
 * the rules directory into one rule set, and stops again when no file compiles. scanFile needs a
 * prior start and runs a throttled native scan whose callback leads to ruleMatched. The instance
 * methods that touch native handles share the object's lock.
 */
package com.renrilin.detect;

import com.renrilin.io.ControlException;
import com.renrilin.jna.yara.YaraException;
import com.renrilin.jna.yara.YaraLibrary;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.throttle.IThrottlerManager;
import com.renrilin.throttle.ThrottlerManager;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public class YaraFileScanner implements IDetectionFileScanner {

    private static final Logger log = LoggerFactory.getLogger(YaraFileScanner.class);

    /**
     * Cycle length handed to the ThrottlerManager created in start; the throttle callback checks
     * it during every scan.
     */
    private static final long YARA_THROTTLE_CYCLE_DURATION_MS = 1000L;
    private static final long YARA_THROTTLE_RUN_DURATION_MS = 200L;

    /**
     * Lock the initializer thread parks on; stop's notifyAll on it lets that thread finalize the
     * library and end.
     */
    private final Object YARA_MONITOR = new Object();

    /**
     * Eager singleton; no native state exists until start is called.
     */
    private static final YaraFileScanner INSTANCE = new YaraFileScanner ();

    // volatile so that changes made by the yara initializer thread are visible to other threads.
    private volatile boolean started;

    private AtomicLong numFilesScanned;
    private YaraLibrary.YR_COMPILER yaraCompiler;
    private YaraLibrary.YR_RULES yaraRules;
    private Thread yara_initializer;
    /**
     * Lets start block until the initializer thread has finished c42_yr_initialize, so compiler
     * creation never runs against an uninitialized library.
     */
    private CountDownLatch initializationLatch;
    private YaraLibrary.YR_CALLBACK_FUNC yaraCallback;
    private IDetectionContextProvider detectionContextProvider;
    private YaraLibrary.YR_THROTTLE_CALLBACK_FUNC throttleCallback;
    private Path rulesDirectory;
    private EventBus eventBus;
    private IThrottlerManager throttlerManager;
    private IThrottlerInstance throttlerInstance;

    private IDetectionFileFactory detectionFileFactory;

    public static YaraFileScanner getInstance () {
        return INSTANCE;
    }

    /**
     * Attempts to start scanning paths of interest with the YARA library.
     * @throws YaraException if started is true, the YARA compiler fails to initialize or the rules cannot be created.
     */
    @Override
    public synchronized void start (final IDetectionContextProvider detectionContextProvider, final Path rulesDirectory,
                                    final EventBus eventBus, final IDetectionFileFactory detectionFileFactory)
            throws YaraException, InterruptedException {

        if (started) {
            throw new YaraException("YaraFileScanner is already started!");
        }
        Preconditions.checkArgument(detectionContextProvider != null, "detectionContextProvider is null");
        Preconditions.checkArgument(rulesDirectory != null, "rulesDirectory is null");
        Preconditions.checkArgument(eventBus != null, "eventBus is null");
        this.detectionContextProvider = detectionContextProvider;

        this.rulesDirectory = rulesDirectory;
        this.eventBus = eventBus;
        this.detectionFileFactory = Objects.requireNonNull(detectionFileFactory);

        // A new throttler is built on every start, so a restart does not reuse the previous one.
        throttlerManager = new ThrottlerManager(YARA_THROTTLE_CYCLE_DURATION_MS);
        throttlerManager.setPriority(20);

        throttlerInstance = throttlerManager.getInstance();

        // Reset on each start, so the scan count covers only the current run.
        numFilesScanned = new AtomicLong();

        yaraCallback = new YaraLibrary.YR_CALLBACK_FUNC() {
            @Override
            public int apply (final int message, final Pointer message_data, final String filePath) {
                log.debug("Message: ({}) filePath: ({})", message, filePath);
                // Yara sends message 1 to indicate a rule matched the file
                if (message == 1) {
                    // The rule handle is wrapped from message_data and the native-supplied path is
                    // passed along; other message codes are only logged.
                    ruleMatched(new YaraLibrary.YR_RULE(message_data), filePath);
                }

                // Returns 0 for every message, whatever ruleMatched did.
                return 0;
            }
        };

        /**
         * Invoked by the library during a scan so the throttler can slow it down.
         */
        throttleCallback = new YaraLibrary.YR_THROTTLE_CALLBACK_FUNC() {
            @Override
            public void apply () {
                try {
                    // Give up CPU Time
                    throttlerInstance.check();
                }catch (ControlException e) {
                    // don't throttle if stopping
                }
            }
        };


        // Must come before loadRulesFromDisk, because compiler creation needs the library
        // initialized by that thread.
        initializeYaraLibrary();

        int numRulesLoaded = 0;
        try {
            // The result counts rule files that compiled without errors, not individual rules
            // inside them.
            numRulesLoaded = loadRulesFromDisk(this.rulesDirectory);
        } finally {
            // Set before the stop below because stop returns at once when started is false, so
            // without it the compiler and the waiting thread would never be cleaned up.
            started = true;

            // With no usable rules, or a load that threw, the library is shut down again and the
            // scanner ends up not started.
            if (numRulesLoaded == 0) {
                stop();
            }
        }
    }

    /**
     * Attempts to stop the YARA library and clean up resources.
     */
    @Override
    public synchronized void stop () throws InterruptedException {
        if (!started) {
            return;
        }

        // Rules are destroyed before the compiler that produced them.
        if (yaraRules != null) {
            YaraLibrary.INSTANCE.c42_yr_rules_destroy(yaraRules);
            yaraRules = null;
        }

        if (yaraCompiler != null) {
            YaraLibrary.INSTANCE.c42_yr_compiler_destroy(yaraCompiler);
            yaraCompiler = null;
        }

        // Wakes the initializer thread so it calls c42_yr_finalize; stop does not wait for that
        // thread to finish.
        synchronized (YARA_MONITOR) {
            YARA_MONITOR.notifyAll();
        }

        started = false;
    }

    /**
     * Scans the passed in file with YARA if YARA is started
     * @param aFile the file to scan.
     */
    @Override
    public synchronized void scanFile (final File aFile) throws IOException, YaraException {
        if (!started) {
            throw new IllegalStateException("YaraFileScanner not started");
        }

        // Returns quietly rather than throwing, so a caller can keep passing files.
        if (yaraRules == null) {
            log.debug("yaraRules has not been initialized, unable to scan item: " + aFile);
            return;
        }

        // Directories and paths that do not exist are logged and skipped, and the scan counter is
        // not advanced for them.
        if (aFile.isFile()) {
            log.debug("Scanning file: {}", aFile);
            String filePath = aFile.getCanonicalPath();
            try {
                int result = YaraLibrary.INSTANCE.c42_yr_rules_scan_file_throttled(yaraRules, filePath, 0, yaraCallback, aFile.getCanonicalPath(), 0, throttleCallback);
                // A non-zero native result is only logged; no exception reaches the caller.
                if (result != 0) {
                    log.warn("Yara scan failed for file: {}", filePath);
                }
            }finally {
                // Runs even when the native scan throws, so per-thread library state is released
                // and failed scans are still counted.
                YaraLibrary.INSTANCE.c42_yr_finalize_thread();
                incrementNumFileScanned();
            }
        } else {
            log.debug("Ignoring non-file: {}", aFile);
        }
    }

    private synchronized void initializeYaraLibrary () throws InterruptedException {
        // A fresh latch per call, since a CountDownLatch cannot be reset after reaching zero.
        initializationLatch = new CountDownLatch(1);
        yara_initializer = new Thread("YaraFileScanner") {

            @Override
            public void run () {
                YaraLibrary.INSTANCE.c42_yr_initialize();

                // Released under the monitor, so a stop cannot notify before this thread waits.
                synchronized (YARA_MONITOR) {
                    initializationLatch.countDown();
                    try {
                        // The thread stays blocked here for as long as the scanner runs, so
                        // initialize and finalize happen on the same thread.
                        YARA_MONITOR.wait();
                    } catch (InterruptedException e) {
                        interrupted();
                        started = false;
                    }
                }

                YaraLibrary.INSTANCE.c42_yr_finalize();
            }
        };
        yara_initializer.start();
        initializationLatch.await();
    }

    /**
     * Creates a new Yara compiler, replacing any existing one.
     *
     * @throws YaraException if a Yara compiler could not be created.
     */
    private synchronized void createCompiler () throws YaraException {
        // delete the compiler if it already exists so we can reload rules
        deleteCompiler();

        // The native call writes its status into this one-slot buffer; any value other than 0
        // raises YaraException.
        IntBuffer resultBuffer = IntBuffer.allocate(1);
        yaraCompiler = YaraLibrary.INSTANCE.c42_yr_compiler_create(resultBuffer);

        if (resultBuffer.get(0) != 0) {
            throw new YaraException("Compiler failed to init");
        }
    }

    private synchronized void deleteCompiler () {
        if (yaraCompiler != null) {
            YaraLibrary.INSTANCE.c42_yr_compiler_destroy(yaraCompiler);
            yaraCompiler = null;
        }
    }

    /**
     * First attempts to delete the old Yara rules if they exist.
     * After the rules are deleted, new Yara rules are created.
     *
     * @throws IllegalStateException if {@link #yaraCompiler} is null.
     * @throws YaraException         if the rules could not be obtained from the compiler.
     */
    private synchronized void createRules () throws YaraException, IllegalStateException {

        // Rules can only be taken from a compiler made by createCompiler.
        Preconditions.checkState(yaraCompiler != null, "Internal yaraCompiler is null.  " +
                        "The compiler must be properly initialized before calling this method.");

        // Destroy existing rules
        if (yaraRules != null) {
            YaraLibrary.INSTANCE.c42_yr_rules_destroy(yaraRules);
            yaraRules = null;
        }

        IntBuffer resultBuffer = IntBuffer.allocate(1);
        // Builds a single rule set from every file that was added to the compiler so far.
        yaraRules = YaraLibrary.INSTANCE.c42_yr_compiler_get_rules(yaraCompiler, resultBuffer);

        if (resultBuffer.get(0) != 0) {
            throw new YaraException("YARA - Failed to get rules");
        }
    }

    private synchronized int loadRulesFromDisk (Path rulesDirectory) throws YaraException {
        createCompiler();

        File rules = rulesDirectory.toFile();
        int numRulesLoaded = 0;
        // A missing path or a plain file yields zero loaded files, which deletes the compiler
        // below and makes start stop again.
        if (rules.exists() && rules.isDirectory()) {
            try (DirectoryStream<Path> rulesDirectoryStream = getDirectoryStreamForPath(rulesDirectory)) {
                for (Path rulePath: rulesDirectoryStream) {
                    File ruleFile = rulePath.toFile();
                    // Empty files are skipped without being counted, and every file is added under
                    // the same namespace string.
                    if (ruleFile.exists() && ruleFile.length() != 0) {
                        int numErrors = YaraLibrary.INSTANCE.c42_yr_compiler_add_file(yaraCompiler,
                                ruleFile.getAbsolutePath(), "com.renrilin.rules");

                        // A file that reports any error is not counted; for example, three files
                        // with one failing give a count of two.
                        if (numErrors > 0) {
                            log.warn("Encountered {} errors attempting to load Yara rules from file: ({})",
                                    numErrors, ruleFile);
                        } else {
                            ++numRulesLoaded;
                            log.info("Loaded rules from file: ({})", ruleFile);
                        }
                    }
                }
            } catch (IOException e) {
                // Files counted before the I/O error still lead to rules being created, because
                // the count is kept.
                log.error("Error reading yara rules folder.", e);
            }
        }

        log.debug("Loaded {} yara rules", numRulesLoaded);

        // With a count of two, rules are built from the compiler; with zero, the compiler is freed
        // and no rules exist.
        if (numRulesLoaded > 0) {
            createRules();
        } else {
            log.info("Yara scanning inactive, no rules found at path: {}", rulesDirectory);
            deleteCompiler();
        }
        return numRulesLoaded;
    }

    private void ruleMatched (YaraLibrary.YR_RULE matchingRule, String filePath) {
        // A null name from the library means no event is posted for that match.
        String ruleName = YaraLibrary.INSTANCE.c42_yr_get_fully_qualified_rule_name(matchingRule);

        log.info("rule: ({}) matched for path: ({})", ruleName, filePath);
        if (ruleName == null) {
            log.warn("Unable to create event, ruleName is null");
            return;
        }

        // One file entry of type RULE_MATCH is attached to each event, built from the path the
        // scan callback received.
        DetectionFile fileEvent = detectionFileFactory.createFile(
                filePath,
                FileEventType.RULE_MATCH);

        RuleMatchDetectionEvent.Builder builder = new RuleMatchDetectionEvent.Builder()
                .timestamp(Time.getNowInMillis())
                .deviceGuid(detectionContextProvider.getMyDeviceGuid().asPrimitive())
                .userUid(detectionContextProvider.getMyUserUid())
                .address(detectionContextProvider.getMyLocalAddress())
                .remoteAddress(detectionContextProvider.getMyRemoteAddress())
                .addFile(fileEvent)
                .matchingRuleName(ruleName);
        // Posting happens inside the scan callback, so it occurs while scanFile is still running.
        eventBus.post(builder.build());
    }

    private void incrementNumFileScanned () {
        long currentCount = numFilesScanned.incrementAndGet();
        // Logs at every multiple of 1000, for example at 1000 and 2000 but not 1500.
        if (currentCount % 1000 == 0) {
            log.debug("Scanned {} files", currentCount);
        }
    }

    /**
     * Protected so a subclass can supply its own directory listing for loadRulesFromDisk.
     */
    protected DirectoryStream<Path> getDirectoryStreamForPath (Path path) throws IOException {
        return Files.newDirectoryStream(path);
    }

    /**
     * Synchronized, so it waits for any start or stop in progress and reports the settled state.
     */
    public synchronized boolean isStarted () {
        return started;
    }
}
