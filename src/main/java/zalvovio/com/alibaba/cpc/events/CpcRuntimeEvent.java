package zalvovio.com.alibaba.cpc.events;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.StackTrace;

/**
 * Runtime facts of the profiled JVM, committed by the JFR recorder at start and at every collect.
 */
@Label("CPC Runtime")
@Category("CPC")
@StackTrace(false)
public class CpcRuntimeEvent extends Event {

    @Label("Available Processors")
    private final int cpuCount;

    public CpcRuntimeEvent(int cpuCount) {
        this.cpuCount = cpuCount;
    }
}
