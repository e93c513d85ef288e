// Stand-in for Paper's server, plugin manager and scheduler in one: loads plugins/*.jar, ticks and runs console commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final List<Consumer<Object>> handlers = new ArrayList<>();
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private final World world = new World("world");
    private final long[] tickTimes = new long[100];
    private long tick, started;
    private boolean running = true;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        new Server().run();
    }

    private void run() throws Exception {
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            Map<String, Object> yml = new Yaml().load(loader.findResource("plugin.yml").openStream());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
            plugin.init(this, new Plugin.Meta(yml));
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            plugin.setEnabled(true);
        }
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(console::add);
            console.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done");
        for (long next = started = System.nanoTime(); running; tick++) {
            long start = System.nanoTime();
            for (String line; running && (line = console.poll()) != null; ) command(line.trim().split("\\s+"));
            for (Runnable task : List.copyOf(tasks)) task.run();
            tickTimes[(int) (tick % 100)] = System.nanoTime() - start;
            long wait = (next += 50_000_000) - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000); else next = System.nanoTime();
        }
    }

    private void command(String[] a) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled() && plugin.getPluginMeta().yml().get("commands") instanceof Map<?, ?> commands && commands.containsKey(a[0])) {
                plugin.onCommand(System.out::println, new Command(), a[0], Arrays.copyOfRange(a, 1, a.length));
                return;
            }
        }
        if (String.join(" ", a).matches("forceload (add|remove) -?\\d{1,9} -?\\d{1,9}")) {
            String chunk = Integer.parseInt(a[2]) + "," + Integer.parseInt(a[3]);
            if (a[1].equals("remove")) world.loaded.remove(chunk);
            else if (world.loaded.add(chunk)) {
                ChunkLoadEvent event = new ChunkLoadEvent(world.generated.add(chunk));
                handlers.forEach(handler -> handler.accept(event));
            }
            System.out.println("Chunk " + chunk + (a[1].equals("add") ? " loaded" : " unloaded"));
        } else if (a[0].equals("summon") && a.length == 2) {
            world.entities.add(a[1]);
            System.out.println("Summoned new " + a[1]);
        } else if (a[0].equals("stop")) {
            for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
            running = false;
        } else System.out.println("Unknown command");
    }

    public Server getPluginManager() { return this; }
    public Server getScheduler() { return this; }
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) handlers.add(event -> {
                if (!plugin.isEnabled() || !m.getParameterTypes()[0].isInstance(event)) return;
                try { m.invoke(listener, event); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            });
        }
    }
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        Logger.getLogger(plugin.getName()).info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        ((JavaPlugin) plugin).setEnabled(false);
    }
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { // ends when the plugin is disabled
        long first = tick + delay;
        tasks.add(() -> { if (plugin.isEnabled() && tick >= first && (tick - first) % period == 0) task.run(); });
    }

    public String getVersion() { return "Paper stand-in"; }
    /**
     * Read from the max-players system property with a default of 20, not from server.properties
     * as in Paper.
     */
    public int getMaxPlayers() { return Integer.getInteger("max-players", 20); }
    /**
     * Always empty in this stub, unlike Paper, which lists the connected players.
     */
    public List<Object> getOnlinePlayers() { return List.of(); }
    public List<World> getWorlds() { return List.of(world); }
    /**
     * Paper returns three averages, over 1, 5 and 15 minutes; this stub returns a single value,
     * ticks per second since the first tick, so a late tick lowers it for the rest of the run.
     */
    public double[] getTPS() { return new double[]{tick * 1e9 / (System.nanoTime() - started)}; } // since the first tick
    public double getAverageTickTime() { return Arrays.stream(getTickTimes()).average().orElse(0) / 1e6; }
    /**
     * Paper gives the 100-entry sample array; this stub trims it to the ticks run so far, so it is
     * empty before the first tick and getAverageTickTime then gives 0.
     */
    public long[] getTickTimes() { return Arrays.copyOf(tickTimes, (int) Math.min(tick, 100)); }
}
