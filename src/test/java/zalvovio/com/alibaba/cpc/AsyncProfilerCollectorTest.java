/*
 * Starts the collector in the API trigger mode with async-profiler strategies, runs work in named
 * methods, and reads each handed-over profile back from dir as JFR events or collapsed stacks.
 * start() records the StartResult and copies every profile in arrival order, so profiles.get(0)
 * comes from the first collect or stop. stop() after each test leaves the collector stopped for
 * the next one. The checks cover which engines start, that each profile holds only its own window,
 * the start error path, calls made before start, a stop during the start delay, thread stats and
 * the tracing filter.
 */
package zalvovio.com.alibaba.cpc;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalvovio.com.alibaba.cpc.Configuration.Strategy;
import zalvovio.com.alibaba.cpc.tracing.TracingProfiling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The async-profiler recorder through the collector in the API trigger mode.
 */
class AsyncProfilerCollectorTest {

    /**
     * The workloads store every allocation here, in a field that other code could read.
     */
    private static volatile Object sink;

    @TempDir
    Path dir;

    /**
     * Copied profile files, in the order the handler received them.
     */
    private final List<Path> profiles = new ArrayList<>();

    private StartResult startResult;

    @AfterEach
    void stop() {
        ContinuousProfileCollector.stop();
    }

    /**
     * Each profile the handler gets is copied into dir and released.
     */
    private boolean start(ConfigurationBuilder builder) throws Exception {
        // get waits up to 10 seconds for the start to finish; its boolean says whether the
        // collector started.
        return ContinuousProfileCollector.start(builder.triggerMode(TriggerMode.API).build(), r -> startResult = r, profile -> {
            Path file = dir.resolve("profile-" + profiles.size());
            try (InputStream in = profile.getInputStream()) {
                Files.copy(in, file);
            } finally {
                profile.release();
            }
            profiles.add(file);
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Burns CPU, allocates on the heap and natively, and leaves another thread blocked on a
     * monitor, for about 300 ms.
     */
    private static void work() throws InterruptedException {
        Object monitor = new Object();
        // The main thread holds monitor while it starts this thread, so the thread blocks on entry
        // for about 300 ms, giving the lock engine a contended monitor.
        Thread blocked = new Thread(() -> {
            synchronized (monitor) {
                sink = monitor;
            }
        });
        synchronized (monitor) {
            blocked.start();
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end) {
                sink = new byte[4096];
                // Direct buffers are allocated outside the heap, which gives the native memory
                // engine something to sample.
                sink = ByteBuffer.allocateDirect(1024);
            }
        }
        blocked.join();
    }

    /**
     * spinFirst and spinSecond both wrap spin so that each window's stacks carry a different
     * frame: ".spinFirst;" or ".spinSecond;".
     */
    private static void spinFirst() {
        spin();
    }

    private static void spinSecond() {
        spin();
    }

    private static void spin() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            // Each array is 65536 bytes, the figure the allocation-total check compares against.
            sink = new byte[65536];
        }
    }

    private String text(Path file, boolean gzipped) throws Exception {
        try (InputStream in = gzipped ? new GZIPInputStream(Files.newInputStream(file)) : Files.newInputStream(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The largest count or total of the stacks that pass through the method.
     */
    private static long largest(String collapsed, String method) {
        // Each collapsed line ends with a space and a number, so "a;Test.spinFirst;b 42" gives 42
        // for ".spinFirst;"; with no matching line the answer is 0.
        long largest = 0;
        for (String line : collapsed.split("\n")) {
            if (line.contains(method)) {
                largest = Math.max(largest, Long.parseLong(line.substring(line.lastIndexOf(' ') + 1)));
            }
        }
        return largest;
    }

    @Test
    void jfrProfilesHoldEachEnginesSamplesOneWindowEach() throws Exception {
        assertTrue(start(Configuration.builder().executionStrategy(Strategy.ASYNC_PROFILER)
                .wallClockStrategy(Strategy.ASYNC_PROFILER).wallClockFilter("")
                .allocationStrategy(Strategy.ASYNC_PROFILER).lockStrategy(Strategy.ASYNC_PROFILER)
                .nativeMemStrategy(Strategy.ASYNC_PROFILER)));
        // All five flags set means every requested engine was activated.
        assertEquals(StartResult.CPU | StartResult.WALL | StartResult.ALLOC | StartResult.LOCK | StartResult.NATIVE_MEM,
                startResult.getActivated());
        work();
        // Taken before collect, so every execution sample in the second profile should start after
        // it, less the 100 ms slack below.
        Instant firstEnd = Instant.now();
        ContinuousProfileCollector.collect();
        work();
        ContinuousProfileCollector.stop();

        assertEquals(2, profiles.size());
        for (Path profile : profiles) {
            Set<String> names = ChildJvm.eventNames(profile);
            for (String name : new String[]{"jdk.ExecutionSample", "profiler.WallClockSample",
                    "jdk.ObjectAllocationInNewTLAB", "jdk.JavaMonitorEnter", "profiler.Malloc"}) {
                assertTrue(names.contains(name), name + " not in " + names);
            }
        }
        // Wall-clock samples of idle threads come in batches that may begin in the window before.
        for (RecordedEvent event : RecordingFile.readAllEvents(profiles.get(1))) {
            if (event.getEventType().getName().equals("jdk.ExecutionSample")) {
                assertTrue(event.getStartTime().isAfter(firstEnd.minus(Duration.ofMillis(100))), event.toString());
            }
        }
    }

    @Test
    void collapsedSamplesCountOnlyTheirOwnWindowAndAreGzipped() throws Exception {
        assertTrue(start(Configuration.builder().outputFormat(Configuration.Format.COLLAPSED_WITH_SAMPLES)
                .compressionMode(CompressionMode.GZIP).executionStrategy(Strategy.ASYNC_PROFILER)));
        spinFirst();
        ContinuousProfileCollector.collect();
        spinSecond();
        ContinuousProfileCollector.collect();

        String first = text(profiles.get(0), true);
        String second = text(profiles.get(1), true);
        assertTrue(largest(first, ".spinFirst;") > 0, first);
        assertTrue(largest(first, ".spinFirst;") < 1000, first);
        // Zero for spinFirst in the second profile shows that collapsed counts are reset at each
        // dump rather than accumulated.
        assertEquals(0, largest(second, ".spinFirst;"), second);
        assertTrue(largest(second, ".spinSecond;") > 0, second);
    }

    @Test
    void collapsedTotalsAreAllocatedBytes() throws Exception {
        assertTrue(start(Configuration.builder().outputFormat(Configuration.Format.COLLAPSED_WITH_TOTAL)
                .allocationStrategy(Strategy.ASYNC_PROFILER)));
        spinFirst();
        ContinuousProfileCollector.collect();

        String collapsed = text(profiles.get(0), false);
        // One byte[65536] already gives that total, so a smaller figure would mean the total is
        // not in bytes.
        assertTrue(largest(collapsed, ".spinFirst;") >= 65536, collapsed);
    }

    @Test
    void engineThatCannotStartGivesEachRequestedEngineItsError() throws Exception {
        // Requesting CPU and wall clock together in a collapsed format makes the engine refuse, so
        // the start answers false.
        assertFalse(start(Configuration.builder().outputFormat(Configuration.Format.COLLAPSED_WITH_SAMPLES)
                .executionStrategy(Strategy.ASYNC_PROFILER).wallClockStrategy(Strategy.ASYNC_PROFILER)));
        assertEquals(0, startResult.getActivated());
        assertTrue(startResult.getCpuError().contains("multiple events"), startResult.toString());
        // Both requested engines carry the same error, while the unrequested allocation engine has
        // none.
        assertEquals(startResult.getCpuError(), startResult.getWallError());
        assertEquals(null, startResult.getAllocError());
        assertFalse(ContinuousProfileCollector.started());
    }

    @Test
    void beforeStartStatsAnswerMinusTwoAndCollectAsksForStart() {
        Thread[] threads = {Thread.currentThread()};
        // Before start, each stat answers -2 and collect throws instead of collecting.
        assertEquals(-2, ContinuousProfileCollector.getThreadCpuTime(Thread.currentThread()));
        assertEquals(-2, ContinuousProfileCollector.getThreadAllocatedBytes(Thread.currentThread()));
        assertEquals(-2, ContinuousProfileCollector.getThreadWallTime(Thread.currentThread()));
        assertArrayEquals(new long[]{-2}, ContinuousProfileCollector.getThreadCpuTime(threads));
        IllegalStateException e = assertThrows(IllegalStateException.class, ContinuousProfileCollector::collect);
        assertEquals("Should start first", e.getMessage());
    }

    @Test
    void stopDuringTheStartDelayAnswersTheStartWithFalse() throws Exception {
        // A delay of 60 holds the start back, so stop arrives during the delay and the future
        // completes with false.
        Future<Boolean> started = ContinuousProfileCollector.start(Configuration.builder().delay(60)
                .executionStrategy(Strategy.ASYNC_PROFILER).build(), Profile::release);
        ContinuousProfileCollector.stop();
        assertFalse(started.get(10, TimeUnit.SECONDS));
        assertFalse(ContinuousProfileCollector.started());
    }

    @Test
    void threadStatsAnswerForALiveThread() throws Exception {
        assertTrue(start(Configuration.builder().executionStrategy(Strategy.ASYNC_PROFILER)));
        spin();
        Thread current = Thread.currentThread();
        Thread[] threads = {current, current};
        // The thresholds sit well under one 300 ms spin of 65536-byte arrays; the second element
        // checks the array form for a thread that is listed twice.
        assertTrue(ContinuousProfileCollector.getThreadCpuTime(current) >= 100_000_000L);
        assertTrue(ContinuousProfileCollector.getThreadAllocatedBytes(current) >= 65536);
        assertTrue(ContinuousProfileCollector.getThreadCpuTime(threads)[1] >= 100_000_000L);
        assertTrue(ContinuousProfileCollector.getThreadAllocatedBytes(threads)[1] >= 65536);
        // The stand-in engine can't attribute wall time to a thread.
        assertEquals(-1, ContinuousProfileCollector.getThreadWallTime(current));
        assertArrayEquals(new long[]{-1, -1}, ContinuousProfileCollector.getThreadWallTime(threads));
    }

    /**
     * With the default thread filter, wall clock samples only the threads that are in a span.
     */
    @Test
    void tracingCallsRunThroughToTheEngine() throws Exception {
        assertTrue(start(Configuration.builder().wallClockStrategy(Strategy.ASYNC_PROFILER)));
        int[] samples = new int[1];
        Thread span = new Thread(() -> {
            // The span is opened and closed on the in-span thread itself, around its spin, so its
            // samples fall inside the span.
            TracingProfiling.instance().onSpanStarted("9fd3ea9916375242942603470e500f", 7, 7);
            spin();
            samples[0] = TracingProfiling.instance().getWallClockSamples("9fd3ea9916375242942603470e500f", 7, 7);
            TracingProfiling.instance().onSpanFinished();
        }, "in-span");
        Thread other = new Thread(AsyncProfilerCollectorTest::spin, "no-span");
        span.start();
        other.start();
        span.join();
        other.join();
        // Collected only after both threads end, so the one profile holds the whole run.
        ContinuousProfileCollector.collect();

        // -1 is the stand-in engine's answer; -2, -3 and -100 would mean the call stopped short.
        assertEquals(-1, samples[0]);
        Set<String> sampled = new HashSet<>();
        for (RecordedEvent event : RecordingFile.readAllEvents(profiles.get(0))) {
            if (event.getEventType().getName().equals("profiler.WallClockSample")) {
                // The Java name is the one given in each Thread constructor above.
                sampled.add(event.getThread("sampledThread").getJavaName());
            }
        }
        assertTrue(sampled.contains("in-span"), sampled.toString());
        assertFalse(sampled.contains("no-span"), sampled.toString());
    }
}
