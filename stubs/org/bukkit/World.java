// Part of the stand-in for the Paper server: a world as a map of blocks (unset blocks are AIR).
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Firework;

public class World {
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    /** Only fireworks are spawned by the plugin. */
    public <T> T spawn(Location location, Class<T> type) {
        return type.cast(new Firework(location));
    }

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(x + ":" + y + ":" + z, Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(x + ":" + y + ":" + z, type);
        Bukkit.getServer().print("[" + name + "] block " + x + " " + y + " " + z + " -> " + type);
    }
}
