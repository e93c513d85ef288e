// Stand-in for Bukkit's JavaPlugin: what the stand-in server gives each plugin that it loads from plugins/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    public record Config(Map<String, Object> values) {
        public String getString(String key, String def) { return values.get(key) == null ? def : values.get(key).toString(); }
        public int getInt(String key, int def) { return values.get(key) instanceof Number n ? n.intValue() : def; }
        public boolean getBoolean(String key, boolean def) { return values.get(key) instanceof Boolean b ? b : def; }
    }

    private Server server;
    private Meta meta;
    private Config config;
    private volatile boolean enabled;

    public final void init(Server server, Meta meta) { this.server = server; this.meta = meta; }
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public Server getServer() { return server; }
    public Logger getLogger() { return Logger.getLogger(getName()); }
    public File getDataFolder() { return new File("plugins", getName()); }
    @Override public String getName() { return (String) meta.yml().get("name"); }
    @Override public Meta getPluginMeta() { return meta; }
    @Override public boolean isEnabled() { return enabled; }

    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            getDataFolder().mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    /**
     * Unlike Bukkit, which also takes defaults from the jar's own config.yml and yields an empty
     * config when the file is missing, this stub reads only the data folder's file and throws if
     * it cannot be read.
     */
    public Config getConfig() {
        if (config == null) try (FileReader in = new FileReader(new File(getDataFolder(), "config.yml"))) { config = new Config(new Yaml().load(in)); } catch (IOException e) { throw new IllegalStateException(e); }
        return config;
    }

    public void onEnable() { }
    public void onDisable() { }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
}
