/*
 * Runs the collector in-process, using JFR for execution and allocation and the async profiler for
 * locks. Its handler appends every delivered profile to one file. Between start and stop the test
 * burns CPU, allocates, and records a socket connect inside a tracing context. It then checks that
 * the file holds execution samples, TLAB allocations, the runtime event and the socket connect
 * event.
 */
package zalvovio.com.alibaba.cpc;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalvovio.com.alibaba.cpc.tracing.TracingProfiling;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JfrCollectorTest {

    @TempDir
    Path dir;

    @Test
    void jfrStrategiesRecordSamplesAllocationsRuntimeAndSocketConnects() throws Exception {
        Configuration config = Configuration.builder().triggerMode(TriggerMode.API)
                .executionStrategy(Configuration.Strategy.JFR).allocationStrategy(Configuration.Strategy.JFR)
                .lockStrategy(Configuration.Strategy.ASYNC_PROFILER).build();
        Path out = dir.resolve("profile.jfr");
        try {
            // The profile is released in finally, so it is given back even if copying fails.
            // APPEND keeps the bytes from earlier deliveries.
            assertTrue(ContinuousProfileCollector.start(config, profile -> {
                try (InputStream in = profile.getInputStream();
                     OutputStream appended = Files.newOutputStream(out, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    in.transferTo(appended);
                } finally {
                    profile.release();
                }
            }).get(10, TimeUnit.SECONDS));
            ChildJvm.busy(1500);
            TracingProfiling.instance().setTracingContext("9fd3ea9916375242942603470e500f", 1, 1);
            TracingProfiling.instance().socketConnectStart();
            TracingProfiling.instance().socketConnectEnd();
            TracingProfiling.instance().clearTracingContext();
            // collect is called explicitly, matching the API trigger mode, before stop runs in the
            // finally block.
            ContinuousProfileCollector.collect();
        } finally {
            ContinuousProfileCollector.stop();
        }
        Set<String> names = ChildJvm.eventNames(out);
        assertTrue(names.contains("jdk.ExecutionSample"), names.toString());
        assertTrue(names.contains("jdk.ObjectAllocationInNewTLAB"), names.toString());
        assertTrue(names.contains("zalvovio.com.alibaba.cpc.events.CpcRuntimeEvent"), names.toString());
        assertTrue(names.contains("zalvovio.com.alibaba.cpc.events.SocketConnectEvent"), names.toString());
    }
}
