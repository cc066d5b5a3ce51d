package zalvovio.com.alibaba.cpc.events;

import java.util.ArrayDeque;
import java.util.Deque;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;

/**
 * A call of WebappClassLoaderBase.getResources. The rewritten class calls before() on entry and
 * after() on exit, so the event spans the call on the calling thread; nested calls get their own
 * events.
 */
@Label("Get Resources")
@Category("CPC")
public class GetResourcesEvent extends Event {

    private static final ThreadLocal<Deque<GetResourcesEvent>> EVENTS = ThreadLocal.withInitial(ArrayDeque::new);

    public static void before() {
        GetResourcesEvent event = new GetResourcesEvent();
        event.begin();
        EVENTS.get().push(event);
    }

    public static void after() {
        GetResourcesEvent event = EVENTS.get().poll();
        if (event != null) {
            event.commit();
        }
    }
}
