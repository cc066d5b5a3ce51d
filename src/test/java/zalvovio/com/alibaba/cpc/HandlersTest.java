package zalvovio.com.alibaba.cpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the upload and OSS handlers, chosen from a configuration file as the agent chooses them,
 * against the stub server started as its README command starts it.
 */
class HandlersTest {
    @TempDir
    static Path tmp;
    static Process server;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/StubProfileServer.java", String.valueOf(port), tmp.resolve("store").toString())
                .redirectErrorStream(true).redirectOutput(tmp.resolve("server.log").toFile()).start();
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void uploadHandlerPostsEachProfileWhole() throws Exception {
        Arguments arguments = parse("upload_server = 'localhost:" + port + "'\napp_name = 'demo'");
        assertTrue(arguments.selectHandler() instanceof UploadHandler);
        assertArrives(arguments, tmp.resolve("store/demo"));
    }

    @Test
    void ossHandlerPutsEachProfileAsAnObject() throws Exception {
        Arguments arguments = parse("oss_endpoint = 'http://localhost:" + port + "'\n"
                + "oss_key = 'key'\noss_secret = 'secret'\noss_bucket = 'profiles'");
        assertTrue(arguments.selectHandler() instanceof OSSHandler);
        assertArrives(arguments, tmp.resolve("store/profiles"));
    }

    /**
     * A profile that fails to upload is released, and the uploader goes on with the next one.
     */
    @Test
    void failedProfileIsReleasedAndLaterOnesStillArrive() throws Exception {
        assertArrives(parse("upload_server = 'http://localhost:" + port + "'\napp_name = 'after-failure'"),
                tmp.resolve("store/after-failure"), new BytesProfile(null, 1));
        assertArrives(parse("oss_endpoint = 'localhost:" + port + "'\n"
                        + "oss_key = 'key'\noss_secret = 'secret'\noss_bucket = 'after-failure-oss'"),
                tmp.resolve("store/after-failure-oss"), new BytesProfile(null, 1));
    }

    /**
     * An upload server address that the HTTP client refuses fails each upload with a runtime
     * exception; the uploader still serves the queue and the stop still returns.
     */
    @Test
    void uploadThatThrowsLeavesTheUploaderServing() throws Exception {
        ProfileHandler handler = parse("upload_server = 'localhost:no-port'\napp_name = 'demo'").selectHandler();
        BytesProfile first = new BytesProfile(new byte[1], 1);
        BytesProfile second = new BytesProfile(new byte[1], 2);
        handler.fire(first);
        handler.fire(second);
        assertTimeoutPreemptively(Duration.ofSeconds(30), handler::collectorStopped);
        assertTrue(first.released);
        assertTrue(second.released);
    }

    private static Arguments parse(String agentSection) throws IOException {
        Path toml = Files.createTempFile(tmp, "agent", ".toml");
        Files.write(toml, ("[agent]\n" + agentSection + "\n").getBytes(StandardCharsets.UTF_8));
        Arguments arguments = Arguments.parse(Arguments.CONF_PATH_NAME + "=" + toml, false);
        assertTrue(arguments.ok, arguments.error);
        return arguments;
    }

    /**
     * Fires the given profiles and then a profile of known binary bytes, stops the handler, and
     * checks that every profile is released and the last one is stored byte for byte.
     */
    private static void assertArrives(Arguments arguments, Path dir, BytesProfile... before) throws IOException {
        byte[] bytes = new byte[300 * 1024];
        new Random(42).nextBytes(bytes);
        BytesProfile profile = new BytesProfile(bytes, 1700000000123L);
        ProfileHandler handler = arguments.selectHandler();
        for (BytesProfile p : before) {
            handler.fire(p);
        }
        handler.fire(profile);
        handler.collectorStopped();

        for (BytesProfile p : before) {
            assertTrue(p.released);
        }
        assertTrue(profile.released);
        String name = Utils.buildProfileName(arguments, Date.from(profile.getEnd()));
        assertArrayEquals(bytes, Files.readAllBytes(dir.resolve(name)));
    }

    /**
     * Null bytes make getInputStream fail, as for a profile whose file is gone.
     */
    private static class BytesProfile extends Profile {
        private final byte[] bytes;
        volatile boolean released;

        BytesProfile(byte[] bytes, long endMillis) {
            super(Instant.ofEpochMilli(endMillis - 5000), Instant.ofEpochMilli(endMillis));
            this.bytes = bytes;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (bytes == null) {
                throw new IOException("profile is gone");
            }
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public long getSize() {
            return bytes == null ? 0 : bytes.length;
        }

        @Override
        protected void doRelease() {
            released = true;
        }
    }
}
