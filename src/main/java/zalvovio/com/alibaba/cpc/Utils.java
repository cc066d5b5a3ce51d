/*
 * Static helpers for the agent: writing transformed class bytes to disk when configured, and
 * naming uploaded profiles.
 */
package zalvovio.com.alibaba.cpc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.text.SimpleDateFormat;
import java.util.Date;

import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;

public class Utils {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    static void dumpASM(Arguments arguments, String className, byte[] bytes) {
        AgentConfiguration.Agent agent = arguments.configuration.getAgent();
        if (agent.isDumpAsmResult()) {
            // Class names with slashes map to subdirectories under the dump path. If those do not
            // exist the stream cannot open, and only an error is logged, without the exception.
            String file = agent.getAsmDumpPath() + "/" + className + ".class";
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            } catch (IOException ex) {
                LOGGER.error("Failed to dump transformed class file for {}", className);
            }
        }
    }

    static String buildProfileName(Arguments arguments, Date date) {
        // JFR output gets ".jfr" and GZIP adds ".gz". JFR with GZIP yields ".jfr.gz", GZIP alone
        // yields ".gz", and other formats without compression get no suffix.
        String suffix =
                arguments.configuration.getOutputFormat() == Configuration.Format.JFR ? ".jfr" : "";
        if (arguments.configuration.getCompressionMode() == CompressionMode.GZIP) {
            suffix += ".gz";
        }

        // The pattern runs from month to millisecond but has no year, and it uses the default time
        // zone.
        return "profile-" + new SimpleDateFormat("MM-dd-HH-mm-ss-SSS").format(date) + suffix;
    }
}
