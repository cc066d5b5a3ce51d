package zalvovio.com.alibaba.cpc.events;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;

/**
 * A socket connect made inside a traced span. The trace id is the pair that TraceUtil.getTraceId
 * gives: its leading part and its last 16 hex digits.
 */
@Label("Socket Connect")
@Category("CPC")
public class SocketConnectEvent extends Event {

    @Label("Trace Id (leading part)")
    private final long traceIdL;

    @Label("Trace Id (last 16 digits)")
    private final long traceIdH;

    @Label("Span Id")
    private final long spanId;

    @Label("Local Root Span Id")
    private final long localRootSpanId;

    public SocketConnectEvent(long[] traceId, long spanId, long localRootSpanId) {
        this.traceIdL = traceId[0];
        this.traceIdH = traceId[1];
        this.spanId = spanId;
        this.localRootSpanId = localRootSpanId;
    }
}
