package zalvovio.com.alibaba.cpc;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A single shared loader that jars are added to through addResourceJarFile. Classes from the
 * application class path are not visible through it.
 */
public class ResourceLoader extends URLClassLoader {
    public static final ResourceLoader INSTANCE = new ResourceLoader();

    private ResourceLoader() {
        // null parent: only the bootstrap loader is delegated to
        super(new URL[0], null);
    }

    public static void addResourceJarFile(URL url) {
        INSTANCE.addURL(url);
    }
}
