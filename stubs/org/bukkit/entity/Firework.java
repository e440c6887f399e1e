// Part of the stand-in for the Paper server: a spawned firework; setting its meta shows it.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework {
    private final Location location;
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location location) {
        this.location = location;
    }

    public FireworkMeta getFireworkMeta() { return meta; }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta;
        // Prints for test output; Bukkit's Firework only applies the meta.
        Bukkit.getServer().print("[" + location.getWorld().getName() + "] firework at " + location + ": " + meta);
    }
}
