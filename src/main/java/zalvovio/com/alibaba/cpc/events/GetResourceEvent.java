package zalvovio.com.alibaba.cpc.events;

import java.util.ArrayDeque;
import java.util.Deque;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;

/**
 * A call of URLClassLoader.getResource. The rewritten class calls before() on entry and
 * after() on exit, so the event spans the call on the calling thread; nested calls get their own
 * events.
 */
@Label("Get Resource")
@Category("CPC")
public class GetResourceEvent extends Event {

    private static final ThreadLocal<Deque<GetResourceEvent>> EVENTS = ThreadLocal.withInitial(ArrayDeque::new);

    public static void before() {
        GetResourceEvent event = new GetResourceEvent();
        event.begin();
        EVENTS.get().push(event);
    }

    public static void after() {
        GetResourceEvent event = EVENTS.get().poll();
        if (event != null) {
            event.commit();
        }
    }
}
