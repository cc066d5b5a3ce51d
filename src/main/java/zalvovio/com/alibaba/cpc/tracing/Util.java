package zalvovio.com.alibaba.cpc.tracing;

import zalvovio.com.alibaba.cpc.Configuration;
import zalvovio.com.alibaba.cpc.jfr.JFRContinuousProfileRecorder;

public class Util {
    /**
     * @return true: need commit flight recorder event
     *          false: no need commit
     */
    public static boolean checkJFR(Configuration config) {
        if (config == null) {
            throw new RuntimeException("should not reach here");
        }
        // check jfr related config enabled
        if (!config.isJFRNeedsToBeStarted()) {
            return false;
        }
        // check jfr enabled
        JFRContinuousProfileRecorder recorder = JFRContinuousProfileRecorder.instance();
        return recorder.isAvailable() && recorder.isStarted();
    }
}
