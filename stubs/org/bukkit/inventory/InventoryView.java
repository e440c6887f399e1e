// Part of the stand-in for the Paper server: the inventory a player has open.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Component title() { return top.title; }
    public Inventory getTopInventory() { return top; }
}
