package zalvovio.org.apache.catalina.loader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * Stands in for the relocated Tomcat class loader whose getResources the agent rewrites; its main
 * keeps calling getResources for the seconds given.
 */
public class WebappClassLoaderBase extends URLClassLoader {

    public WebappClassLoaderBase() {
        super(new URL[0], WebappClassLoaderBase.class.getClassLoader());
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return super.getResources(name);
    }

    public static void main(String[] args) throws Exception {
        WebappClassLoaderBase loader = new WebappClassLoaderBase();
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(args[0]);
        int found = 0;
        while (System.currentTimeMillis() < end) {
            found += loader.getResources("META-INF/MANIFEST.MF").hasMoreElements() ? 1 : 0;
            Thread.sleep(1);
        }
        System.out.println("found " + found);
    }
}
