/*
 * Runs one long-lived JDK Flight Recorder recording as the continuous profiler backend. A lazily
 * built singleton checks once whether JFR can really start, and stores the result in the inherited
 * available and initError fields. doStart loads and processes the event settings, starts the
 * recording, and reports which strategies resolved to JFR. doCollect dumps a snapshot of data
 * since a given instant, and doStop ends the recording and hands it over. Before each dump, a
 * CpcRuntimeEvent with the processor count is committed, and both collect and stop read the
 * recording that doStart created.
 */
package zalvovio.com.alibaba.cpc.jfr;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;
import jdk.jfr.internal.JVM;

import zalvovio.com.alibaba.cpc.Configuration;
import zalvovio.com.alibaba.cpc.Context;
import zalvovio.com.alibaba.cpc.ContinuousProfileRecorder;
import zalvovio.com.alibaba.cpc.Profile;
import zalvovio.com.alibaba.cpc.StartResult;
import zalvovio.com.alibaba.cpc.events.CpcRuntimeEvent;
import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;

public class JFRContinuousProfileRecorder extends ContinuousProfileRecorder {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String RECORDING_NAME = "JFR-Recording-of-Continuous-Profiler";
    private Recording recording;

    private JFRContinuousProfileRecorder() {
        init();
    }

    /**
     * Holder delays construction, and so the JFR probe, until the first call, and class
     * initialization runs it once even with concurrent callers.
     */
    public static JFRContinuousProfileRecorder instance() {
        return Holder.RECORDER;
    }

    static boolean available() {
        return instance().available;
    }

    private void init() {
        final String javaVersion = System.getProperty("java.version");

        try {
            Class.forName("jdk.jfr.FlightRecorder");
            LOGGER.debug("jdk.jfr.FlightRecorder is found");

            if (FlightRecorder.isAvailable()) {
                // probe with a throwaway recording to make sure JFR can actually start
                Recording tmpRecording = new Recording();
                tmpRecording.setToDisk(false);
                try {
                    tmpRecording.start();
                    tmpRecording.stop();
                    available = true;
                } catch (Throwable t) {
                    // the probe failed: available stays false
                } finally {
                    tmpRecording.close();
                }
            }

            // Reached when JFR reports itself unavailable or the probe threw; both give the same
            // message as a missing class.
            if (!available) {
                initError = String.format("FlightRecorder is not available in the current JDK %s", javaVersion);
            }
        } catch (ClassNotFoundException ignored) {
            initError = String.format("FlightRecorder is not available in the current JDK %s", javaVersion);
        } catch (Throwable t) {
            initError = String.format("Failed to init JFR: %s", t.getMessage());
        }

        if (!available) {
            LOGGER.warn(initError);
        }
    }

    @Override
    protected StartResult doStart() {
        try {
            // The custom settings file is read first, then EventSettingProcessor.process gets the
            // map with config; the debug dump below shows the map that is finally applied.
            Map<String, String> settings = EventSettingLoader.loadFromFile(config.getJfr().getCustomSettingsPath());
            EventSettingProcessor.process(settings, config);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Final JFR configs:");
                for (Map.Entry<String, String> entry : settings.entrySet()) {
                    LOGGER.debug("{} = {}", entry.getKey(), entry.getValue());
                }
            }

            // The internal JVM call runs only for a depth other than JFR's default of 64; if it
            // fails, the error is logged and the recording still starts.
            if (config.getJfr().getStackDepth() != 64) {
                try {
                    JVM.getJVM().setStackDepth(config.getJfr().getStackDepth());
                } catch (Throwable ex) {
                    LOGGER.warn(ex.getMessage(), ex);
                }
            }

            recording = new Recording();
            recording.setName(RECORDING_NAME);
            recording.setSettings(settings);
            // Size is configured in megabytes, so 100 becomes 104857600 bytes, and age in minutes;
            // JFR discards the oldest data once either limit is passed.
            recording.setMaxSize(config.getJfr().getMaxSize() * 1024L * 1024L);
            recording.setMaxAge(Duration.ofMinutes(config.getJfr().getMaxAge()));

            recording.start();

            // Commits a runtime event right after start, so the recording holds the processor
            // count from its beginning.
            collectRuntimeInfo();

            // A strategy is marked started only if it resolved to JFR; any exception above instead
            // yields a StartResult carrying the message.
            StartResult result = new StartResult();

            if (config.getExecution().getResolvedStrategy() == Configuration.Strategy.JFR) {
                result.markCpuSuccess();
            }
            if (config.getAllocation().getResolvedStrategy() == Configuration.Strategy.JFR) {
                result.markAllocSuccess();
            }
            if (config.getOtherEvents().getResolvedStrategy() == Configuration.Strategy.JFR) {
                result.markOtherSuccess();
            }

            return result;
        } catch (Exception e) {
            LOGGER.error("Failed to start JFR recording: " + e.getMessage(), e);
            return new StartResult(e.getMessage());
        }
    }

    @Override
    public Profile doCollect(Instant start) {
        // During shutdown, a recording that has already stopped is still snapshotted instead of
        // failing.
        if (recording.getState() != RecordingState.RUNNING && !Context.inShutdown()) {
            throw new IllegalStateException("JFR recording is not running");
        }

        collectRuntimeInfo();

        // The snapshot is a new recording separate from the running one; JFRProfile copies its
        // data from start to the snapshot's stop time and then closes it.
        Recording recording = FlightRecorder.getFlightRecorder().takeSnapshot();
        recording.setName(RECORDING_NAME);
        return new JFRProfile(start, recording.getStopTime(), recording);
    }

    @Override
    protected Profile doStop() {
        if (recording.getState() != RecordingState.RUNNING) {
            // A stop during shutdown after the recording has already ended returns null instead of
            // throwing.
            if (recording.getState() == RecordingState.STOPPED && Context.inShutdown()) {
                return null;
            }

            throw new IllegalStateException("JFR recording is not running");
        }

        collectRuntimeInfo();

        recording.stop();

        Profile data = new JFRProfile(recording.getStartTime(), recording.getStopTime(), recording);

        // JFRProfile has closed the recording, so the field is dropped and doStart must create a
        // new one before another collect or stop.
        recording = null;

        return data;
    }

    @Override
    protected String name() {
        return "JFR Continuous Recorder";
    }

    public Recording recording() {
        return recording;
    }

    private static class Holder {
        public static final JFRContinuousProfileRecorder RECORDER = new JFRContinuousProfileRecorder();
    }

    private static void collectRuntimeInfo() {
        CpcRuntimeEvent event = new CpcRuntimeEvent(Runtime.getRuntime().availableProcessors());
        // JFR will help to fill in the specific time information
        event.begin();
        event.commit();
    }
}
