// Part of the stand-in for the Paper server: a player head's meta.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    /**
     * Returns void; Bukkit returns a boolean.
     */
    public void setOwningPlayer(OfflinePlayer owner) { this.owner = owner; }
}
