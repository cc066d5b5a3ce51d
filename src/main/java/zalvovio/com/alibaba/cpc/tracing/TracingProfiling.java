/*
 * Holds the active TracingIntegration behind a process-wide singleton and forwards every tracing
 * call to it. The field starts as NoOp, so calls made before register are dropped silently.
 * register and unregister swap between NoOp and the DefaultTracingIntegration singleton with a
 * compare-and-set, and a swap succeeds only from the expected current value. Each forwarding
 * method reads the volatile field once, so a concurrent swap affects only later calls.
 */
package zalvovio.com.alibaba.cpc.tracing;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import zalvovio.com.alibaba.cpc.Configuration;
import zalvovio.com.alibaba.cpc.asyncprofiler.tracing.TracingContext;
import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;

public class TracingProfiling {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final TracingProfiling TP = new TracingProfiling();

    /**
     * The updater looks up the field by the name "ti", so renaming that field makes class
     * initialisation fail.
     */
    private static final AtomicReferenceFieldUpdater<TracingProfiling, TracingIntegration> UPDATER = AtomicReferenceFieldUpdater.newUpdater(TracingProfiling.class, TracingIntegration.class, "ti");

    private TracingProfiling() {
    }

    /**
     * The updater requires this field to be volatile and of reference type.
     */
    private volatile TracingIntegration ti = TracingIntegration.NoOp.INSTANCE;

    /**
     * Succeeds only while NoOp is current. A second register logs a failure and keeps the existing
     * integration, although the call to DefaultTracingIntegration.instance still replaces that
     * singleton's config.
     */
    public void register(Configuration config) {
        register(TracingIntegration.NoOp.INSTANCE, DefaultTracingIntegration.instance(config));
    }

    public void unregister(Configuration config) {
        // instance returns the same object every time, so the reference compare matches the
        // registered integration. If nothing was registered, the swap fails and is only logged.
        register(DefaultTracingIntegration.instance(config), TracingIntegration.NoOp.INSTANCE);
    }

    private void register(TracingIntegration tiOld, TracingIntegration tiNew) {
        // Compares by reference, not equals. A failure is only logged at info level, so the caller
        // gets no return value or exception.
        if (!UPDATER.compareAndSet(this, tiOld, tiNew)) {
            // ti is read again here, so under a race the logged class can differ from the one that
            // made the swap fail.
            LOGGER.info("failed to register tracing integration {} - " + "{} already registered", tiNew.getClass(), ti.getClass());
        } else {
            LOGGER.info("registered tracing integration implementation: {}", tiNew);
        }
    }

    public static TracingProfiling instance() {
        return TP;
    }

    public void onSpanStarted(String traceId, long spanId, long localRootSpanId) {
        ti.onSpanStarted(traceId, spanId, localRootSpanId);
    }

    public void onSpanFinished() {
        ti.onSpanFinished();
    }

    public void setTracingContext(TracingContext context) {
        ti.setTracingContext(context);
    }

    public void setTracingContext(String traceId, long spanId, long localRootSpanId) {
        ti.setTracingContext(traceId, spanId, localRootSpanId);
    }

    public void clearTracingContext() {
        ti.clearTracingContext();
    }

    public int getWallClockSamples(String traceId, long spanId, long localRootSpanId) {
        return ti.getWallClockSamples(traceId, spanId, localRootSpanId);
    }

    public void addCurrentThread(){
        ti.addThread();
    }

    public void removeCurrentThread(){
        ti.removeThread();
    }

    public boolean checkCurrentThread() {
        return ti.checkThread();
    }

    public void socketConnectStart() {
        ti.socketConnectStart();
    }

    public void socketConnectEnd() {
        ti.socketConnectEnd();
    }
}
