/*
 * Entry point for a Java agent loaded either at JVM launch through premain or by attaching to a
 * running JVM through agentmain; both go through the one synchronized process method. process
 * stops a running collector when attached with no arguments. Otherwise it parses the arguments,
 * may install a bytecode transformer, starts ContinuousProfileCollector and blocks on its result.
 * Failures are thrown in attach mode and only logged at launch. The transformer rewrites only the
 * classes listed in CLASS_ADAPTERS, using ASM, and the latest instance is kept in TRANSFORMER so a
 * later start can remove it.
 */
package zalvovio.com.alibaba.cpc;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import zalvovio.com.alibaba.cpc.asm.ClassAdapter;
import zalvovio.com.alibaba.cpc.asm.WebappClassLoaderBaseAdapter;
import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class Agent {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Holds the most recently installed transformer so the next process call can unregister it
     * first; it is left unchanged when traceGetResource is off.
     */
    private static JFRTransformer TRANSFORMER = null;

    /**
     * Keys are JVM internal class names (slash-separated), the form transform receives, each
     * mapped to the adapter type that rewrites that class; any class not listed passes through
     * unchanged.
     */
    private static final Map<String, Class<? extends ClassAdapter>> CLASS_ADAPTERS = new HashMap<String, Class<? extends ClassAdapter>>() {{
        put("zalvovio/org/apache/catalina/loader/WebappClassLoaderBase", WebappClassLoaderBaseAdapter.class);
    }};


    public static void premain(String agentArgs, Instrumentation inst) {
        // case 1: start by JVM argument
        process(agentArgs, false, inst);
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        // case 2: start by attach
        process(agentArgs, true, inst);
    }

    /**
     * Synchronized on the class, so two concurrent attaches cannot both see the collector as
     * stopped and start it twice.
     */
    private static synchronized void process(String args, boolean attach, Instrumentation inst) {

        if (ContinuousProfileCollector.started()) {
            // An attach with no arguments is a stop request for a running collector; any other
            // call while it runs is ignored with a log line.
            if (attach && (args == null || args.isEmpty())) {
                // try to shutdown
                ContinuousProfileCollector.stop();
            } else {
                LOGGER.info("Profile collector has already been started");
            }
            return;
        }

        // Nothing is running at this point, so an empty attach has nothing to stop and is
        // rejected; at launch, empty args fall through and are parsed from defaults.
        if (attach && (args == null || args.isEmpty())) {
            throw new RuntimeException("Empty arguments");
        }

        Arguments arguments = Arguments.parse(args, attach);
        if (!arguments.ok) {
            // log or throw exception
            logOrThrow(attach, String.format("Parse arguments (%s) failed, error: %s%n", args, arguments.error));
            return;
        }

        AgentConfiguration configuration = arguments.configuration;

        try {
            // Removing the previous transformer first keeps two transformers from rewriting the
            // same class after a restart.
            if (TRANSFORMER != null) {
                // remove old transformer
                inst.removeTransformer(TRANSFORMER);
            }

            if (configuration.getAgent().isTraceGetResource()) {
                JFRTransformer transformer = new JFRTransformer(arguments);
                inst.addTransformer(transformer);
                TRANSFORMER = transformer;
            }

            // check if start successfully
            Future<Boolean> future = ContinuousProfileCollector.start(configuration, arguments.selectHandler());
            // get() blocks this thread until the start completes; in attach mode the
            // RuntimeException thrown by logOrThrow here is caught below and rethrown wrapped.
            if (!future.get()) {
                logOrThrow(attach, "Failed to start profile collector");
                return;
            }

            LOGGER.debug("Profile collector started successfully");
        } catch (Throwable t) {
            logOrThrow(attach, t, "Exception occurred during agent startup: " + t.getMessage());
        }
    }


    private static void logOrThrow(boolean attach, String msg) {
        logOrThrow(attach, null, msg);
    }

    /**
     * In attach mode errors are thrown so they reach the caller of agentmain; at launch they are
     * only logged and premain returns normally, without the collector.
     */
    private static void logOrThrow(boolean attach, Throwable t, String msg) {
        if (attach) {
            if (t != null) {
                throw new RuntimeException(msg, t);
            }
            throw new RuntimeException(msg);
        } else {
            if (t != null) {
                LOGGER.error(msg, t);
            } else {
                LOGGER.error(msg);
            }
        }
    }


    /**
     * Registered only when traceGetResource is true; it sees every class load but rewrites only
     * the names in CLASS_ADAPTERS.
     */
    static class JFRTransformer implements ClassFileTransformer {

        Arguments arguments;

        public JFRTransformer(Arguments arguments) {
            this.arguments = arguments;
        }

        /**
         * Returns the adapter's (int api, ClassVisitor) constructor for a listed class, or null
         * when the class is not listed or that constructor cannot be found, in which case the
         * reflection error is logged.
         */
        private static Constructor<? extends ClassAdapter> getClassAdapter(String className) {
            if (CLASS_ADAPTERS.containsKey(className)) {
                Class<? extends ClassAdapter> clazz = CLASS_ADAPTERS.get(className);
                try {
                    return clazz.getDeclaredConstructor(int.class, ClassVisitor.class);
                } catch (Throwable t) {
                    LOGGER.error(t.getMessage(), t);
                }
            }
            return null;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {

            Constructor<? extends ClassAdapter> constructor = getClassAdapter(className);
            if (constructor == null) {
                // no need to rewrite
                return classfileBuffer;
            }

            LOGGER.debug(String.format("found class adapter for class %s", className));

            try {

                ClassReader cr = new ClassReader(classfileBuffer);
                // Passing the reader lets ASM copy unchanged parts directly; flag 0 asks for no
                // max-stack or frame recomputation, so adapters must keep those valid themselves.
                ClassWriter cw = new ClassWriter(cr, 0);

                // The adapter sits between reader and writer, receiving events at the ASM5 API
                // level and forwarding its rewritten output into cw.
                ClassAdapter classAdapter = constructor.newInstance(Opcodes.ASM5, cw);

                cr.accept(classAdapter, 0);

                byte[] bytes = cw.toByteArray();

                // Utils.dumpASM gets the dotted class name (a/b/C becomes a.b.C) along with the
                // rewritten bytes.
                Utils.dumpASM(arguments, className.replaceAll("/", "."), bytes);
                return bytes;
            } catch (Throwable t) {
                // Any failure returns the original bytes, so the class still loads, just
                // unmodified.
                LOGGER.error("Failed to transform {}", className, t);
                return classfileBuffer;
            }
        }

    }
}
