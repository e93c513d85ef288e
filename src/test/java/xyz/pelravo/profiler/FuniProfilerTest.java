package xyz.pelravo.profiler;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.spi.ToolProvider;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.pelravo.backend.ProfilerBackend;

/** Runs the built jar in the Paper stand-in server against the backend stand-in. */
class FuniProfilerTest {
    /**
     * Ends with a slash so that file names can be appended; localhost.p12 here serves as both the
     * server's trust store and the backend's key store.
     */
    static final String STUBS = Path.of("stubs/target").toAbsolutePath() + "/";
    /**
     * Fresh for each test, but it is the server's working directory, so plugins/ with config.yml
     * and identity.json survives the restarts within one test.
     */
    @TempDir Path dir;
    Process server;
    /**
     * Each start replaces it; a StringBuffer because the reader thread appends to it while the
     * test thread reads it.
     */
    StringBuffer out;
    ProfilerBackend backend;

    /**
     * Packed into every Busy jar: each tick its run spins for about 10 ms (10_000_000 ns) of
     * square roots, so that ChunkBusy.run frames can show up in the uploaded profile.
     */
    public static class ChunkBusy extends JavaPlugin implements Runnable {
        @Override public void onEnable() { getServer().getScheduler().runTaskTimer(this, this, 1, 1); }
        public double sink;
        @Override public void run() { for (long end = System.nanoTime() + 10_000_000; System.nanoTime() < end; ) for (int i = 0; i < 9999; i++) sink += Math.sqrt(i); }
    }

    @AfterEach void end() { server.destroyForcibly(); }

    /** Starts the server with FuniProfiler, its config.yml if given, and plugins Busy0.. of ChunkBusy. */
    void start(String config, int busy) throws Exception {
        Files.createDirectories(dir.resolve("plugins/FuniProfiler"));
        Files.write(dir.resolve("plugins/FuniProfiler.jar"), Files.readAllBytes(Path.of("target/FuniProfiler-1.0.jar")));
        // With null, any config.yml left by an earlier start in this test is kept, and on a fresh
        // directory none exists.
        if (config != null) Files.writeString(dir.resolve("plugins/FuniProfiler/config.yml"), config);
        for (int i = 0; i < busy; i++) {
            // plugin.yml is rewritten at the directory root before each jar is built, and -C puts
            // it at the jar root; every Busy jar gets the same ChunkBusy class, which the two-jar
            // case in samplesGoToThePluginWhoseJarAloneHoldsTheClass relies on.
            Files.writeString(dir.resolve("plugin.yml"), "name: Busy" + i + "\nversion: 1\nmain: " + ChunkBusy.class.getName());
            ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", dir + "/plugins/Busy" + i + ".jar",
                "-C", dir.toString(), "plugin.yml", "-C", "target/test-classes", "xyz/pelravo/profiler/FuniProfilerTest$ChunkBusy.class");
        }
        // The trust store lets the plugin accept the backend's localhost certificate, and merging
        // stderr puts log lines into out as well.
        server = new ProcessBuilder("java", "-Djavax.net.ssl.trustStore=" + STUBS + "localhost.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
            "-jar", STUBS + "paper-stand-in-1.0.jar").directory(dir.toFile()).redirectErrorStream(true).start();
        // The thread captures these locals, so an older server's reader keeps writing to its own
        // buffer after a later start replaces out and server.
        StringBuffer lines = out = new StringBuffer();
        Process process = server;
        new Thread(() -> process.inputReader().lines().forEach(line -> lines.append(line).append('\n'))).start();
    }

    String config(String more) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from backend.server for the
        // endpoint.
        if (backend == null) backend = new ProfilerBackend(0, "key", Path.of(STUBS + "localhost.p12"));
        return "endpoint: https://localhost:" + backend.server.getAddress().getPort() + "/\nregistration-key: key\ninterval-seconds: 5\n" + more;
    }

    /**
     * Each line becomes one console command, and the server runs queued lines in order at the
     * start of a tick.
     */
    void type(String... lines) throws Exception {
        server.getOutputStream().write((String.join("\n", lines) + "\n").getBytes());
        server.getOutputStream().flush();
    }

    void await(BooleanSupplier done) throws Exception {
        // Polls every 100 ms for up to 60 s, then fails with the whole server output for
        // diagnosis.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) fail("Timed out; server output:\n" + out);
        }
    }

    void await(String output) throws Exception { await(() -> out.toString().contains(output)); }

    void awaitUploads(int count) throws Exception { await(() -> backend.uploads.size() >= count); }

    void stop() throws Exception {
        type("stop");
        await(() -> !server.isAlive()); // not while the JFR recording runs
        assertTrue(out.toString().contains("Disabling FuniProfiler"));
    }

    List<JsonObject> uploads() { return backend.uploads.stream().map(u -> JsonParser.parseString(u).getAsJsonObject()).toList(); }

    /**
     * Turns single quotes into double ones so expected JSON can be written without escapes; values
     * therefore must not contain an apostrophe.
     */
    static JsonObject json(String text) { return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject(); }

    /**
     * A missing profile or hotspots member shows as null in the string rather than failing.
     */
    String profiles() { return uploads().stream().map(u -> u.get("profile") + " " + u.get("hotspots")).toList().toString(); }

    /**
     * Every upload must have the key; a missing one makes getAsInt fail on null.
     */
    int sum(String key) { return uploads().stream().mapToInt(u -> u.get(key).getAsInt()).sum(); }

    @Test void enableWritesDefaultConfigStopDisablesAndHttpEndpointIsRefused() throws Exception {
        start(null, 0);
        await("Set registration-key in config.yml");
        Path config = dir.resolve("plugins/FuniProfiler/config.yml");
        assertTrue(Files.readString(config).contains("interval-seconds: 10"));
        stop();
        // The default endpoint is switched to plain HTTP to get the plugin to refuse it and
        // disable itself.
        start(Files.readString(config).replace("https://profiler.example", "http://localhost"), 0);
        type("funiprofiler", "summon zombie");
        await("Summoned new zombie");
        assertTrue(out.toString().matches("(?s).*Endpoint must use HTTPS.*Disabling FuniProfiler.*Unknown command.*"), out.toString());
    }

    @Test void registersAfterWrongKeyOnceAndKeepsTheIdentityAcrossRestarts() throws Exception {
        start(config(""), 0);
        // Changed after start so that the plugin's key no longer matches and registration returns
        // 401.
        backend.registrationKey = "other";
        type("funiprofiler");
        // The output always ends with a newline, so more than 7 parts means at least 7 delayed
        // messages.
        await(() -> out.toString().split("Upload delayed \\(HTTP 401\\); retrying next interval.").length > 7);
        assertTrue(out.toString().contains("FuniProfiler: waiting for registration.") && backend.tokens.isEmpty() && backend.uploads.isEmpty());
        backend.registrationKey = "key";
        await("Dashboard: ");
        Thread.sleep(1000);
        assertEquals(6, backend.uploads.size());
        String id = backend.tokens.keySet().iterator().next(), dashboard = "https://localhost:" + backend.server.getAddress().getPort() + "/" + id;
        assertEquals(json("{'id':'" + id + "','token':'" + backend.tokens.get(id) + "'}"), json(Files.readString(dir.resolve("plugins/FuniProfiler/identity.json"))));
        type("funiprofiler");
        await("FuniProfiler: " + dashboard);
        assertTrue(out.toString().contains("Dashboard: " + dashboard));
        awaitUploads(9);
        stop();
        start(null, 0);
        type("funiprofiler");
        await("FuniProfiler: " + dashboard);
        awaitUploads(10);
        assertEquals(1, backend.tokens.size());
        stop();
        // A lone brace makes identity.json unparsable.
        Files.writeString(dir.resolve("plugins/FuniProfiler/identity.json"), "{");
        start(null, 0);
        await("Cannot read identity.json; fix the file before enabling the plugin.");
        await("Disabling FuniProfiler");
    }

    @Test void uploadHoldsSnapshotJvmFiguresAndProfileAndCountsChunkLoadsPerSnapshot() throws Exception {
        start(config("server-name: Test server\ninterval-seconds: 1\n"), 0);
        // Chunk 0,0 and chunk 1,0 load new, and both are generated; 1,0 is then removed and loaded
        // again without being generated, and the second add of 0,0 is already loaded and fires
        // nothing. That gives 3 loads, 2 generated, and 2 chunks loaded at the end.
        type("forceload add 0 0", "forceload add 1 0", "forceload remove 1 0", "forceload add 1 0", "forceload add 0 0", "summon zombie");
        await(() -> sum("chunksLoaded") >= 3);
        // One more upload lets counts that arrived after the third load settle before the exact
        // sums are checked.
        awaitUploads(backend.uploads.size() + 1);
        assertEquals(3, sum("chunksLoaded"));
        assertEquals(2, sum("chunksGenerated"));
        JsonObject s = uploads().get(1);
        assertTrue(s.get("at").getAsLong() - uploads().get(0).get("at").getAsLong() >= 4500);
        assertEquals(json("{'name':'world','chunks':2,'entities':1,'living':1,'players':0}"), s.getAsJsonArray("worlds").get(0));
        assertEquals(json("{'name':'FuniProfiler','version':'1.0','enabled':true}"), s.getAsJsonArray("plugins").get(0));
        assertTrue(s.get("name").getAsString().equals("Test server") && s.get("tps").getAsDouble() <= 20 && s.get("p95").getAsDouble() > 0
            && s.get("heapUsed").getAsLong() > 0 && s.get("profiling").getAsString().equals("recording"), s.toString());
    }

    @Test void samplesGoToThePluginWhoseJarAloneHoldsTheClass() throws Exception {
        start(config(""), 1);
        await(() -> profiles().contains("\"name\":\"Busy0\""));
        assertTrue(profiles().contains("FuniProfilerTest$ChunkBusy.run"));
        stop();
        // Cleared so that profiles from the one-jar run cannot satisfy the next await.
        backend.uploads.clear();
        start(null, 2);
        // With the class in two jars, the samples are expected under the server bucket and under
        // no Busy plugin.
        await(() -> profiles().contains("\"name\":\"Server / JVM · Chunks\""));
        assertFalse(profiles().contains("\"name\":\"Busy"));
        stop();
        backend.uploads.clear();
        start(config("profiling: false\n"), 0);
        awaitUploads(1);
        assertEquals("disabled", uploads().get(0).get("profiling").getAsString());
    }
}
