// Part of the stand-in for the Paper server: an online player; what it would show is printed and its messages kept.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.StandInServer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.conversations.Conversable;
import org.bukkit.conversations.Conversation;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;

public class Player extends OfflinePlayer implements CommandSender, Conversable, HumanEntity {
    private final boolean op;
    private final List<String> messages = new ArrayList<>();
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private Location location;
    private Location lookingAt;
    private InventoryView openView;
    private Conversation conversation;
    private boolean online = true;
    private boolean dead;

    public Player(String name, boolean op, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        this.op = op;
        this.location = location;
    }

    /** Every chat message this player received, colour codes removed. */
    public List<String> messages() { return messages; }

    private void show(String line) {
        Bukkit.getServer().print("[" + getName() + "] " + line);
    }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        show(plain);
    }

    public void sendMessage(Component message) {
        sendMessage(StandInServer.plain(message));
    }

    @Override
    public void sendRawMessage(String message) {
        sendMessage(message);
    }

    public void showTitle(Title title) {
        show("title: " + StandInServer.plain(title.title()) + " | " + StandInServer.plain(title.subtitle()));
    }

    /**
     * Only the sound's name is printed; Paper plays the sound at that spot, volume and pitch.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        show("sound: " + sound);
    }

    // ==================== PERMISSIONS AND COMMANDS ====================

    /** An attachment's value if one is set, else the plugin.yml default; an undeclared node: op only. */
    public boolean hasPermission(String node) {
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).getPermissions().get(node);
            if (value != null) return value;
        }
        return switch (Bukkit.getServer().permissionDefault(node)) {
            case "true" -> true;
            case "false" -> false;
            default -> op;
        };
    }

    /**
     * The plugin is ignored; Bukkit throws if it is null or disabled.
     */
    public PermissionAttachment addAttachment(JavaPlugin plugin, String node, boolean value) {
        PermissionAttachment attachment = new PermissionAttachment(node, value);
        attachments.add(attachment);
        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        attachments.remove(attachment);
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    /** Chat answers an open conversation; otherwise everyone reads it. */
    public void chat(String text) {
        // No chat event fires and text with a leading slash is broadcast, unlike Bukkit, which
        // fires the event or runs the command.
        if (conversation != null) conversation.acceptInput(text);
        else Bukkit.broadcastMessage("<" + getName() + "> " + text);
    }

    /**
     * Replaces any open conversation and returns true; Bukkit queues the new one behind an active
     * conversation and returns false.
     */
    public boolean beginConversation(Conversation conversation) {
        this.conversation = conversation;
        conversation.begin();
        return true;
    }

    @Override
    public void abandonConversation(Conversation conversation) {
        if (this.conversation == conversation) this.conversation = null;
    }

    // ==================== INVENTORIES ====================

    public InventoryView openInventory(Inventory inventory) {
        // No open event fires here, unlike Paper, where a cancelled InventoryOpenEvent makes this
        // return null.
        openView = new InventoryView(inventory);
        show("opens " + StandInServer.plain(openView.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() == Material.GRAY_STAINED_GLASS_PANE) continue;
            StringBuilder line = new StringBuilder("  " + slot + " " + item.getType() + " "
                    + StandInServer.plain(item.getItemMeta().displayName()));
            item.getItemMeta().lore().forEach(lore -> line.append(" | ").append(StandInServer.plain(lore)));
            Bukkit.getServer().print(line.toString());
        }
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        openView = null;
        show("closes the inventory");
    }

    /** Clicks a slot of the open inventory. */
    public void click(int slot) {
        if (openView == null) {
            show("has no inventory open");
            return;
        }
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(openView, slot, this));
    }

    // ==================== POSITION, DEATH, QUIT ====================

    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }

    /**
     * Always returns true with no teleport event, where Paper returns false if PlayerTeleportEvent
     * is cancelled.
     */
    public boolean teleport(Location to) {
        location = to;
        show("teleported to " + to);
        return true;
    }

    public void lookAt(Location target) { lookingAt = target; }

    /** The block looked at (set with lookAt), else the block the player stands in. */
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        // Both arguments are ignored; Bukkit traces the line of sight up to maxDistance.
        return (lookingAt != null ? lookingAt : location).getBlock();
    }

    @Override
    public boolean isOnline() { return online; }
    public boolean isDead() { return dead; }

    public void die() {
        dead = true;
        show("died");
        Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(this));
    }

    public void respawn() {
        if (!dead) return;
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, getWorld().getSpawnLocation());
        Bukkit.getPluginManager().callEvent(event);
        dead = false;
        teleport(event.getRespawnLocation());
    }

    public void quit() {
        online = false;
        show("left the game");
    }
}
