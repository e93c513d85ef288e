/*
 * Collects server health metrics and JFR execution and allocation samples, then uploads them as
 * JSON over HTTPS. On a timer, the main server thread runs capture, which builds a snapshot of
 * game-side data and places it in an atomic reference. A single daemon worker thread takes that
 * snapshot in send, adds JVM metrics and the accumulated profile through metrics, buffers the
 * result and posts it. Before recording starts, the worker maps each plugin jar's classes to their
 * plugin so the JFR callbacks can attribute samples. Registration is attempted on the worker until
 * it succeeds, and the returned identity is saved to identity.json for later runs.
 */
package xyz.pelravo.profiler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordingStream;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class FuniProfiler extends JavaPlugin implements Listener {
    private final Gson gson = new Gson();
    /**
     * capture sets this and send takes it with getAndSet(null), so an unsent snapshot is replaced
     * by a newer one and each snapshot is queued at most once.
     */
    private final AtomicReference<Map<String, Object>> snapshot = new AtomicReference<>();
    private final AtomicLong chunksLoaded = new AtomicLong(), chunksGenerated = new AtomicLong();
    /**
     * owners keeps the first plugin found for each class name, and ambiguous holds class names
     * found in more than one plugin's jar; sample never attributes ambiguous classes.
     */
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    private final Set<String> ambiguous = ConcurrentHashMap.newKeySet();
    /**
     * For each owner label, index 0 counts execution samples and index 1 sums allocation weights.
     * This map and hotspots are written by the JFR callback thread and drained by the worker, so
     * both are guarded by locking on profile.
     */
    private final Map<String, long[]> profile = new HashMap<>();
    private final Map<String, Long> hotspots = new HashMap<>();
    /**
     * Only send touches this queue, and it runs on the single worker thread, so the queue has no
     * lock.
     */
    private final ArrayDeque<Map<String, Object>> queue = new ArrayDeque<>();
    private ScheduledExecutorService worker;
    private RecordingStream recording;
    private volatile String profilingStatus = "disabled", dashboard;
    private String endpoint, registrationKey, serverName;
    private JsonObject identity;
    private int interval;
    /**
     * lastCpu of -1 and lastGcCount of 0 mean there is no baseline yet, so metrics reports zero
     * deltas.
     */
    private long lastCpu = -1, lastWall = System.nanoTime(), lastGcTime, lastGcCount;
    /**
     * postGcHeap stays -1 until the first After GC heap summary arrives. It is volatile because
     * the JFR thread writes it and the worker reads it.
     */
    private volatile long postGcHeap = -1, postGcAt;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        endpoint = getConfig().getString("endpoint", "https://profiler.example").replaceAll("/+$", "");
        if (!endpoint.startsWith("https://")) {
            getLogger().severe("Endpoint must use HTTPS");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        registrationKey = getConfig().getString("registration-key", "");
        serverName = getConfig().getString("server-name", "Paper server");
        // The interval is clamped to 5–60 seconds, so 2 becomes 5 and 120 becomes 60.
        interval = Math.max(5, Math.min(60, getConfig().getInt("interval-seconds", 10)));
        try {
            Path file = getDataFolder().toPath().resolve("identity.json");
            if (Files.exists(file)) {
                identity = gson.fromJson(Files.readString(file), JsonObject.class);
                // If the file has no "id" member, get returns null and the call throws; the catch
                // below then disables the plugin.
                dashboard = endpoint + "/" + identity.get("id").getAsString();
            }
        } catch (Exception ignored) {
            getLogger().severe("Cannot read identity.json; fix the file before enabling the plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getServer().getPluginManager().registerEvents(this, this);
        // Runs capture on the main thread after 1 tick and then every interval*20 ticks, so an
        // interval of 10 gives 200 ticks.
        getServer().getScheduler().runTaskTimer(this, this::capture, 1L, interval * 20L);
        worker = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "FuniProfiler-upload"); t.setDaemon(true); return t; });
        boolean enabled = getConfig().getBoolean("profiling", true);
        // Indexing runs before startRecording on the same thread, so owners is filled before any
        // sample is attributed.
        worker.execute(() -> { indexPlugins(); if (enabled) startRecording(); });
        // Because the executor has one thread, the first send runs after indexing finishes, and
        // runs never overlap.
        worker.scheduleAtFixedRate(this::send, interval, interval, TimeUnit.SECONDS);
    }

    /**
     * capture resets both counters with getAndSet, so each snapshot counts only the loads since
     * the previous capture.
     */
    @EventHandler public void onChunk(ChunkLoadEvent event) { chunksLoaded.incrementAndGet(); if (event.isNewChunk()) chunksGenerated.incrementAndGet(); }

    private void indexPlugins() {
        for (Plugin plugin : getServer().getPluginManager().getPlugins()) {
            try {
                // If the plugin's code source is not a readable jar, the catch below logs a
                // warning and its classes stay unmapped, so their samples fall to the server
                // labels.
                Path path = Path.of(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
                try (JarFile jar = new JarFile(path.toFile())) {
                    jar.stream().filter(e -> e.getName().endsWith(".class") && !e.getName().startsWith("META-INF/"))
                        .forEach(e -> {
                            // An entry such as "com/foo/Bar$Inner.class" becomes
                            // "com.foo.Bar$Inner".
                            String clazz = e.getName().replace('/', '.').replaceAll("\\.class$", "");
                            String previous = owners.putIfAbsent(clazz, plugin.getName());
                            // The first plugin keeps the mapping, but the class is flagged so it
                            // is never used as an owner.
                            if (previous != null && !previous.equals(plugin.getName())) ambiguous.add(clazz);
                        });
                }
            } catch (Exception ignored) { getLogger().warning("Class ownership unavailable for " + plugin.getName()); }
        }
    }

    private void startRecording() {
        // onDisable calls shutdownNow, which interrupts the worker; this check stops a recording
        // from starting after that.
        if (!isEnabled() || Thread.currentThread().isInterrupted()) return;
        try {
            recording = new RecordingStream();
            // Buffered events are capped at two minutes or 32 MiB.
            recording.setMaxAge(Duration.ofMinutes(2));
            recording.setMaxSize(32L * 1024 * 1024);
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(20));
            // Allocation events are throttled to 100 per second and carry stack traces so they can
            // be attributed like execution samples.
            recording.enable("jdk.ObjectAllocationSample").with("throttle", "100/s").withStackTrace();
            recording.enable("jdk.GCHeapSummary");
            recording.onEvent("jdk.ExecutionSample", event -> sample(event, false));
            recording.onEvent("jdk.ObjectAllocationSample", event -> sample(event, true));
            // Only After GC summaries are kept, which records heap in use right after a collection
            // and when it happened.
            recording.onEvent("jdk.GCHeapSummary", event -> { if (event.getString("when").equals("After GC")) { postGcHeap = event.getLong("heapUsed"); postGcAt = System.currentTimeMillis(); } });
            recording.onError(error -> profilingStatus = "error");
            // The status is set before startAsync; if startup throws, the catch sets it to
            // "unavailable". Catching Throwable also covers a JVM without JFR support.
            profilingStatus = "recording";
            recording.startAsync();
        } catch (Throwable e) { profilingStatus = "unavailable"; getLogger().warning("JFR unavailable: " + e.getClass().getSimpleName()); }
    }

    /**
     * Frames are walked from the top. The first frame gives the hotspot key, and the first frame
     * whose class has exactly one owning plugin sets the owner and ends the walk. Until then, the
     * first class name containing a keyword sets the category, which is used only when no plugin
     * owns any frame, for example "Server / JVM · Chunks".
     */
    private void sample(RecordedEvent event, boolean allocation) {
        RecordedStackTrace trace = event.getStackTrace(); if (trace == null) return;
        String owner = "Server / JVM", category = "Other", top = ""; // samples without a plugin owner are attributed to the server
        for (RecordedFrame frame : trace.getFrames()) {
            String name = frame.getMethod().getType().getName();
            if (top.isEmpty()) top = name + "." + frame.getMethod().getName();
            if (owners.containsKey(name) && !ambiguous.contains(name)) { owner = owners.get(name); break; }
            String lower = name.toLowerCase(Locale.ROOT);
            // Keywords are checked in order, so a class named PlayerChunkLoader is counted under
            // Chunks, not Players.
            if (category.equals("Other")) { if (lower.contains("chunk")) category = "Chunks"; else if (lower.contains("player")) category = "Players"; else if (lower.contains("entity") || lower.contains("pathfinder") || lower.contains("brain")) category = "Entities / AI"; else if (lower.contains("network") || lower.contains("netty")) category = "Network"; }
        }
        if (owner.equals("Server / JVM")) owner += " · " + category;
        // An execution sample adds 1 to index 0; an allocation sample adds its weight to index 1.
        // Only execution samples feed hotspots, and once it holds 2000 methods, only methods
        // already present keep counting until the map is cleared.
        synchronized (profile) { long[] values = profile.computeIfAbsent(owner, k -> new long[2]); values[allocation ? 1 : 0] += allocation ? event.getLong("weight") : 1; if (!allocation && (hotspots.size() < 2000 || hotspots.containsKey(top))) hotspots.merge(top, 1L, Long::sum); }
    }

    private void capture() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("at", System.currentTimeMillis()); m.put("name", serverName); m.put("version", getServer().getVersion());
        m.put("players", getServer().getOnlinePlayers().size()); m.put("maxPlayers", getServer().getMaxPlayers());
        m.put("tps", Math.min(20.0, getServer().getTPS()[0])); m.put("mspt", getServer().getAverageTickTime());
        // Tick times are divided by one million to give milliseconds. The 95th percentile index is
        // floor(n*0.95), capped at n-1, so 100 entries give index 95.
        long[] times = getServer().getTickTimes(); Arrays.sort(times); m.put("p95", times.length == 0 ? 0.0 : times[Math.min(times.length - 1, (int) (times.length * 0.95))] / 1_000_000.0);
        List<Map<String, Object>> worlds = new ArrayList<>(); for (World w : getServer().getWorlds()) worlds.add(Map.of("name", w.getName(), "chunks", w.getChunkCount(), "entities", w.getEntityCount(), "living", w.getLivingEntities().size(), "players", w.getPlayerCount()));
        m.put("worlds", worlds); m.put("chunksLoaded", chunksLoaded.getAndSet(0)); m.put("chunksGenerated", chunksGenerated.getAndSet(0));
        m.put("plugins", Arrays.stream(getServer().getPluginManager().getPlugins()).map(p -> Map.of("name", p.getName(), "version", p.getPluginMeta().getVersion(), "enabled", p.isEnabled())).toList());
        // Replaces any snapshot that the worker has not yet taken.
        snapshot.set(m);
    }

    /**
     * Runs on the worker. It copies the snapshot, adds JVM readings, then drains the shared
     * profile so each upload covers only samples since the previous one.
     */
    private Map<String, Object> metrics(Map<String, Object> source) {
        Map<String, Object> m = new LinkedHashMap<>(source);
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean(); MemoryUsage heap = memory.getHeapMemoryUsage();
        m.put("heapUsed", heap.getUsed()); m.put("heapCommitted", heap.getCommitted()); m.put("heapMax", heap.getMax()); m.put("nonHeap", memory.getNonHeapMemoryUsage().getUsed());
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean(); long cpu = os.getProcessCpuTime(), wall = System.nanoTime();
        // Process CPU nanoseconds are divided by wall nanoseconds since the last call, so 20e9
        // over 10e9 gives 2.0 cores. The first call reports 0.
        m.put("cpuCores", lastCpu < 0 ? 0.0 : Math.max(0.0, (cpu - lastCpu) / (double) (wall - lastWall))); lastCpu = cpu; lastWall = wall;
        // getCpuLoad can return a negative value when no reading is available, so it is clamped to
        // 0 before being scaled to a percentage.
        m.put("processors", os.getAvailableProcessors()); m.put("systemCpu", Math.max(0.0, os.getCpuLoad()) * 100.0); m.put("physicalMemory", os.getTotalMemorySize()); m.put("freePhysicalMemory", os.getFreeMemorySize());
        m.put("threads", ManagementFactory.getThreadMXBean().getThreadCount()); m.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        long gcTime = 0, gcCount = 0; for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) { gcTime += Math.max(0, gc.getCollectionTime()); gcCount += Math.max(0, gc.getCollectionCount()); }
        // Deltas are reported as 0 until a collection has been seen, so the first interval that
        // contains collections also reports 0.
        m.put("gcMs", lastGcCount == 0 ? 0 : gcTime - lastGcTime); m.put("gcCount", lastGcCount == 0 ? 0 : gcCount - lastGcCount); lastGcTime = gcTime; lastGcCount = gcCount;
        m.put("postGcHeap", postGcHeap); m.put("postGcAt", postGcAt); m.put("profiling", profilingStatus);
        // Under the lock, hotspots are sorted by count in descending order and the top 30 are
        // kept; both maps are then cleared.
        synchronized (profile) { m.put("profile", profile.entrySet().stream().map(e -> Map.of("name", e.getKey(), "samples", e.getValue()[0], "allocated", e.getValue()[1])).toList()); m.put("hotspots", hotspots.entrySet().stream().sorted(Map.Entry.<String,Long>comparingByValue().reversed()).limit(30).map(e -> Map.of("method", e.getKey(), "samples", e.getValue())).toList()); profile.clear(); hotspots.clear(); }
        return m;
    }

    private JsonObject post(String path, Object payload, String token) throws Exception {
        // The request timeout is 8 seconds, on top of the client's 5-second connect timeout.
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint + path)).timeout(Duration.ofSeconds(8)).header("Content-Type", "application/json").header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload))).build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status throws, which send catches, so the queued entry is kept.
        if (response.statusCode() / 100 != 2) throw new IOException("HTTP " + response.statusCode());
        return gson.fromJson(response.body(), JsonObject.class);
    }

    private void send() {
        try {
            // When the queue holds 180 entries, the oldest is dropped; at a 10-second interval
            // that is 30 minutes of backlog.
            Map<String, Object> s = snapshot.getAndSet(null); if (s != null) { if (queue.size() >= 180) queue.removeFirst(); queue.addLast(metrics(s)); }
            if (identity == null) {
                // Snapshots keep being queued while no key is set, so they can be sent after
                // registration.
                if (registrationKey.isBlank()) { getLogger().warning("Set registration-key in config.yml, then restart. Metrics retained in a bounded memory buffer."); return; }
                identity = post("/api/register", Map.of("name", serverName), registrationKey);
                Path dest = getDataFolder().toPath().resolve("identity.json");
                Path temp = dest.resolveSibling("identity.json.tmp");
                // The identity is written to a temporary file and then moved over the real one, so
                // identity.json is never left half-written.
                Files.writeString(temp, gson.toJson(identity));
                Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING);
                dashboard = endpoint + "/" + identity.get("id").getAsString();
                getLogger().info("Dashboard: " + dashboard);
            }
            // At most 6 entries are sent per run, oldest first. An entry is removed only after its
            // post succeeds, so a failure leaves it at the head for the next run.
            for (int i = 0; i < 6 && !queue.isEmpty(); i++) { post("/api/ingest/" + identity.get("id").getAsString(), queue.peekFirst(), identity.get("token").getAsString()); queue.removeFirst(); }
        } catch (Exception e) { getLogger().warning("Upload delayed (" + e.getMessage() + "); retrying next interval."); }
    }

    @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) { sender.sendMessage(dashboard == null ? "FuniProfiler: waiting for registration. Check config.yml and server log." : "FuniProfiler: " + dashboard); return true; }
    /**
     * shutdownNow interrupts the worker, and closing the stream stops JFR callbacks.
     */
    @Override public void onDisable() { if (worker != null) worker.shutdownNow(); if (recording != null) recording.close(); }
}
