// Stand-in for Bukkit's ChunkLoadEvent, fired by the stand-in server's forceload add.
package org.bukkit.event.world;

public record ChunkLoadEvent(boolean isNewChunk) { }
