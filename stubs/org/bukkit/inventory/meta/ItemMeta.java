// Part of the stand-in for the Paper server: an item's name, lore and data container.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private final PersistentDataContainer container = new PersistentDataContainer();
    private Component displayName = Component.empty();
    private List<? extends Component> lore = List.of();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<? extends Component> lore() { return lore; }
    public void lore(List<? extends Component> lore) { this.lore = lore; }
    public PersistentDataContainer getPersistentDataContainer() { return container; }
}
