// Part of the stand-in for the Paper server: fired when a dead player respawns; handlers may move the respawn point.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent {
    private final Player player;
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        this.player = player;
        this.respawnLocation = respawnLocation;
    }

    public Player getPlayer() { return player; }
    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Null is accepted here; Bukkit rejects it.
     */
    public void setRespawnLocation(Location location) { respawnLocation = location; }
}
