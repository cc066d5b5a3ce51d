/*
 * Runs a set of profile recorders as a static singleton. start checks its arguments, stores and
 * resolves the configuration and builds the recorder lists. Under PERIODIC trigger mode it starts
 * the recorders after a delay on a single daemon scheduler, which then collects once each period;
 * under any other mode it starts them at once and collects only when collect is called. Each
 * collection pulls a Profile from every started recorder, aggregates them and passes the result to
 * the handler. stop flushes a last collection, stops the recorders and clears all static state
 * back to IDLE, so start can be called again.
 */
package zalvovio.com.alibaba.cpc;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jdk.jfr.FlightRecorder;
import jdk.jfr.FlightRecorderListener;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;
import jdk.jfr.internal.PlatformRecorder;

import zalvovio.com.alibaba.cpc.asyncprofiler.AsyncProfilerContinuousProfileRecorder;
import zalvovio.com.alibaba.cpc.jfr.JFRContinuousProfileRecorder;
import zalvovio.com.alibaba.cpc.tracing.TracingProfiling;
import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;
import zalvovio.com.alibaba.cpc.util.Tools;

public class ContinuousProfileCollector {

    /**
     * Lifecycle: start moves IDLE to STARTING, then to RUNNING or back to IDLE; _stop moves
     * RUNNING to STOPPING, and clear ends in IDLE.
     */
    enum State {
        STARTING,
        RUNNING,
        STOPPING,
        IDLE,
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * RECORDERS holds only the recorders that reported themselves available; ALL_RECORDERS also
     * holds unavailable ones, so doStart can report their init errors.
     */
    private static List<ContinuousProfileRecorder> RECORDERS;

    private static List<ContinuousProfileRecorder> ALL_RECORDERS;

    /**
     * volatile because statWrapper reads it without taking the class lock, from any thread.
     */
    private volatile static AsyncProfilerContinuousProfileRecorder ASYNC_PROFILER_RECORDER = null;

    /**
     * One thread runs both the delayed start task and the periodic collects, so those two never
     * overlap.
     */
    private static ScheduledExecutorService ES;

    /**
     * Start of the current collection window passed to each recorder; doCollect moves it forward
     * after each aggregate.
     */
    private static Instant COLLECTION_START;

    private static State STATE = State.IDLE;

    private static Configuration CONFIG;

    private static CompressionMode COMPRESSION_MODE;

    private static TriggerMode TRIGGER_MODE;

    private static ProfileHandler HANDLER;

    /**
     * The future the last start returned. A stop during the alignment wait completes it with false.
     */
    private static CompletableFuture<Boolean> START_RESULT;

    /**
     * True from the moment the delayed start is scheduled until that task runs; stop reads it to
     * cancel a pending start.
     */
    private static boolean WAITING_TIME_ALIGN = false;

    /**
     * clear does not reset this, so a restart never adds a second hook or listener.
     */
    private static boolean SHUTDOWN_HOOK_REGISTERED;

    private static final String NO_AVAILABLE_PROFILE_RECORDER = "No available profile recorder";

    private ContinuousProfileCollector() {
    }

    /**
     * Must run after CONFIG is set, because the list initializer below reads the output format
     * from it.
     */
    private static void init() {
        WAITING_TIME_ALIGN = false;
        ALL_RECORDERS = new ArrayList<>();
        ES = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setName("Continuous Profile Collector");
            t.setDaemon(true);
            return t;
        });
        // The double braces make an anonymous subclass whose instance initializer runs the add
        // calls as the list is built. Order matters: JFR goes in first and the async-profiler
        // second; doCollect and _stop walk the list in reverse, so the async-profiler is collected
        // and stopped before JFR.
        RECORDERS = new ArrayList<ContinuousProfileRecorder>() {
            {
                Configuration.Format format = CONFIG.getOutputFormat();

                if (format == Configuration.Format.JFR && CONFIG.isJFRNeedsToBeStarted()) {
                    JFRContinuousProfileRecorder jfr = JFRContinuousProfileRecorder.instance();
                    if (jfr.isAvailable()) {
                        add(jfr);
                    }
                    // Added even when unavailable, so its init error still shows up in the start
                    // result.
                    ALL_RECORDERS.add(JFRContinuousProfileRecorder.instance());
                }

                AsyncProfilerContinuousProfileRecorder asyncProfilerInstance = AsyncProfilerContinuousProfileRecorder.instance();
                if (asyncProfilerInstance.isAvailable()) {
                    add(asyncProfilerInstance);
                    // Only an available async-profiler becomes visible to the thread stat methods.
                    ASYNC_PROFILER_RECORDER = asyncProfilerInstance;
                }
                ALL_RECORDERS.add(AsyncProfilerContinuousProfileRecorder.instance());
            }
        };
        // An empty list is only logged here; doStart then returns a result carrying the "No
        // available profile recorder" message.
        if (RECORDERS.isEmpty()) {
            LOGGER.error(NO_AVAILABLE_PROFILE_RECORDER);
        } else {
            LOGGER.info("RECORDER size: {}", RECORDERS.size());
            if (LOGGER.isDebugEnabled()) {
                String version = ContinuousProfileCollector.class.getPackage().getImplementationVersion();
                LOGGER.info("Initialized Continuous Profile Collector successfully, version: {}", version != null ? version : "unknown");
            }
        }
    }

    /**
     * When the JFR recording this collector owns reaches STOPPED while the collector is running,
     * marks shutdown and stops the collector. doStart registers it on Java 8 in place of a
     * shutdown hook when JFR is in use.
     */
    private static class JFRListener {

        static void register() {
            FlightRecorder.addListener(new FlightRecorderListener() {
                @Override
                public void recordingStateChanged(Recording recording) {
                    if (started() && recording == JFRContinuousProfileRecorder.instance().recording()
                            && recording.getState() == RecordingState.STOPPED) {
                        Context.setShutdown();
                        stop();
                    }
                }
            });
        }
    }

    /**
     * Walks ALL_RECORDERS, starts those that are also in RECORDERS, turns the rest into failures
     * built from their init errors, and merges everything into one result.
     */
    private static synchronized StartResult doStart() {
        // Set before the recorders start, so the first collection window also covers startup.
        COLLECTION_START = Instant.now();
        if (RECORDERS != null && !RECORDERS.isEmpty()) {
            StartResult result = new StartResult();
            for (ContinuousProfileRecorder recorder : ALL_RECORDERS) {
                boolean isAvailable = false;
                for (ContinuousProfileRecorder available : RECORDERS) {
                    // Identity comparison is enough, because both lists hold the same singleton
                    // instances.
                    if (recorder == available) {
                        isAvailable = true;
                        break;
                    }
                }
                StartResult r;
                if (isAvailable) {
                    r = startCollector(recorder);
                } else {
                    r = new StartResult(recorder.getInitError());
                }

                result.merge(r);
            }
            if (result.isAnySuccess()) {
                // On Java 8 only, and only once, this registers either the JFR listener (when JFR
                // runs) or a JVM shutdown hook; both set the shutdown flag and call stop.
                if (!SHUTDOWN_HOOK_REGISTERED && JavaVersion.isJavaVersion(8)) {
                    if (CONFIG.isJFRNeedsToBeStarted() && JFRContinuousProfileRecorder.instance().isAvailable()) {
                        JFRListener.register();
                    } else {
                        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                            if (started()) {
                                Context.setShutdown();
                                stop();
                            }
                        }));
                    }
                    SHUTDOWN_HOOK_REGISTERED = true;
                    LOGGER.info("Java 8 JFR shutdown hook registered");
                }
                // Tracing is registered only when at least one recorder started; _stop unregisters
                // it.
                TracingProfiling.instance().register(CONFIG);
            }
            LOGGER.info("Merged result:");
            LOGGER.info(result.toString());
            return result;
        }
        // With no usable recorder, the result starts with the "No available profile recorder"
        // message and collects every recorder's init error.
        StartResult result = new StartResult(NO_AVAILABLE_PROFILE_RECORDER);
        if (ALL_RECORDERS != null && !ALL_RECORDERS.isEmpty()) {
            for (ContinuousProfileRecorder recorder : ALL_RECORDERS) {
                result.merge(new StartResult(recorder.getInitError()));
            }
        }
        LOGGER.info(result.toString());
        return result;
    }

    /**
     * JFR is skipped, returning null, unless at least one of the execution, allocation or
     * other-events strategies resolved to JFR. Exceptions from recorder.start, such as one thrown
     * for an unavailable or already started recorder, become a failing StartResult that carries
     * the exception message.
     */
    private static StartResult startCollector(ContinuousProfileRecorder recorder) {
        if (recorder instanceof JFRContinuousProfileRecorder) {
            if (CONFIG.getExecution().getResolvedStrategy() != Configuration.Strategy.JFR &&
                    CONFIG.getAllocation().getResolvedStrategy() != Configuration.Strategy.JFR &&
                    CONFIG.getOtherEvents().getResolvedStrategy() != Configuration.Strategy.JFR) {
                LOGGER.warn("no need to start JFRContinuousProfileRecorder, skip");
                return null;
            }
        }
        LOGGER.info("Starting {}", recorder.name());
        StartResult r;
        try {
            r = recorder.start(CONFIG);
        } catch (Exception e) {
            LOGGER.error("Starting {} error: {}", recorder.name(), e.getMessage());
            r = new StartResult(e.getMessage());
        }
        LOGGER.info(r.toString());
        if (r.isAnySuccess()) {
            LOGGER.info("Starting {} success", recorder.name());
        } else {
            LOGGER.error("Failed to start {}", recorder.name());
        }
        return r;
    }

    /**
     * Does nothing unless the state is RUNNING or STOPPING; STOPPING is allowed so the final flush
     * in _stop still collects.
     */
    private static synchronized void doCollect() {
        if (STATE != State.RUNNING && STATE != State.STOPPING) {
            return;
        }
        List<Profile> profiles = new ArrayList<>(RECORDERS.size());
        for (int i = RECORDERS.size() - 1; i >= 0; i--) {
            ContinuousProfileRecorder recorder = RECORDERS.get(i);
            if (!recorder.isStarted()) {
                LOGGER.info("Recorder " + recorder.name() + " is not started, skip collect");
                continue;
            }
            try {
                Profile profile = recorder.collect(COLLECTION_START);
                if (profile != null) {
                    profiles.add(profile);
                }
                LOGGER.info("Recorder " + recorder.name() + " collected successfully");
            } catch (Throwable e) {
                LOGGER.error("Failed to collect", e);
            }
        }
        if (!profiles.isEmpty()) {
            try {
                Profile profile = AggregatedProfile.build(profiles, COMPRESSION_MODE);
                // The next window begins one nanosecond after this aggregate ends. For example, an
                // end of 10:00:00.000000000 gives a next start of 10:00:00.000000001, so no
                // instant falls in two windows.
                COLLECTION_START = profile.getEnd().plus(Duration.ofNanos(1));
                try {
                    HANDLER.fire(profile);
                } catch (Throwable t) {
                    LOGGER.error("Failed to fire data", t);
                }
            } catch (Throwable t) {
                LOGGER.error("Failed to build aggregated profile", t);
            }
        } else {
            // When nothing was collected, the window restarts at the current time.
            COLLECTION_START = Instant.now();
        }
    }

    public static synchronized Future<Boolean> start(Configuration configuration, ProfileHandler handler) {
        return start(configuration, null, handler);
    }

    /**
     * The state checks come before the null checks, so a call made while RUNNING or STARTING
     * throws IllegalStateException even when its arguments are null.
     */
    public static synchronized Future<Boolean> start(Configuration configuration, CollectorStartCallback callback, ProfileHandler handler) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        if (STATE == State.RUNNING) {
            throw new IllegalStateException("Started already");
        }
        if (STATE == State.STARTING) {
            throw new IllegalStateException("Staring");
        }
        if (configuration == null) {
            throw new NullPointerException("Configuration should not be null");
        }
        if (handler == null) {
            throw new NullPointerException("Handler should not be null");
        }

        // A logging setup failure is only printed, and start carries on.
        initLog(configuration);

        printJavaVersion();

        STATE = State.STARTING;
        START_RESULT = result;

        // An instance of exactly Configuration is copied, so later changes made by the caller do
        // not reach the collector; an instance of a subclass is used directly and stays shared
        // with the caller.
        if (configuration.getClass() == Configuration.class) {
            CONFIG = configuration.copy();
        } else {
            CONFIG = configuration;
        }

        ConfigProcessor.resolveConfiguration(CONFIG);

        logConfig();

        init();

        COMPRESSION_MODE = CONFIG.getCompressionMode();

        TRIGGER_MODE = CONFIG.getTriggerMode();

        HANDLER = handler;

        // Only PERIODIC mode schedules collections; in every other mode, profiles are gathered
        // only through collect.
        if (TRIGGER_MODE == TriggerMode.PERIODIC) {
            Duration period = Duration.ofSeconds(CONFIG.getPeriod());
            Duration delay = Duration.ofSeconds(CONFIG.getDelay());
            // The delay becomes the time left until the next whole minute. For example, m = 125000
            // gives (125000 + 59999) / 60000 = 3, so 180000 − 125000 = 55000 ms; at an exact
            // minute such as m = 120000 the delay is 0.
            if (CONFIG.isStartAtZeroSecond()) {
                long m = System.currentTimeMillis();
                long delta = (m + 59999) / 60000 * 60000 - m;
                delay = Duration.ofMillis(delta);
            }
            // Set before the task is scheduled, so a stop that arrives during the wait finds it
            // true and shuts the scheduler down.
            WAITING_TIME_ALIGN = true;
            ES.schedule(() -> {
                try {
                    // The task takes the class lock, so it cannot interleave with stop or a
                    // collect.
                    synchronized (ContinuousProfileCollector.class) {
                        WAITING_TIME_ALIGN = false;
                        StartResult startResult = doStart();
                        if (startResult.isAnySuccess()) {
                            // The initial delay equals the period, so the first collection comes
                            // one full period after the recorders start.
                            ES.scheduleAtFixedRate(ContinuousProfileCollector::innerCollect, period.getSeconds(), period.getSeconds(), TimeUnit.SECONDS);
                            LOGGER.info("Continuous Profile Collector started successfully");
                            STATE = State.RUNNING;
                        } else {
                            LOGGER.error("Failed to start Continuous Profile Collector");
                            STATE = State.IDLE;
                        }
                        invokeCallback(callback, startResult);
                    }
                } catch (Throwable t) {
                    LOGGER.error("Failed to start Continuous Profile Collector", t);
                    STATE = State.IDLE;
                } finally {
                    // The future completes in the scheduler thread, after start has already
                    // returned, with true only if the state reached RUNNING; the finally block
                    // makes this hold even when an exception was thrown.
                    result.complete(STATE == State.RUNNING);
                }
            }, delay.toMillis(), TimeUnit.MILLISECONDS);
        } else {
            // Here the start runs synchronously, so the returned future is already complete.
            try {
                StartResult startResult = doStart();
                if (startResult.isAnySuccess()) {
                    LOGGER.info("Continuous Profile Collector started successfully");
                    STATE = State.RUNNING;
                } else {
                    LOGGER.error("Failed to start Continuous Profile Collector");
                    STATE = State.IDLE;
                }
                invokeCallback(callback, startResult);
            } catch (Throwable t) {
                LOGGER.error("Failed to start Continuous Profile Collector", t);
                STATE = State.IDLE;
            } finally {
                result.complete(STATE == State.RUNNING);
            }
        }
        return result;
    }

    /**
     * Callback exceptions are logged and do not change the collector state or the future's result.
     */
    private static void invokeCallback(CollectorStartCallback callback, StartResult result) {
        if (callback != null) {
            try {
                callback.fire(result);
            } catch (Throwable t) {
                LOGGER.error(t.getMessage(), t);
            }
        }
    }

    private static void printJavaVersion() {
        LOGGER.info("JDK name:" + JavaVersion.getName());
        LOGGER.info("JDK vendor:" + JavaVersion.getVendor());
        LOGGER.info("JDK version:" + JavaVersion.getJavaVersion());
    }

    private static void initLog(Configuration config) {
        try {
            LOGGER.init(Configuration.getLogConfig(config));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point, allowed only in API trigger mode; the scheduler calls innerCollect
     * instead, which skips that check.
     */
    public static void collect() {
        runCommand(() -> _collect(true));
    }

    private static void innerCollect() {
        runCommand(() -> _collect(false));
    }

    /**
     * Throws IllegalStateException unless the state is RUNNING or STOPPING.
     */
    private static synchronized void _collect(boolean checkTriggerMode) {
        if (STATE != State.RUNNING && STATE != State.STOPPING) {
            throw new IllegalStateException("Should start first");
        }
        if (checkTriggerMode) {
            if (TRIGGER_MODE != TriggerMode.API) {
                throw new UnsupportedOperationException("Cannot collect profile if collection trigger mode is not api");
            }
        }
        doCollect();
    }

    /**
     * During the alignment wait, shutdownNow cancels the pending start task, the collector resets
     * to IDLE and the future that start returned completes with false. Any other state but RUNNING
     * is only logged.
     */
    public static synchronized void stop() {
        if (STATE == State.STARTING) {
            if (WAITING_TIME_ALIGN) {
                // shutdownNow also discards the scheduler, and clear then resets every field and
                // notifies the handler.
                List<Runnable> tasks = ES.shutdownNow();
                LOGGER.info("Received stop request during initial time align waiting, canceled " + tasks.size() + " task(s)");
                clear();
                START_RESULT.complete(false);
                return;
            }
        }
        if (STATE != State.RUNNING) {
            LOGGER.warn("Should start first");
            return;
        }
        // _stop goes through runCommand, so when JFR is in use it runs while holding the
        // PlatformRecorder monitor.
        runCommand(ContinuousProfileCollector::_stop);
    }

    private static void runCommand(Command command) {
        // When JFR is in use, run the command while holding the PlatformRecorder lock;
        // if that lock can't be obtained, the command runs without it. Before start CONFIG is
        // null and the command runs as is, so its own state check can speak.
        if (CONFIG != null && CONFIG.isJFRNeedsToBeStarted() && JFRContinuousProfileRecorder.instance().isAvailable()) {
            FlightRecorder fr = FlightRecorder.getFlightRecorder();
            PlatformRecorder pr;
            try {
                // The reflective lookup runs on every call; any failure here, such as a missing
                // method or denied access, falls through to the unlocked path.
                Method m = fr.getClass().getDeclaredMethod("getInternal");
                m.setAccessible(true);
                pr = (PlatformRecorder) m.invoke(fr);
            } catch (Exception e) {
                LOGGER.warn("lock PlatformRecorder error: " + e.getMessage());
                command.run();
                return;
            }
            synchronized (pr) {
                command.run();
            }
        } else {
            command.run();
        }
    }

    /**
     * The state is set to STOPPING first so that doCollect below still flushes data; ES.shutdown
     * then prevents any new periodic run.
     */
    private static void _stop() {
        STATE = State.STOPPING;
        ES.shutdown();
        ES = null;
        // The final collect happens before the recorders stop, so data from the last window still
        // reaches the handler.
        doCollect();
        for (int i = RECORDERS.size() - 1; i >= 0; i--) {
            ContinuousProfileRecorder recorder = RECORDERS.get(i);
            try {
                if (recorder.isStarted()) {
                    // Whatever a recorder returns from stop is released and is not passed to the
                    // handler.
                    Profile profile = recorder.stop();
                    if (profile != null) {
                        profile.release();
                    }
                    LOGGER.info("{} stopped", recorder.name());
                }
            } catch (Throwable t) {
                LOGGER.error("Failed to stop {}", recorder.name(), t);
            }
        }
        TracingProfiling.instance().unregister(CONFIG);
        clear();
        LOGGER.info("Continuous Profile Collector stopped successfully");
    }

    /**
     * Shared by _stop and the cancel-during-wait path in stop. Exceptions thrown by
     * collectorStopped are swallowed so the reset always finishes; SHUTDOWN_HOOK_REGISTERED is
     * left as it is.
     */
    private static void clear() {
        RECORDERS = null;
        ALL_RECORDERS = null;
        ASYNC_PROFILER_RECORDER = null;
        CONFIG = null;
        TRIGGER_MODE = null;
        COLLECTION_START = null;
        COMPRESSION_MODE = null;
        try {
            HANDLER.collectorStopped();
        } catch (Throwable e) {
            //ignore
        }
        HANDLER = null;
        STATE = State.IDLE;
        ES = null;
        WAITING_TIME_ALIGN = false;
    }

    /**
     * Only RUNNING counts, so the JFR listener and the shutdown hook act only on a collector that
     * is running.
     */
    public static boolean started() {
        return STATE == State.RUNNING;
    }

    /**
     * Returns -2 when no async-profiler recorder is set (before start, or after a stop or
     * clearAsyncProfilerRecorder) and -3 when it is set but unavailable.
     */
    public static long getThreadCpuTime(final Thread thread) {
        return statWrapper(thread, -2L, -3L, (recorder, arg) -> recorder.getThreadCpuTime(arg));
    }

    /**
     * Same as the single-thread form, but the -2 and -3 fallbacks come as arrays built by
     * Tools.createArray.
     */
    public static long[] getThreadCpuTime(final Thread[] javaThreads) {
        return statWrapper(javaThreads, Tools.createArray(javaThreads, -2L), Tools.createArray(javaThreads, -3L), (recorder, arg) -> recorder.getThreadCpuTime(arg));
    }

    public static long getThreadAllocatedBytes(final Thread thread) {
        return statWrapper(thread, -2L, -3L, (recorder, arg) -> recorder.getThreadAllocatedBytes(arg));
    }

    public static long[] getThreadAllocatedBytes(final Thread[] javaThreads) {
        return statWrapper(javaThreads, Tools.createArray(javaThreads, -2L), Tools.createArray(javaThreads, -3L), (recorder, arg) -> recorder.getThreadAllocatedBytes(arg));
    }

    public static long getThreadWallTime(final Thread thread) {
        return statWrapper(thread, -2L, -3L, (recorder, arg) -> recorder.getThreadWallTime(arg));
    }

    public static long[] getThreadWallTime(final Thread[] javaThreads) {
        return statWrapper(javaThreads, Tools.createArray(javaThreads, -2L), Tools.createArray(javaThreads, -3L), (recorder, arg) -> recorder.getThreadWallTime(arg));
    }

    /**
     * After this call, the stat methods return their -2 fallback until the next start sets the
     * recorder again.
     */
    public static void clearAsyncProfilerRecorder() {
        ASYNC_PROFILER_RECORDER = null;
    }

    /**
     * The volatile field is read once into a local, so the checks and the call all use the same
     * instance even if the field is cleared at the same time.
     */
    private static <T, R> R statWrapper(T t, R notStarted, R notAvailable, AsyncProfilerInvoker<T, R> w) {
        AsyncProfilerContinuousProfileRecorder recorder = ASYNC_PROFILER_RECORDER;
        if (recorder == null) {
            return notStarted;
        }
        if (!recorder.isAvailable()) {
            return notAvailable;
        }
        return w.invoke(recorder, t);
    }

    private static void logConfig() {
        if (CONFIG.isJFRNeedsToBeStarted()) {
            LOGGER.info("JFR is going to be started");
        } else {
            LOGGER.info("JFR is not going to be started");
        }
    }

    private interface AsyncProfilerInvoker<T, R> {

        R invoke(AsyncProfilerContinuousProfileRecorder recorder, T t);
    }
}
