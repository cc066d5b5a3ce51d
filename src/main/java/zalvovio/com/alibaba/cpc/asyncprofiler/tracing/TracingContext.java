/*
 * Immutable holder of a trace id, span id and local root span id. The no-argument constructor
 * leaves the trace id null and both spans zero, so such a context is never valid.
 */
package zalvovio.com.alibaba.cpc.asyncprofiler.tracing;

/**
 * Represents a tracing context: trace id, span id and local root span id.
 */
public class TracingContext {

    private final String traceId;
    private final long spanId;
    private final long localRootSpanId;

    public TracingContext(String traceId, long spanId, long localRootSpanId) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.localRootSpanId = localRootSpanId;
    }

    public TracingContext() {
        this.traceId = null;
        this.spanId = 0;
        this.localRootSpanId = 0;
    }

    public boolean isValid() {
        // Only the trace id and span id are checked: ("t", 7, 0) is valid, but ("t", 0, 7) is not.
        return traceId != null && spanId > 0;
    }

    public String getTraceId() {
        return traceId;
    }

    public long getSpanId() {
        return spanId;
    }

    public long getLocalRootSpanId() {
        return localRootSpanId;
    }
}
