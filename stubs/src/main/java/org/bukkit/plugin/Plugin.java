// Stand-in for Bukkit's Plugin: what FuniProfiler reads of every loaded plugin.
package org.bukkit.plugin;

import java.util.Map;

public interface Plugin {
    String getName();
    Meta getPluginMeta();
    boolean isEnabled();

    /** Stand-in for Paper's PluginMeta: the plugin's plugin.yml. */
    record Meta(Map<String, Object> yml) {
        public String getVersion() { return String.valueOf(yml.get("version")); }
    }
}
