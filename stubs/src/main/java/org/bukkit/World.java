// Stand-in for Paper's World: one world whose chunks and entities come from the console's forceload and summon.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class World {
    private final String name;
    final Set<String> loaded = new HashSet<>(), generated = new HashSet<>();
    final List<String> entities = new ArrayList<>(); // all living

    World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getChunkCount() { return loaded.size(); }
    public int getEntityCount() { return entities.size(); }
    public List<String> getLivingEntities() { return List.copyOf(entities); }
    public int getPlayerCount() { return 0; } // no game client joins a stand-in
}
