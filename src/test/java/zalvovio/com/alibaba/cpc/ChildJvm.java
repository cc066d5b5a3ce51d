package zalvovio.com.alibaba.cpc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs commands the way the README does, on child processes, and reads what they leave behind.
 */
class ChildJvm {

    static final String AGENT_JAR = System.getProperty("agent.jar", "target/cpc-agent.jar");

    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * Starts a command with its output in out.log of the directory, and the environment given.
     */
    static Process start(Path dir, Map<String, String> env, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile());
        builder.environment().putAll(env);
        return builder.start();
    }

    /**
     * Runs a command to its end and returns its output; fails on a non-zero exit when asked to.
     */
    static String run(boolean mustSucceed, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = read(process.getInputStream());
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "timed out: " + Arrays.toString(command));
        if (mustSucceed) {
            assertEquals(0, process.exitValue(), output);
        }
        return output;
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void waitFor(Process process, Path dir) throws Exception {
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "child did not end");
        assertEquals(0, process.exitValue(), new String(Files.readAllBytes(dir.resolve("out.log")), StandardCharsets.UTF_8));
    }

    static List<Path> profiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith("profile-")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Waits until the directory holds at least the number of profiles given.
     */
    static List<Path> awaitProfiles(Path dir, int count) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (profiles(dir).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        return profiles(dir);
    }

    /**
     * The names of the event types in a JFR file, gzipped or not.
     */
    static Set<String> eventNames(Path file) throws IOException {
        Path jfr = file;
        if (file.toString().endsWith(".gz")) {
            jfr = Files.createTempFile(file.getParent(), "unzipped", ".jfr");
            try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
                Files.write(jfr, in.readAllBytes());
            }
        }
        Set<String> names = new HashSet<>();
        for (RecordedEvent event : RecordingFile.readAllEvents(jfr)) {
            names.add(event.getEventType().getName());
        }
        return names;
    }

    /**
     * Keeps this thread computing and allocating for the milliseconds given.
     */
    static long busy(long millis) {
        long end = System.currentTimeMillis() + millis;
        long sum = 0;
        while (System.currentTimeMillis() < end) {
            sum += String.valueOf(sum).hashCode() + new byte[4096].length;
        }
        return sum;
    }

    static List<String> javaAgent(String args, String... rest) {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-javaagent:" + AGENT_JAR + (args == null ? "" : "=" + args)));
        command.addAll(Arrays.asList(rest));
        return command;
    }

    static String path(Path p) {
        return p.toAbsolutePath().toString().replace(File.separatorChar, '/');
    }
}
