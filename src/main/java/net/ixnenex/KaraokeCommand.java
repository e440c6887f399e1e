/*
 * Routes every Karaoke command, menu click and player lifecycle event into one shared event state
 * held by the plugin object: active flag, current singer, judge registry, score maps, queue, saved
 * stage blocks and scheduled tasks. Slash commands and GUI clicks both lead into the same private
 * actions (start, stop, assign singer, queue, stage drop, execution, vote), which change that
 * state, move players to configured locations and broadcast titles and sounds. Join, quit, death
 * and respawn listeners keep roles and the stage trap in step as players come and go. Two
 * repeating once-a-second timers, a pre-event countdown and a per-singer round timer, either start
 * the event or end the round when they reach zero.
 */
package net.ixnenex;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.ConversationFactory;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Central command and event handler for the Karaoke plugin.
 * Implements {@link CommandExecutor}, {@link TabCompleter}, and {@link Listener}
 * in a single class.
 */
public final class KaraokeCommand
        implements CommandExecutor, TabCompleter, Listener {

    /**
     * Shared state holder; every handler reads and writes event state through it, so the only
     * state this class keeps itself is the respawn flag.
     */
    private final KaraokePlugin plugin;
    /**
     * Created here for this instance, so the menus opened by commands and the isKaraokeGui check
     * used by the click listener come from the same manager.
     */
    private final InventoryManager inventoryManager;
    /**
     * Built once in the constructor and reused; each "set-countdown" menu click builds a fresh
     * conversation from it.
     */
    private final ConversationFactory countdownFactory;

    /** True while we expect the active singer to respawn from a stage drop. */
    private boolean pendingSingerRespawn = false;

    // =========================================================================
    // Construction
    // =========================================================================

    public KaraokeCommand(KaraokePlugin plugin) {
        this.plugin = plugin;
        this.inventoryManager = new InventoryManager(plugin);

        // Non-modal so the host still sees other chat, no local echo of typed input, a 60-second
        // inactivity timeout, and typing "cancel" ends it. The first prompt gets this instance so
        // it can call announceAndStartCountdown when a valid duration is typed.
        this.countdownFactory = new ConversationFactory(plugin)
                .withModality(false)
                .withLocalEcho(false)
                .withTimeout(60)
                .withEscapeSequence("cancel")
                .withFirstPrompt(new TimePrompt(plugin, this));   // static inner class below
    }

    // =========================================================================
    // CommandExecutor
    // =========================================================================

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        // Console and command blocks are turned away because every branch below needs a Player for
        // menus, locations and permission checks; returning true keeps Bukkit from printing the
        // usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can run Karaoke commands.");
            return true;
        }

        // Hotkey /vote opens the vote GUI directly
        if (command.getName().equalsIgnoreCase("vote")) {
            // The vote command is matched by its registered name before any argument is looked at,
            // so "/vote" followed by anything still just opens the vote menu.
            if (!player.hasPermission("karaoke.vote")) {
                player.sendMessage(plugin.colorize("no-permission"));
                return true;
            }
            inventoryManager.openVoteGUI(player);
            return true;
        }

        // No arguments → open the admin GUI
        if (args.length == 0) {
            // A bare command needs either host or judge permission; holding only the vote
            // permission is not enough to see the admin menu.
            if (player.hasPermission("karaoke.host")
                    || player.hasPermission("karaoke.judge")) {
                inventoryManager.openAdminGUI(player);
            } else {
                player.sendMessage(plugin.colorize("no-permission"));
            }
            return true;
        }

        // Locale.ROOT keeps lowercasing stable under locales such as Turkish, where "I" would
        // otherwise lower to a dotless i and miss every case label.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Each case calls requireAny before acting; when the check fails it throws PermissionGate,
        // which skips the action and lands in the catch below, giving one no-permission message
        // for every sub-command.
        try {
            switch (sub) {
                case "setup" -> {
                    requireAny(player, "karaoke.host");
                    inventoryManager.openSetupGUI(player);
                }
                case "reload" -> {
                    requireAny(player, "karaoke.host");
                    plugin.reloadPluginConfig();
                    player.sendMessage(cp("&aConfiguration reloaded."));
                }
                case "start" -> {
                    requireAny(player, "karaoke.host");
                    startEvent(player);
                }
                case "stop" -> {
                    requireAny(player, "karaoke.host");
                    stopEvent(player);
                }
                case "winner" -> {
                    requireAny(player, "karaoke.host");
                    declareWinner(player);
                }
                case "time" -> {
                    requireAny(player, "karaoke.host");
                    handleTimeCommand(player, args);
                }
                case "drop" -> {
                    // Drop and execute also accept the separate execute permission, so a trap
                    // operator does not need full host rights.
                    requireAny(player, "karaoke.host", "karaoke.execute");
                    triggerStageDrop(player);
                }
                case "execute" -> {
                    requireAny(player, "karaoke.host", "karaoke.execute");
                    triggerExecution(player);
                }
                case "queue" -> {
                    requireAny(player, "karaoke.host");
                    handleQueueCommand(player, args);
                }
                case "status" -> {
                    requireAny(player, "karaoke.host", "karaoke.judge");
                    handleStatusCommand(player);
                }
                case "leaderboard" -> {
                    requireAny(player, "karaoke.host", "karaoke.judge");
                    inventoryManager.openLeaderboardGUI(player);
                }
                case "singer" -> {
                    requireAny(player, "karaoke.host");
                    handleSingerSubcommand(player, args);
                }
                case "add", "remove" -> {
                    requireAny(player, "karaoke.host", "karaoke.judge");
                    // One handler serves both words; the boolean passed tells it whether to add or
                    // remove.
                    handleAddOrRemove(player, args, sub.equals("add"));
                }
                // Unknown words still fall through to return true, so the player sees this message
                // rather than the command's usage line.
                default -> player.sendMessage(cp("&cUnknown sub-command."));
            }
        } catch (PermissionGate ignored) {
            player.sendMessage(plugin.colorize("no-permission"));
        }
        // Always true, so Bukkit never prints the registered usage string; every error is reported
        // by the messages above instead.
        return true;
    }

    /**
     * Thrown internally to short-circuit when requireAny() fails.
     * Never propagates outside onCommand.
     */
    private static final class PermissionGate extends RuntimeException {
        /**
         * Present because RuntimeException is Serializable; the exception is never serialized
         * here, only thrown and caught within onCommand.
         */
        private static final long serialVersionUID = 1L;
    }

    /**
     * Passes as soon as any one listed permission is held, so the checks are an OR; called with no
     * permissions the loop does nothing and it always throws.
     */
    private void requireAny(Player player, String... permissions) {
        for (String p : permissions) {
            if (player.hasPermission(p)) return;
        }
        throw new PermissionGate();
    }

    // =========================================================================
    // TabCompleter
    // =========================================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd,
                                      String alias, String[] args) {
        // First argument: offer every sub-command whose name starts with what has been typed,
        // ignoring case; for example "s" yields setup, start, stop, status and singer.
        if (args.length == 1) {
            return filterStart(args[0],
                    "setup", "reload", "start", "stop", "winner",
                    "add", "remove", "time", "drop", "execute",
                    "queue", "status", "leaderboard", "singer");
        }
        if (args.length == 2) {
            // Second argument depends on the sub-command; only add/remove, queue and singer have
            // fixed second words, everything else gets no suggestions.
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "add", "remove" ->
                        filterStart(args[1], "singer", "judge");
                case "queue" ->
                        filterStart(args[1], "add", "remove", "next", "clear", "list");
                case "singer" ->
                        filterStart(args[1], "clear");
                default -> List.of();
            };
        }
        // Third argument is a player name only for "add|remove singer|judge" and "queue
        // add|remove"; any other combination falls through to the empty list at the end.
        if (args.length == 3) {
            boolean targeted =
                    (List.of("add", "remove").contains(args[0].toLowerCase())
                            && List.of("singer", "judge").contains(args[1].toLowerCase()))
                    || (args[0].equalsIgnoreCase("queue")
                            && List.of("add", "remove").contains(args[1].toLowerCase()));
            if (targeted) {
                // Online player names become the option array, so the same case-insensitive prefix
                // filter applies to names.
                return filterStart(args[2],
                        Bukkit.getOnlinePlayers().stream()
                                .map(Player::getName)
                                .toArray(String[]::new));
            }
        }
        // An empty list, rather than null, means no suggestions at all instead of Bukkit's default
        // completion of online player names.
        return List.of();
    }

    /**
     * Keeps options whose lowercased form starts with the lowercased prefix, in the order given;
     * an empty prefix matches every option, so pressing tab with nothing typed lists them all.
     */
    private List<String> filterStart(String prefix, String... options) {
        return Arrays.stream(options)
                .filter(o -> o.toLowerCase(Locale.ROOT)
                        .startsWith(prefix.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
    }

    // =========================================================================
    // InventoryClickEvent
    // =========================================================================

    @EventHandler(priority = EventPriority.NORMAL)
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-players and in inventories whose view title is not recognized as a karaoke
        // menu are left untouched and not cancelled.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!InventoryManager.isKaraokeGui(event.getView().title())) return;

        // Cancel every click inside a karaoke GUI
        event.setCancelled(true);

        // Only process clicks on the top inventory
        if (event.getClickedInventory() == null
                || !event.getClickedInventory().equals(event.getView().getTopInventory())) return;

        // Clicks on empty slots or air do nothing further; the click is still cancelled above.
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;

        // The menu action is a string stored in the item's persistent data under the plugin's
        // menu-action key; the same container is passed on so an action can read further tags such
        // as a target UUID or page number.
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String action = pdc.get(plugin.getMenuActionKey(), PersistentDataType.STRING);
        if (action == null) return; // item has no menu action – ignore

        handleGuiAction(player, action, pdc);
    }

    // =========================================================================
    // PlayerJoinEvent – role re-application on join
    // =========================================================================

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Roles and positions are restored on join only while an event is running; outside an
        // event a joining player is left where the server puts them.
        Player player = event.getPlayer();
        if (!plugin.isEventActive()) return;

        // The registry is a list of UUID strings, and a judge's position in it decides the number
        // shown in their suffix.
        List<String> judges = plugin.getJudgeRegistry();
        UUID id = player.getUniqueId();

        if (judges.contains(id.toString())) {
            // indexOf is zero-based, so the first registered judge gets number 1; the contains
            // check above guarantees indexOf never returns -1 here.
            int ordinal = judges.indexOf(id.toString()) + 1;
            plugin.applyJudgeRole(player.getName());
            plugin.applyJudgeSuffix(player.getName(), ordinal);
            // Teleport is delayed by 2 ticks
            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> teleportTo(player, "locations.judge-bench"), 2L);
            player.sendMessage(cp("&e[Karaoke] &fYou've been restored to the judge bench."));

        } else if (plugin.getCurrentSinger() != null
                && plugin.getCurrentSinger().equals(id)) {
            // A returning current singer gets the singer role back and is sent to the stage, with
            // no chat message.
            plugin.applySingerRole(player.getName());
            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> teleportTo(player, "locations.stage-teleport"), 2L);

        } else {
            // Anyone who is neither a registered judge nor the current singer, new arrivals
            // included, is sent to the listener deck.
            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> teleportTo(player, "locations.listener-deck"), 2L);
            player.sendMessage(cp("&e[Karaoke] &fA karaoke event is live — you've been placed with the audience."));
        }
    }

    // =========================================================================
    // PlayerQuitEvent – cleanup singer on disconnect
    // =========================================================================

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the current singer leaving matters; judges and listeners who quit keep their
        // registry entries and are not touched here.
        Player player = event.getPlayer();
        UUID singerId = plugin.getCurrentSinger();
        if (singerId == null || !singerId.equals(player.getUniqueId())) return;

        // Singer id, drop flag, respawn flag, restore task and round timer are all cleared before
        // anything else, so no scheduled task later acts on a singer who is gone.
        plugin.removeSingerRole(player.getName());
        plugin.setCurrentSinger(null);
        plugin.setSingerDropped(false);
        pendingSingerRespawn = false;
        plugin.cancelStageRestoreTask();
        plugin.cancelRoundTimer();

        // Floor restoration and the judge display reset are deferred to the next tick with runTask
        // rather than done inside the quit event; null means no host is told about the restore.
        Bukkit.getScheduler().runTask(plugin, () -> {
            restoreStageBlocks(null);
            plugin.resetJudgeDisplayBlocks();
        });

        // The configured text falls back to a default, gets %player% filled in, is prefixed, and
        // has its '&' color codes translated before the broadcast.
        String msg = plugin.getConfig()
                .getString("messages.singer-disconnected", "%player% disconnected.")
                .replace("%player%", player.getName());
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("messages.prefix", "") + msg));
    }

    // =========================================================================
    // PlayerDeathEvent / PlayerRespawnEvent – stage trap handling
    // =========================================================================

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Only a death during an active stage drop counts; other deaths of the singer, or deaths
        // of anyone else, are ignored.
        if (!plugin.isSingerDropped()) return;
        UUID singerId = plugin.getCurrentSinger();
        if (singerId == null || !singerId.equals(event.getPlayer().getUniqueId())) return;
        // Marks that this singer's next respawn should return them to the stage and cancels the
        // timed restore, so floor rebuilding and the return trip move to onPlayerRespawn.
        pendingSingerRespawn = true;
        plugin.cancelStageRestoreTask();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // HIGHEST priority runs after lower-priority listeners, so the stage location set below
        // replaces a respawn point they may have chosen.
        if (!pendingSingerRespawn) return;
        UUID singerId = plugin.getCurrentSinger();
        if (singerId == null || !singerId.equals(event.getPlayer().getUniqueId())) return;

        // Both flags are cleared before scheduling, so a second death before the delayed task runs
        // is not treated as another stage drop.
        pendingSingerRespawn = false;
        plugin.setSingerDropped(false);

        // If no stage location is configured the respawn point is left as the server chose it.
        Optional<Location> stageLoc = plugin.resolveLocation("locations.stage-teleport");
        stageLoc.ifPresent(event::setRespawnLocation);

        Player respawning = event.getPlayer();
        // Ten ticks later (half a second at 20 ticks per second) the floor is rebuilt, the player
        // is teleported to the stage once more and told so.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            restoreStageBlocks(null);
            stageLoc.ifPresent(respawning::teleport);
            respawning.sendMessage(cp("&aYou've been returned to the stage!"));
        }, 10L);
    }

    // =========================================================================
    // GUI action router
    // =========================================================================

    private void handleGuiAction(Player player, String action,
                                  PersistentDataContainer pdc) {
        // The action string comes from the clicked item's tag; unknown strings fall to the default
        // case and do nothing.
        switch (action) {

            // ── Navigation ────────────────────────────────────────────────────
            case "open-admin"            -> inventoryManager.openAdminGUI(player);
            // Navigation always opens the performer and judge menus at page 0; other pages are
            // reached through the pagination items below.
            case "open-performer-menu"   -> inventoryManager.openPerformerGUI(player, 0);
            case "open-judge-menu"       -> inventoryManager.openJudgeGUI(player, 0);
            case "open-leaderboard"      -> inventoryManager.openLeaderboardGUI(player);
            case "open-queue"            -> inventoryManager.openQueueGUI(player);
            case "open-setup"            -> inventoryManager.openSetupGUI(player);
            case "close-inventory"       -> player.closeInventory();

            // ── Event control ─────────────────────────────────────────────────
            case "start-event" -> {
                // The menu is closed first; startEvent itself tells this player whether the start
                // succeeded or the event was already active.
                player.closeInventory();
                startEvent(player);
            }
            case "stop-event" -> {
                player.closeInventory();
                stopEvent(player);
            }
            case "set-countdown" -> {
                player.closeInventory();
                // Opens the TimePrompt chat conversation; the typed duration is handled in
                // TimePrompt.acceptInput.
                player.beginConversation(countdownFactory.buildConversation(player));
            }
            case "declare-winner" -> {
                player.closeInventory();
                declareWinner(player);
            }
            case "trigger-drop" -> {
                player.closeInventory();
                triggerStageDrop(player);
            }
            case "trigger-execution" -> {
                player.closeInventory();
                triggerExecution(player);
            }
            case "stop-round-timer" -> {
                // Only the round timer stops; the singer stays on stage, and the admin menu
                // reopens so the host can continue.
                plugin.cancelRoundTimer();
                player.sendMessage(cp("&eRound timer cancelled."));
                inventoryManager.openAdminGUI(player);
            }

            // ── Setup ─────────────────────────────────────────────────────────
            case "store-stage" -> {
                // Setup actions save the host's own standing position under a config path, then
                // reopen the setup menu so several points can be captured in one sitting.
                plugin.storeLocation("locations.stage-teleport", player.getLocation());
                player.sendMessage(cp("&a[Setup] Stage teleport captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-judge" -> {
                plugin.storeLocation("locations.judge-bench", player.getLocation());
                player.sendMessage(cp("&b[Setup] Judge bench captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-listener" -> {
                plugin.storeLocation("locations.listener-deck", player.getLocation());
                player.sendMessage(cp("&d[Setup] Listener deck captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-spawn" -> {
                plugin.storeLocation("locations.spawn", player.getLocation());
                player.sendMessage(cp("&a[Setup] Spawn point captured."));
                inventoryManager.openSetupGUI(player);
            }
            // Each judge slot stores the block the host is looking at
            case "store-judge-block-1" -> {
                // getTargetBlock with a null set treats only air as see-through and looks up to 5
                // blocks ahead; if nothing solid is in range the block returned is air at the end
                // of that range. Slots 1 to 4 match the judge numbers that processVote passes to
                // setJudgeDisplayBlock.
                plugin.storeJudgeDisplayBlock(1, player.getTargetBlock(null, 5).getLocation());
                player.sendMessage(cp("&e[Setup] Judge block 1 captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-judge-block-2" -> {
                plugin.storeJudgeDisplayBlock(2, player.getTargetBlock(null, 5).getLocation());
                player.sendMessage(cp("&e[Setup] Judge block 2 captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-judge-block-3" -> {
                plugin.storeJudgeDisplayBlock(3, player.getTargetBlock(null, 5).getLocation());
                player.sendMessage(cp("&e[Setup] Judge block 3 captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-judge-block-4" -> {
                plugin.storeJudgeDisplayBlock(4, player.getTargetBlock(null, 5).getLocation());
                player.sendMessage(cp("&e[Setup] Judge block 4 captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-trapdoor-pos1" -> {
                // The two trapdoor corners bound an inclusive box and may be captured in either
                // order, since triggerStageDrop takes the minimum and maximum on each axis.
                plugin.storeLocation("locations.trapdoor-region.pos1", player.getLocation());
                player.sendMessage(cp("&c[Setup] Trapdoor Pos 1 captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-trapdoor-pos2" -> {
                plugin.storeLocation("locations.trapdoor-region.pos2", player.getLocation());
                player.sendMessage(cp("&c[Setup] Trapdoor Pos 2 captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-execution-chamber" -> {
                // The chamber is where triggerExecution teleports the singer; the trigger is the
                // spot it turns into a redstone block and back into air.
                plugin.storeLocation("locations.execution-chamber", player.getLocation());
                player.sendMessage(cp("&4[Setup] Execution chamber captured."));
                inventoryManager.openSetupGUI(player);
            }
            case "store-execution-trigger" -> {
                plugin.storeLocation("locations.execution-trigger", player.getLocation());
                player.sendMessage(cp("&4[Setup] Execution trigger captured."));
                inventoryManager.openSetupGUI(player);
            }

            // ── Assignment ────────────────────────────────────────────────────
            case "assign-performer" -> {
                // The target's UUID is stored as a string tag on the clicked item; a missing tag
                // ends this case through break, which leaves only the switch.
                String uuidStr = pdc.get(plugin.getPlayerTargetKey(), PersistentDataType.STRING);
                if (uuidStr == null) break;
                try {
                    // A malformed UUID string makes UUID.fromString throw
                    // IllegalArgumentException, which the empty catch below turns into a click
                    // that does nothing.
                    Player target = Bukkit.getPlayer(UUID.fromString(uuidStr));
                    if (target != null) {
                        player.closeInventory();
                        assignPerformer(player, target);
                    } else {
                        player.sendMessage(cp("&cThat player is no longer online."));
                    }
                } catch (IllegalArgumentException ignored) {}
            }
            case "toggle-judge" -> {
                String uuidStr = pdc.get(plugin.getPlayerTargetKey(), PersistentDataType.STRING);
                if (uuidStr == null) break;
                try {
                    UUID targetId = UUID.fromString(uuidStr);
                    Player target = Bukkit.getPlayer(targetId);
                    if (target != null && target.isOnline()) {
                        // Toggles membership: a registered judge is removed, anyone else is added,
                        // and the judge menu reopens at page 0 to show the change.
                        if (plugin.isJudge(targetId)) {
                            removeJudgeFromRegistry(target);
                            player.sendMessage(cp("&a" + target.getName() + " removed from judges."));
                        } else {
                            addJudgeToRegistry(target);
                            player.sendMessage(cp("&a" + target.getName() + " added to judges."));
                        }
                        inventoryManager.openJudgeGUI(player, 0);
                    } else {
                        player.sendMessage(cp("&cThat player is no longer online."));
                    }
                } catch (IllegalArgumentException ignored) {}
            }

            // ── Voting ────────────────────────────────────────────────────────
            case "vote-yes" -> { player.closeInventory(); processVote(player, true); }
            // Both vote buttons close the menu and pass only the direction; whether the vote
            // counts is decided in processVote.
            case "vote-no"  -> { player.closeInventory(); processVote(player, false); }

            // ── Pagination ────────────────────────────────────────────────────
            case "performer-page-next", "performer-page-prev" -> {
                // Next and previous buttons each carry their destination page in their own tag, so
                // both directions share one case and the page range is whatever the button stores.
                Integer page = pdc.get(plugin.getPageDataKey(), PersistentDataType.INTEGER);
                if (page != null) inventoryManager.openPerformerGUI(player, page);
            }
            case "judge-page-next", "judge-page-prev" -> {
                Integer page = pdc.get(plugin.getPageDataKey(), PersistentDataType.INTEGER);
                if (page != null) inventoryManager.openJudgeGUI(player, page);
            }

            // ── Queue ─────────────────────────────────────────────────────────
            case "queue-advance" -> { player.closeInventory(); advanceToNextInQueue(player); }
            // Clears the list returned by getSingerQueue and reopens the queue menu so it shows as
            // empty.
            case "queue-clear" -> {
                plugin.getSingerQueue().clear();
                player.sendMessage(cp("&aQueue cleared."));
                inventoryManager.openQueueGUI(player);
            }
            case "queue-remove" -> {
                String uuidStr = pdc.get(plugin.getPlayerTargetKey(), PersistentDataType.STRING);
                if (uuidStr == null) break;
                try {
                    UUID targetId = UUID.fromString(uuidStr);
                    // removeFromQueue reports whether an entry was removed; the offline-player
                    // name can be null for a player the server has never seen, hence the "Player"
                    // fallback.
                    boolean removed = plugin.removeFromQueue(targetId);
                    String name = Bukkit.getOfflinePlayer(targetId).getName();
                    player.sendMessage(removed
                            ? cp("&a" + (name != null ? name : "Player") + " removed from queue.")
                            : cp("&cPlayer not found in queue."));
                    inventoryManager.openQueueGUI(player);
                } catch (IllegalArgumentException ignored) {}
            }
            default -> {} // unknown action – silently ignored
        }
    }

    // =========================================================================
    // Event lifecycle
    // =========================================================================

    private void startEvent(Player host) {
        // A second start is refused; a running countdown is cancelled so its remaining
        // announcements stop once the event is started by hand.
        if (plugin.isEventActive()) {
            host.sendMessage(cp("&cThe event is already active!"));
            return;
        }
        plugin.cancelCountdownTask();
        doStartEvent();
        host.sendMessage(cp("&aEvent started!"));
    }

    /**
     * Performs the full event-start sequence. Called by startEvent and when the
     * countdown ends with auto-start enabled.
     */
    void doStartEvent() {
        // The active flag is set first, then both score maps, voters and session data are cleared,
        // so a new event starts with no totals; the listener role goes to everyone before judge
        // roles are layered on.
        plugin.setEventActive(true);
        plugin.getJudgeScores().clear();
        plugin.getAudienceScores().clear();
        plugin.clearAllVoters();
        plugin.clearSessionData();
        plugin.applyListenerRoleGlobal();

        // Re-apply judge roles for all currently-online registry judges
        List<String> judges = plugin.getJudgeRegistry();
        // Index i in the registry gives judge number i + 1, the same numbering used by
        // onPlayerJoin and addJudgeToRegistry; offline judges and malformed entries are skipped
        // and offline judges get their role when they join.
        for (int i = 0; i < judges.size(); i++) {
            try {
                UUID id = UUID.fromString(judges.get(i));
                Player online = Bukkit.getPlayer(id);
                if (online != null && online.isOnline()) {
                    plugin.applyJudgeRole(online.getName());
                    plugin.applyJudgeSuffix(online.getName(), i + 1);
                    teleportTo(online, "locations.judge-bench");
                }
            } catch (IllegalArgumentException ignored) {}
        }

        // Everyone who is neither a registered judge nor the current singer is sent to the
        // listener deck; a singer assigned before the start is neither moved nor given the singer
        // role here.
        UUID activeSinger = plugin.getCurrentSinger();
        for (Player online : Bukkit.getOnlinePlayers()) {
            String idStr = online.getUniqueId().toString();
            if (judges.contains(idStr)) continue;
            if (activeSinger != null && activeSinger.equals(online.getUniqueId())) continue;
            teleportTo(online, "locations.listener-deck");
        }

        plugin.broadcastMessages("event-started");
        broadcastTitle(
                Component.text("Karaoke Night", NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text("The event has begun!", NamedTextColor.GREEN));
        broadcastSound(Sound.BLOCK_BEACON_ACTIVATE, 1f, 1f);
        // Configured "on-start" commands run last, after the broadcasts and teleports.
        runEventCommands("on-start");
    }

    private void stopEvent(Player host) {
        if (!plugin.isEventActive()) {
            host.sendMessage(cp("&cNo active event to stop!"));
            return;
        }
        // The active flag is cleared first and both timers cancelled, so neither the countdown nor
        // a round timer fires into a stopped event.
        plugin.setEventActive(false);
        plugin.cancelCountdownTask();
        plugin.cancelRoundTimer();
        // The floor is rebuilt only from a saved drop snapshot; with none saved the stage is left
        // as it is rather than taking restoreStageBlocks' quartz-slab path.
        if (plugin.hasSavedStageBlocks()) restoreStageBlocks(null);
        plugin.setSingerDropped(false);
        pendingSingerRespawn = false;

        // Because the active flag is already false, clearCurrentSingerRole removes the role
        // without a listener-deck teleport; everyone goes to spawn below instead.
        clearCurrentSingerRole();
        clearAllJudgeRoles();
        plugin.clearListenerRoleGlobal();
        plugin.setCurrentSinger(null);
        plugin.clearAllVoters();
        plugin.resetJudgeDisplayBlocks();

        // Winner and top score are read from the score maps before clearSessionData runs, then
        // logged together with the judge registry.
        String winner = resolveTopSingerName();
        double topScore = resolveTopScore();
        plugin.exportEventLog("Event stopped manually",
                plugin.getJudgeRegistry(), winner, topScore);
        plugin.clearSessionData();

        plugin.broadcastMessages("event-stopped");
        broadcastTitle(
                Component.text("Karaoke Night Over", NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text("Thanks for joining us!", NamedTextColor.YELLOW));

        // Every online player, judges and singer included, ends at the saved spawn or the first
        // world's spawn.
        for (Player online : Bukkit.getOnlinePlayers()) {
            teleportToSpawn(online);
        }

        // Configured "on-stop" commands run after everyone has been moved to spawn.
        runEventCommands("on-stop");
    }

    /**
     * The union of both maps' keys is used so a singer who received only judge votes or only
     * audience votes still ranks, with the missing side counted as 0.
     */
    private void declareWinner(Player host) {
        Set<UUID> all = new HashSet<>(plugin.getJudgeScores().keySet());
        all.addAll(plugin.getAudienceScores().keySet());

        if (all.isEmpty()) {
            host.sendMessage(cp("&cNo scores recorded yet."));
            return;
        }

        // Total per singer is judge score plus audience score, sorted highest first; for example
        // judge 2.0 plus audience 0.3 gives 2.3, which ranks above an audience-only -0.1.
        List<Map.Entry<UUID, Double>> sorted = all.stream()
                .map(uuid -> Map.entry(uuid, plugin.getJudgeScores()
                        .getOrDefault(uuid, 0.0D)
                        + plugin.getAudienceScores().getOrDefault(uuid, 0.0D)))
                .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
                .collect(Collectors.toList());

        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                "&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                "        &6&l♪ Karaoke Night — Results ♪"));
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                "&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));

        // Indexed by rank 0 to 2, matching the at-most-three loop below.
        String[] medals = {"&6&l  1st  &r", "&7&l  2nd  &r", "&c&l  3rd  &r"};
        String[] icons  = {"&6[1st]", "&7[2nd]", "&c[3rd]"};

        // Prints only the top three, fewer if fewer singers scored; each line shows the total and
        // its judge and audience parts to one decimal place.
        for (int i = 0; i < Math.min(3, sorted.size()); i++) {
            UUID uuid = sorted.get(i).getKey();
            double score = sorted.get(i).getValue();
            String name = resolvePlayerName(uuid);
            double j = plugin.getJudgeScores().getOrDefault(uuid, 0.0D);
            double a = plugin.getAudienceScores().getOrDefault(uuid, 0.0D);
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                    "  " + medals[i] + " &f" + name
                    + " &8— &e" + String.format("%.1f", score) + " pts"
                    + " &8(&aJ:" + String.format("%.1f", j)
                    + " &bA:" + String.format("%.1f", a) + "&8)"));
        }

        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                "&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));

        // sorted cannot be empty here because of the isEmpty check above; declaring a winner
        // neither stops the event nor clears scores, so it can be repeated.
        String topName = resolvePlayerName(sorted.get(0).getKey());
        double topScore = sorted.get(0).getValue();
        broadcastTitle(
                Component.text("Karaoke Winner!", NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text(topName + " — " + String.format("%.1f", topScore) + " pts",
                        NamedTextColor.YELLOW));
        broadcastSound(Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 0.9f);
        // The log entry records the winner's display name and total together with the current
        // judge registry.
        plugin.exportEventLog("Winner declared",
                plugin.getJudgeRegistry(), topName, topScore);
    }

    // =========================================================================
    // Singer / judge management (command-line path)
    // =========================================================================

    private void handleAddOrRemove(Player executor, String[] args, boolean adding) {
        // Needs three words: add or remove, the role, and a player name.
        if (args.length < 3) {
            executor.sendMessage(cp("&cUsage: /karaoke "
                    + (adding ? "add" : "remove") + " <singer|judge> <player>"));
            return;
        }
        // Bukkit's lookup by name covers online players only and accepts a unique prefix, so a
        // partial name can resolve to someone.
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null || !target.isOnline()) {
            executor.sendMessage(cp("&cThat player is not online!"));
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "singer" -> handleSingerAssignment(executor, target, adding);
            case "judge"  -> handleJudgeAssignment(executor, target, adding);
            default       -> executor.sendMessage(cp("&cUse &esinger&c or &ejudge&c."));
        }
    }

    /**
     * Adding replaces any current singer through assignPerformer; removing works only when the
     * target really is the current singer.
     */
    private void handleSingerAssignment(Player executor, Player target, boolean adding) {
        if (adding) {
            assignPerformer(executor, target);
        } else {
            if (plugin.getCurrentSinger() == null
                    || !plugin.getCurrentSinger().equals(target.getUniqueId())) {
                executor.sendMessage(cp("&cThat player is not the active singer!"));
                return;
            }
            clearCurrentSingerAndRestage(target);
            executor.sendMessage(cp("&a" + target.getName() + "'s performance has ended."));
            target.sendMessage(cp("&eYour round is complete — returning you to the audience."));
        }
    }

    /**
     * The registry helpers report false when there is nothing to change, which turns into "already
     * a judge" or "not a judge".
     */
    private void handleJudgeAssignment(Player executor, Player target, boolean adding) {
        if (adding) {
            if (!addJudgeToRegistry(target)) {
                executor.sendMessage(cp("&c" + target.getName() + " is already a judge!"));
            } else {
                executor.sendMessage(cp("&a" + target.getName() + " added to the judging panel."));
            }
        } else {
            if (!removeJudgeFromRegistry(target)) {
                executor.sendMessage(cp("&c" + target.getName() + " is not a judge!"));
            } else {
                executor.sendMessage(cp("&a" + target.getName() + " removed from the judging panel."));
            }
        }
    }

    /**
     * Only "clear" is accepted; an offline singer has no Player to pass, so that branch clears the
     * stored id, round timer and display blocks without removing a role or teleporting anyone.
     */
    private void handleSingerSubcommand(Player executor, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
            UUID singerId = plugin.getCurrentSinger();
            if (singerId == null) {
                executor.sendMessage(cp("&cNo active singer."));
                return;
            }
            Player singer = Bukkit.getPlayer(singerId);
            if (singer != null) {
                clearCurrentSingerAndRestage(singer);
            } else {
                plugin.setCurrentSinger(null);
                plugin.cancelRoundTimer();
                plugin.resetJudgeDisplayBlocks();
            }
            executor.sendMessage(cp("&aSinger cleared from stage."));
        } else {
            executor.sendMessage(cp("&cUsage: /karaoke singer clear"));
        }
    }

    /**
     * Adds the player's UUID to the judge registry; role and teleport are applied
     * while an event is active.
     *
     * @return false if the player is already a judge.
     */
    private boolean addJudgeToRegistry(Player target) {
        // plugin.addJudge returning false ends here with no role change and no message to the
        // target.
        if (!plugin.addJudge(target.getUniqueId())) return false;

        if (plugin.isEventActive()) {
            // The number is read back from the registry after the add, so it reflects the new
            // judge's position in the list.
            int ordinal = plugin.getJudgeRegistry()
                    .indexOf(target.getUniqueId().toString()) + 1;
            plugin.applyJudgeRole(target.getName());
            plugin.applyJudgeSuffix(target.getName(), ordinal);
            teleportTo(target, "locations.judge-bench");
        }
        // The target is told they are a judge whether or not an event is running; outside an event
        // they only join the registry.
        target.sendMessage(plugin.colorize("judge-assigned"));
        return true;
    }

    /** @return false if the player is not in the judge registry. */
    private boolean removeJudgeFromRegistry(Player target) {
        if (!plugin.removeJudge(target.getUniqueId())) return false;

        // Suffix and role are removed in any state; only during an event is the former judge moved
        // to the listener deck.
        plugin.clearJudgeSuffix(target.getName());
        plugin.removeJudgeRole(target.getName());
        if (plugin.isEventActive()) {
            teleportTo(target, "locations.listener-deck");
        }
        return true;
    }

    /**
     * Only roles and suffixes are removed; the registry itself is left intact, so the same judges
     * carry over to the next event.
     */
    private void clearAllJudgeRoles() {
        for (String uuidStr : plugin.getJudgeRegistry()) {
            try {
                UUID id = UUID.fromString(uuidStr);
                // Prefer online player; fall back to offline name for removal
                Player online = Bukkit.getPlayer(id);
                // The offline-player name can be null for a player the server has never seen; such
                // entries are skipped, as are malformed UUID strings through the catch below.
                String name = (online != null) ? online.getName()
                        : Bukkit.getOfflinePlayer(id).getName();
                if (name != null) {
                    plugin.clearJudgeSuffix(name);
                    plugin.removeJudgeRole(name);
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }

    // =========================================================================
    // Queue management
    // =========================================================================

    private void handleQueueCommand(Player executor, String[] args) {
        // With no second word the queue menu opens instead of showing usage.
        if (args.length < 2) {
            inventoryManager.openQueueGUI(executor);
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "add" -> {
                if (args.length < 3) {
                    executor.sendMessage(cp("&cUsage: /karaoke queue add <player>"));
                    return;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) {
                    executor.sendMessage(cp("&cPlayer not online!"));
                    return;
                }
                // The position returned by addToQueue is shown to both the host and the target.
                int pos = plugin.addToQueue(target.getUniqueId());
                // A missing or blank configured message, checked after placeholders are filled in,
                // falls back to the built-in text; for example with no key set this prints "Name
                // added to queue at #3".
                String msg = plugin.getConfig().getString("messages.queue-added", "")
                        .replace("%player%", target.getName())
                        .replace("%pos%", String.valueOf(pos));
                executor.sendMessage(cp(msg.isBlank()
                        ? "&a" + target.getName() + " added to queue at #" + pos : msg));
                target.sendMessage(cp("&e[Queue] &fYou've been added to the singer queue at position &e#" + pos + "&f."));
            }
            case "remove" -> {
                if (args.length < 3) {
                    executor.sendMessage(cp("&cUsage: /karaoke queue remove <player>"));
                    return;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) {
                    executor.sendMessage(cp("&cPlayer not online!"));
                    return;
                }
                // The target is told only when an entry was actually removed.
                boolean removed = plugin.removeFromQueue(target.getUniqueId());
                executor.sendMessage(removed
                        ? cp("&a" + target.getName() + " removed from queue.")
                        : cp("&c" + target.getName() + " is not in the queue."));
                if (removed) {
                    target.sendMessage(cp("&e[Queue] &fYou have been removed from the singer queue."));
                }
            }
            case "next"  -> advanceToNextInQueue(executor);
            case "clear" -> {
                plugin.getSingerQueue().clear();
                executor.sendMessage(cp("&aSinger queue cleared."));
            }
            case "list" -> {
                // Entries are listed from #1 upward in queue order, with "Unknown" for names the
                // server cannot resolve.
                List<UUID> queue = plugin.getSingerQueue();
                if (queue.isEmpty()) {
                    executor.sendMessage(cp("&cThe singer queue is empty."));
                    return;
                }
                executor.sendMessage(cp("&6&lSinger Queue:"));
                for (int i = 0; i < queue.size(); i++) {
                    String name = Bukkit.getOfflinePlayer(queue.get(i)).getName();
                    executor.sendMessage(cp("  &e#" + (i + 1) + " &f" + (name != null ? name : "Unknown")));
                }
            }
            default -> executor.sendMessage(cp(
                    "&cUsage: /karaoke queue [add|remove|next|clear|list]"));
        }
    }

    /**
     * Polls entries until an online player turns up; offline entries are removed by the poll and
     * reported to the executor. For example, with a queue of [A offline, B online], A is skipped
     * with a message, B becomes singer and the method returns.
     */
    private void advanceToNextInQueue(Player executor) {
        List<UUID> queue = plugin.getSingerQueue();
        while (!queue.isEmpty()) {
            Optional<UUID> nextOpt = plugin.pollQueue();
            // An empty poll also ends the loop, so it stops even if the list and the poll
            // disagree.
            if (nextOpt.isEmpty()) break;
            Player target = Bukkit.getPlayer(nextOpt.get());
            if (target != null && target.isOnline()) {
                // assignPerformer also tries to remove the target from the queue, which has no
                // effect here because the poll already took them off.
                assignPerformer(executor, target);
                String msg = plugin.getConfig().getString("messages.queue-next",
                                "Next up: %player% is taking the stage!")
                        .replace("%player%", target.getName());
                Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.prefix", "") + msg));
                broadcastSound(Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
                return;
            }
            String name = Bukkit.getOfflinePlayer(nextOpt.get()).getName();
            executor.sendMessage(cp("&e(Skipped: " + (name != null ? name : "Unknown") + " is offline)"));
        }
        // Reached when the queue was empty from the start or every remaining entry was offline.
        executor.sendMessage(cp("&cNo available players in the queue."));
    }

    // =========================================================================
    // Status
    // =========================================================================

    /** Status overview command (/karaoke status). */
    private void handleStatusCommand(Player player) {
        player.sendMessage(cp("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(cp("       &6&lKaraoke Status"));
        player.sendMessage(cp("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(cp("  &7Event:     " + (plugin.isEventActive() ? "&aACTIVE" : "&cINACTIVE")));

        UUID singerId = plugin.getCurrentSinger();
        // The singer name comes from the online player, then the server's cached name, then a
        // shortened UUID.
        player.sendMessage(cp("  &7Singer:    &f" + (singerId != null ? resolvePlayerName(singerId) : "None")));

        List<String> judgeUuids = plugin.getJudgeRegistry();
        // Registry entries that are not valid UUIDs show as "?" instead of breaking the line.
        String judgesStr = judgeUuids.isEmpty() ? "None"
                : judgeUuids.stream()
                        .map(s -> { try { return resolvePlayerName(UUID.fromString(s)); }
                                    catch (Exception e) { return "?"; } })
                        .collect(Collectors.joining(", "));
        player.sendMessage(cp("  &7Judges (&e" + judgeUuids.size() + "&7): &f" + judgesStr));

        player.sendMessage(cp("  &7Queue:     &f" + plugin.getSingerQueue().size() + " waiting"));

        long cd = plugin.getRemainingCountdownTicks();
        // Zero or negative remaining ticks read as "Not running"; otherwise formatTicks shows
        // minutes and seconds.
        player.sendMessage(cp("  &7Countdown: &f" + (cd > 0 ? formatTicks(cd) : "Not running")));

        long rt = plugin.getRemainingRoundTicks();
        player.sendMessage(cp("  &7Round:     &f" + (rt > 0 ? formatTicks(rt) + " left" : "Not running")));

        // The top-score line appears only once any judge or audience score exists.
        if (!plugin.getJudgeScores().isEmpty() || !plugin.getAudienceScores().isEmpty()) {
            player.sendMessage(cp("  &7Top Score: &6" + resolveTopSingerName()
                    + " &8(" + String.format("%.1f", resolveTopScore()) + " pts)"));
        }
        player.sendMessage(cp("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    }

    // =========================================================================
    // Singer assignment
    // =========================================================================

    private void assignPerformer(Player source, Player target) {
        // The previous singer's role is cleared before the new id is stored, because
        // clearCurrentSingerRole reads getCurrentSinger; display blocks reset, the target's voters
        // cleared so everyone may vote again, and any old round timer cancelled.
        clearCurrentSingerRole();
        plugin.resetJudgeDisplayBlocks();
        plugin.clearVotersForSinger(target.getUniqueId());
        plugin.cancelRoundTimer();
        plugin.setCurrentSinger(target.getUniqueId());
        // Assigned players are taken off the queue so they do not come up again later.
        plugin.removeFromQueue(target.getUniqueId());

        // Outside an event the singer is only recorded; role, stage teleport and sounds wait for
        // an active event, while the "singer-live" message is still sent.
        if (plugin.isEventActive()) {
            plugin.applySingerRole(target.getName());
            teleportTo(target, "locations.stage-teleport");
            target.playSound(target.getLocation(),
                    Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            broadcastSound(Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
        }

        target.sendMessage(plugin.colorize("singer-live"));
        // A null source is allowed, and a host who assigns themself is not sent a duplicate
        // notice.
        if (source != null && !source.equals(target)) {
            source.sendMessage(cp("&a" + target.getName() + " is now the active singer."));
        }

        plugin.saveScoresToData();

        // A round length of 0, the default, means no timer; for example 180 seconds becomes 3600
        // ticks.
        int roundSecs = plugin.getConfig().getInt("round-duration-seconds", 0);
        if (roundSecs > 0) {
            startRoundTimer(roundSecs * 20L, target);
        }
    }

    /**
     * Removes the previous singer's role but leaves the stored singer id alone; callers set or
     * clear the id themselves.
     */
    private void clearCurrentSingerRole() {
        UUID current = plugin.getCurrentSinger();
        if (current == null) return;
        Player prev = Bukkit.getPlayer(current);
        // Online players are moved to the listener deck during an event; offline ones only lose
        // the role by cached name, if the server knows it.
        if (prev != null && prev.isOnline()) {
            plugin.removeSingerRole(prev.getName());
            if (plugin.isEventActive()) teleportTo(prev, "locations.listener-deck");
        } else {
            String name = Bukkit.getOfflinePlayer(current).getName();
            if (name != null) plugin.removeSingerRole(name);
        }
    }

    /**
     * Clears role, id, round timer and display blocks; the move to the listener deck happens only
     * while an event is active.
     */
    private void clearCurrentSingerAndRestage(Player singer) {
        plugin.removeSingerRole(singer.getName());
        plugin.setCurrentSinger(null);
        plugin.cancelRoundTimer();
        plugin.resetJudgeDisplayBlocks();
        if (plugin.isEventActive()) teleportTo(singer, "locations.listener-deck");
    }

    // =========================================================================
    // Round timer
    // =========================================================================

    private void startRoundTimer(long ticks, Player singer) {
        // Auto-advance is read once here, so changing it mid-round does not affect the running
        // timer.
        plugin.setRemainingRoundTicks(ticks);
        boolean autoAdvance = plugin.getConfig().getBoolean("round-auto-advance-queue", false);
        // First run 20 ticks after scheduling and every 20 after, subtracting 20 each time, so
        // remaining counts down in whole seconds; 3600 ticks reaches 0 on the 180th run.
        plugin.setRoundTimerTask(new BukkitRunnable() {
            long remaining = ticks;

            @Override public void run() {
                remaining -= 20L;
                plugin.setRemainingRoundTicks(remaining);
                // At zero the task cancels itself and clears the stored task before broadcasting
                // the end.
                if (remaining <= 0L) {
                    cancel();
                    plugin.setRoundTimerTask(null);
                    broadcastTitle(
                            Component.text("Time's Up!", NamedTextColor.RED, TextDecoration.BOLD),
                            Component.text(singer.getName() + "'s round has ended.", NamedTextColor.YELLOW));
                    broadcastSound(Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
                    // With auto-advance and a non-empty queue, clearing and advancing run on the
                    // next tick; the ending singer is passed as executor, so skip and "no
                    // available players" messages go to them.
                    if (autoAdvance && !plugin.getSingerQueue().isEmpty()) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            clearCurrentSingerAndRestage(singer);
                            advanceToNextInQueue(singer);
                        });
                    } else {
                        clearCurrentSingerAndRestage(singer);
                    }
                    return;
                }
                // Warnings fire at 60, 30, 10, 5, 3, 2 and 1 seconds; up to 5 seconds the title is
                // a bare red count such as "5s" with a higher pling, above that a yellow
                // formatTicks value such as "1m 0s".
                long secs = remaining / 20L;
                if (secs == 60 || secs == 30 || secs == 10
                        || secs == 5 || secs == 3 || secs == 2 || secs == 1) {
                    singer.showTitle(Title.title(
                            Component.text(secs <= 5 ? secs + "s" : formatTicks(remaining),
                                    secs <= 5 ? NamedTextColor.RED : NamedTextColor.YELLOW,
                                    TextDecoration.BOLD),
                            Component.text("remaining in your round", NamedTextColor.GRAY),
                            Title.Times.times(
                                    Duration.ofMillis(200),
                                    Duration.ofSeconds(2),
                                    Duration.ofMillis(500))));
                    singer.playSound(singer.getLocation(),
                            Sound.BLOCK_NOTE_BLOCK_PLING, 1f, secs <= 5 ? 1.5f : 1f);
                }
            }
        }.runTaskTimer(plugin, 20L, 20L));
    }

    // =========================================================================
    // Stage drop and execution traps
    // =========================================================================

    private void triggerStageDrop(Player host) {
        // A drop needs a current singer, both trapdoor corners, and a loaded world for the first
        // corner.
        UUID singerId = plugin.getCurrentSinger();
        if (singerId == null) {
            host.sendMessage(cp("&cNo active singer to drop!"));
            return;
        }

        Optional<Location> pos1Opt = plugin.resolveLocation("locations.trapdoor-region.pos1");
        Optional<Location> pos2Opt = plugin.resolveLocation("locations.trapdoor-region.pos2");

        if (pos1Opt.isEmpty() || pos2Opt.isEmpty()) {
            host.sendMessage(cp("&cTrapdoor region not configured. Use /karaoke setup."));
            return;
        }

        Location pos1 = pos1Opt.get();
        Location pos2 = pos2Opt.get();
        // The whole box is built in the first corner's world.
        World world = pos1.getWorld();
        if (world == null) {
            host.sendMessage(cp("&cTrapdoor world not found."));
            return;
        }

        // The box is inclusive on every axis; corners (10,64,5) and (8,63,7) give x 8..10, y
        // 63..64 and z 5..7, which is 3 × 2 × 3 = 18 blocks.
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        // A pending restore is cancelled and any earlier snapshot written back first, so the
        // snapshot below records the real floor rather than air left by an earlier drop.
        plugin.cancelStageRestoreTask();
        if (plugin.hasSavedStageBlocks()) restoreStageBlocks(null);
        plugin.clearSavedStageBlocks();
        // The dropped flag is set before blocks vanish; onPlayerDeath and the restore task both
        // read it.
        plugin.setSingerDropped(true);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Location loc = new Location(world, x, y, z);
                    // Each block's material is saved under its location before it is set to air,
                    // so restoreStageBlocks can put the same material back.
                    plugin.saveStageBlock(loc, world.getBlockAt(x, y, z).getType());
                    world.getBlockAt(x, y, z).setType(Material.AIR);
                }
            }
        }

        host.sendMessage(cp("&cStage floor dropped!"));
        broadcastTitle(
                Component.text("STAGE DROP", NamedTextColor.RED, TextDecoration.BOLD),
                Component.text("The floor has fallen away!", NamedTextColor.YELLOW));
        broadcastSound(Sound.ENTITY_TNT_PRIMED, 1f, 0.8f);

        // The delay defaults to 10 seconds, which is 200 ticks.
        int restoreDelaySecs = plugin.getConfig().getInt("stage-drop-restore-delay-seconds", 10);
        // When the task runs, the flag decides: if the singer died, onPlayerDeath already
        // cancelled this task; if a respawn already restored the floor, the flag is false and
        // nothing happens. A living online singer is teleported back, otherwise only the floor is
        // rebuilt.
        plugin.setStageRestoreTask(Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (plugin.isSingerDropped()) {
                Player singer = Bukkit.getPlayer(singerId);
                if (singer != null && singer.isOnline() && !singer.isDead()) {
                    restoreStageBlocks(null);
                    plugin.resolveLocation("locations.stage-teleport").ifPresent(singer::teleport);
                    singer.sendMessage(cp("&aYou've been returned to the stage!"));
                } else {
                    restoreStageBlocks(null);
                }
                plugin.setSingerDropped(false);
            }
            // The stored task is cleared whether or not anything was restored.
            plugin.setStageRestoreTask(null);
        }, restoreDelaySecs * 20L));
    }

    private void triggerExecution(Player host) {
        UUID singerId = plugin.getCurrentSinger();
        if (singerId == null) {
            host.sendMessage(cp("&cNo active singer to execute!"));
            return;
        }

        Player victim = Bukkit.getPlayer(singerId);
        if (victim == null || !victim.isOnline()) {
            host.sendMessage(cp("&cActive singer is not online."));
            return;
        }

        // An execution needs a current singer who is online and a configured chamber; the trigger
        // location is optional.
        Optional<Location> chamberOpt = plugin.resolveLocation("locations.execution-chamber");
        if (chamberOpt.isEmpty()) {
            host.sendMessage(cp("&cExecution chamber not configured. Use /karaoke setup."));
            return;
        }

        Optional<Location> triggerOpt = plugin.resolveLocation("locations.execution-trigger");

        host.sendMessage(cp("&4Execution initiated!"));
        victim.teleport(chamberOpt.get());
        broadcastTitle(
                Component.text("EXECUTION", NamedTextColor.DARK_RED, TextDecoration.BOLD),
                Component.text(victim.getName() + " faces their fate!", NamedTextColor.RED));
        broadcastSound(Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 0.7f);

        // A redstone block is a constant power source, so it powers adjacent redstone at the
        // trigger spot until it is removed.
        triggerOpt.ifPresent(loc -> {
            if (loc.getWorld() != null) loc.getBlock().setType(Material.REDSTONE_BLOCK);
        });

        // After 100 ticks (5 seconds at 20 ticks per second) the trigger block becomes air, the
        // singer goes to the stage if one is configured, and the host is messaged either way.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            triggerOpt.ifPresent(loc -> {
                if (loc.getWorld() != null) loc.getBlock().setType(Material.AIR);
            });
            plugin.resolveLocation("locations.stage-teleport").ifPresent(victim::teleport);
            host.sendMessage(cp("&aSinger returned to stage."));
        }, 100L);
    }

    /**
     * With a saved snapshot, each key is split on ':' into a world name and three integer
     * coordinates; blocks in worlds that are not loaded are skipped, and the snapshot is cleared
     * afterwards.
     */
    private void restoreStageBlocks(Player notifyHost) {
        if (plugin.hasSavedStageBlocks()) {
            plugin.getSavedStageBlocks().forEach((key, material) -> {
                String[] parts = key.split(":");
                World world = Bukkit.getWorld(parts[0]);
                if (world == null) return;
                world.getBlockAt(
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3])).setType(material);
            });
            plugin.clearSavedStageBlocks();
        } else {
            // Without a snapshot, quartz slabs are laid over the top layer of the trapdoor box
            // only; for a box spanning y 63..64 they go at y 64.
            Optional<Location> p1o = plugin.resolveLocation("locations.trapdoor-region.pos1");
            Optional<Location> p2o = plugin.resolveLocation("locations.trapdoor-region.pos2");
            if (p1o.isEmpty() || p2o.isEmpty()) return;

            Location p1 = p1o.get();
            Location p2 = p2o.get();
            World world = p1.getWorld();
            if (world == null) return;

            int minX = Math.min(p1.getBlockX(), p2.getBlockX());
            int maxX = Math.max(p1.getBlockX(), p2.getBlockX());
            int maxY = Math.max(p1.getBlockY(), p2.getBlockY());
            int minZ = Math.min(p1.getBlockZ(), p2.getBlockZ());
            int maxZ = Math.max(p1.getBlockZ(), p2.getBlockZ());

            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    world.getBlockAt(x, maxY, z).setType(Material.QUARTZ_SLAB);
                }
            }
        }
        // Every call in this class passes null, so this confirmation is never sent from here.
        if (notifyHost != null) notifyHost.sendMessage(cp("&aStage floor restored."));
    }

    // =========================================================================
    // Voting
    // =========================================================================

    private void processVote(Player voter, boolean positive) {
        // A vote counts only with a current singer, a voter other than that singer, and no earlier
        // vote from this voter for this singer.
        UUID singer = plugin.getCurrentSinger();
        if (singer == null) {
            voter.sendMessage(cp("&cNo active singer to vote for."));
            return;
        }
        if (voter.getUniqueId().equals(singer)) {
            voter.sendMessage(plugin.colorize("vote-self-error"));
            return;
        }
        if (plugin.hasVoted(voter.getUniqueId(), singer)) {
            voter.sendMessage(plugin.colorize("voted-already"));
            return;
        }

        // The vote is recorded before scoring, so the same voter cannot count twice for this
        // singer.
        plugin.recordVote(voter.getUniqueId(), singer);
        boolean isJudge = plugin.isJudge(voter.getUniqueId());

        if (isJudge) {
            // Defaults are judge yes 1.0, judge no 0.0, audience yes 0.1 and audience no -0.1;
            // merge with Double::sum creates the entry on the first vote. Two judge yeses plus
            // five audience yeses and one no give 2.0 + 0.4 = 2.4.
            double mod = positive
                    ? plugin.getConfig().getDouble("scoring.judge-yes-modifier", 1.0)
                    : plugin.getConfig().getDouble("scoring.judge-no-modifier", 0.0);
            plugin.getJudgeScores().merge(singer, mod, Double::sum);

            // The judge number comes from the registry position; a judge not found there gets no
            // display block change, and the block is set on the next tick, lime for yes and red
            // for no.
            int ordinal = plugin.getJudgeRegistry().indexOf(voter.getUniqueId().toString()) + 1;
            if (ordinal > 0) {
                Material blockMat = positive ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
                Bukkit.getScheduler().runTask(plugin,
                        () -> plugin.setJudgeDisplayBlock(ordinal, blockMat));
            }

            Player singerPlayer = Bukkit.getPlayer(singer);
            if (singerPlayer != null && singerPlayer.isOnline()) {
                // A large ball firework is spawned at the singer, lime for yes and red for no;
                // power 1 sets its flight duration.
                Firework fw = singerPlayer.getWorld().spawn(
                        singerPlayer.getLocation(), Firework.class);
                FireworkMeta fwm = fw.getFireworkMeta();
                fwm.addEffect(FireworkEffect.builder()
                        .withColor(positive ? Color.LIME : Color.RED)
                        .withFade(Color.WHITE)
                        .with(FireworkEffect.Type.BALL_LARGE)
                        .trail(true)
                        .build());
                fwm.setPower(1);
                fw.setFireworkMeta(fwm);
            }

            voter.sendMessage(plugin.colorize(
                            positive ? "vote-cast-judge-yes" : "vote-cast-judge-no")
                    .replace("%singer%", resolvePlayerName(singer)));
            voter.playSound(voter.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);

        } else {
            double mod = positive
                    ? plugin.getConfig().getDouble("scoring.audience-yes-modifier", 0.1)
                    : plugin.getConfig().getDouble("scoring.audience-no-modifier", -0.1);
            plugin.getAudienceScores().merge(singer, mod, Double::sum);
            voter.sendMessage(plugin.colorize("vote-cast-audience"));
        }
        // Scores are saved after every counted vote, judge or audience.
        plugin.saveScoresToData();
    }

    // =========================================================================
    // Countdown timer
    // =========================================================================

    private void handleTimeCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(cp("&cUsage: /karaoke time <duration> (e.g. 5m 30s)"));
            return;
        }
        // All words after "time" are joined with spaces, so "/karaoke time 2m 30s" parses "2m
        // 30s"; the same raw text appears in messages and, uppercased, in the title.
        String raw = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        long ticks = TimeParser.parseToTicks(raw);
        // Any non-positive parse result is treated as invalid input.
        if (ticks <= 0) {
            player.sendMessage(cp("&cInvalid duration. Try: 5m, 2m 30s, 90s"));
            return;
        }
        // The countdown is recorded in the plugin before the announcement and the tick task start.
        plugin.updateCountdown(ticks, raw);
        announceAndStartCountdown(raw, ticks);
        player.sendMessage(cp("&aCountdown set to &e" + raw + "&a and started."));
    }

    /**
     * Broadcasts the chat+title announcement then starts the tick-driven countdown.
     * Called by handleTimeCommand and TimePrompt.
     */
    void announceAndStartCountdown(String raw, long ticks) {
        String msg = plugin.getConfig()
                .getString("messages.time-announcement", "")
                .replace("%time%", raw);
        // Both the announcement and the prefix default to empty strings when missing from the
        // configuration.
        String prefix = plugin.getConfig().getString("messages.prefix", "");
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', prefix + msg));
        broadcastTitle(
                Component.text("Karaoke Night", NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text("Starting in " + raw.toUpperCase(Locale.ROOT), NamedTextColor.GREEN));
        startCountdown(ticks);
    }

    /**
     * Any earlier countdown is cancelled first so only one runs at a time.
     */
    private void startCountdown(long initialTicks) {
        plugin.cancelCountdownTask();
        plugin.setRemainingCountdownTicks(initialTicks);
        // Auto-start defaults to true, so reaching zero starts the event unless it is switched
        // off.
        boolean autoStart = plugin.getConfig().getBoolean("countdown-auto-start", true);

        // Same pattern as the round timer: first run after 20 ticks, then every 20, subtracting 20
        // each run.
        plugin.setCountdownTask(new BukkitRunnable() {
            long remaining = initialTicks;

            @Override public void run() {
                remaining -= 20L;
                plugin.setRemainingCountdownTicks(remaining);
                if (remaining <= 0L) {
                    cancel();
                    plugin.setCountdownTask(null);
                    // At zero the event starts only if auto-start is on and no event is already
                    // active; otherwise the countdown just ends quietly.
                    if (autoStart && !plugin.isEventActive()) {
                        plugin.broadcastMessages("event-auto-start");
                        broadcastTitle(
                                Component.text("Karaoke Night", NamedTextColor.GOLD, TextDecoration.BOLD),
                                Component.text("Starting NOW!", NamedTextColor.GREEN));
                        broadcastSound(Sound.BLOCK_BEACON_ACTIVATE, 1f, 1f);
                        doStartEvent();
                    }
                    return;
                }
                long secs = remaining / 20L;
                // 60 and 30 seconds get a yellow title with harp; 10 and 5 a red title with pling;
                // 3, 2 and 1 a large red digit with bass.
                if (secs == 60 || secs == 30) {
                    broadcastTitle(
                            Component.text("Karaoke Night", NamedTextColor.GOLD, TextDecoration.BOLD),
                            Component.text(formatTicks(remaining) + " remaining", NamedTextColor.YELLOW));
                    broadcastSound(Sound.BLOCK_NOTE_BLOCK_HARP, 1f, 0.8f);
                } else if (secs == 10 || secs == 5) {
                    broadcastTitle(
                            Component.text("Karaoke Night", NamedTextColor.GOLD, TextDecoration.BOLD),
                            Component.text(formatTicks(remaining) + " remaining!", NamedTextColor.RED));
                    broadcastSound(Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                } else if (secs >= 1L && secs <= 3L) {
                    broadcastTitle(
                            Component.text(String.valueOf(secs), NamedTextColor.RED, TextDecoration.BOLD),
                            Component.text("Get ready for Karaoke!", NamedTextColor.YELLOW));
                    // Bass pitch rises as the count falls: 3 gives 0.5, 2 gives 0.75, 1 gives 1.0.
                    broadcastSound(Sound.BLOCK_NOTE_BLOCK_BASS, 1f, (float) (0.5 + (3 - secs) * 0.25));
                }
            }
        }.runTaskTimer(plugin, 20L, 20L));
    }

    // =========================================================================
    // Teleport helpers
    // =========================================================================

    /** Teleports a player if their saved location resolves; silently no-ops otherwise. */
    private void teleportTo(Player player, String path) {
        // The path is a config key under "locations."; an unresolved location leaves the player
        // where they are.
        plugin.resolveLocation(path).ifPresent(player::teleport);
    }

    /**
     * Runs the configured event commands as every online player, with a temporary
     * "*" permission attachment removed afterwards.
     */
    private void runEventCommands(String configKey) {
        // Reads "event-commands.on-start" or "on-stop"; an empty list returns at once, and
        // "{player}" in each template is replaced with the running player's name.
        List<String> commands = plugin.getConfig().getStringList("event-commands." + configKey);
        if (commands.isEmpty()) return;

        for (Player online : Bukkit.getOnlinePlayers()) {
            PermissionAttachment att = online.addAttachment(plugin, "*", true);
            try {
                for (String template : commands) {
                    String cmd = template.replace("{player}", online.getName());
                    online.performCommand(cmd);
                }
            } finally {
                // The attachment is removed in finally, so it is taken off even if a command
                // throws.
                online.removeAttachment(att);
            }
        }
    }

    /** Teleports to the saved spawn, or to the first world's spawn if none is set. */
    private void teleportToSpawn(Player player) {
        // Without a saved spawn, the first world in Bukkit's list is used, which is the server's
        // main world.
        Optional<Location> spawn = plugin.resolveLocation("locations.spawn");
        if (spawn.isPresent()) {
            player.teleport(spawn.get());
        } else {
            player.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
        }
    }

    // =========================================================================
    // Broadcast utilities
    // =========================================================================

    private void broadcastTitle(Component title, Component subtitle) {
        // Broadcast titles fade in over 300 ms, stay 3 seconds and fade out over 800 ms; the
        // round-timer warnings use their own shorter timing.
        Title.Times times = Title.Times.times(
                Duration.ofMillis(300),
                Duration.ofSeconds(3),
                Duration.ofMillis(800));
        Title t = Title.title(title, subtitle, times);
        Bukkit.getOnlinePlayers().forEach(p -> p.showTitle(t));
    }

    private void broadcastSound(Sound sound, float volume, float pitch) {
        // Each sound plays at the listener's own location, so every player hears it at the given
        // volume regardless of distance.
        Bukkit.getOnlinePlayers().forEach(p ->
                p.playSound(p.getLocation(), sound, volume, pitch));
    }

    // =========================================================================
    // Name / score helpers
    // =========================================================================

    private String resolvePlayerName(UUID uuid) {
        // Online name first, then the server's cached offline name, and as a last resort the first
        // 8 characters of the UUID followed by an ellipsis.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : uuid.toString().substring(0, 8) + "…";
    }

    /**
     * Starting from negative infinity means a singer is still chosen when every total is negative;
     * with strict '>' a tie goes to whichever UUID the HashSet yields first.
     */
    private String resolveTopSingerName() {
        UUID top = null;
        double high = Double.NEGATIVE_INFINITY;
        Set<UUID> all = new HashSet<>(plugin.getJudgeScores().keySet());
        all.addAll(plugin.getAudienceScores().keySet());
        for (UUID u : all) {
            double s = plugin.getJudgeScores().getOrDefault(u, 0.0D)
                    + plugin.getAudienceScores().getOrDefault(u, 0.0D);
            if (s > high) { high = s; top = u; }
        }
        return top != null ? resolvePlayerName(top) : "Unknown";
    }

    /**
     * Returns 0.0 when no scores exist; computed separately from the name but by the same
     * judge-plus-audience sum.
     */
    private double resolveTopScore() {
        Set<UUID> all = new HashSet<>(plugin.getJudgeScores().keySet());
        all.addAll(plugin.getAudienceScores().keySet());
        return all.stream()
                .mapToDouble(u -> plugin.getJudgeScores().getOrDefault(u, 0.0D)
                        + plugin.getAudienceScores().getOrDefault(u, 0.0D))
                .max().orElse(0.0D);
    }

    /**
     * Integer division drops partial seconds: 1790 ticks is 89 seconds, shown as "1m 29s"; 1199
     * ticks is 59 seconds, shown as "59s".
     */
    static String formatTicks(long ticks) {
        long secs = ticks / 20L;
        return secs >= 60 ? (secs / 60) + "m " + (secs % 60) + "s" : secs + "s";
    }

    /**
     * Translates '&' color codes to section-sign codes and wraps the result in a plain text
     * component.
     */
    private Component cp(String msg) {
        return Component.text(ChatColor.translateAlternateColorCodes('&', msg));
    }

    // =========================================================================
    // Countdown conversation prompt
    // =========================================================================

    static final class TimePrompt extends StringPrompt {

        /**
         * Holds the plugin and the command instance so a valid answer runs the same start path as
         * "/karaoke time".
         */
        private final KaraokePlugin plugin;
        private final KaraokeCommand command;

        TimePrompt(KaraokePlugin plugin, KaraokeCommand command) {
            this.plugin = plugin;
            this.command = command;
        }

        @Override
        public String getPromptText(ConversationContext ctx) {
            return "§e[Karaoke] §fEnter countdown duration (e.g. §65m 30s§f) or type §ccancel§f.";
        }

        @Override
        public Prompt acceptInput(ConversationContext ctx, String input) {
            // A non-player conversation partner ends the conversation without doing anything.
            if (!(ctx.getForWhom() instanceof Player player)) {
                return END_OF_CONVERSATION;
            }
            // Parsed by the same TimeParser as the time sub-command, so accepted formats match.
            long ticks = TimeParser.parseToTicks(input);
            if (ticks <= 0) {
                player.sendMessage("§c[!] Invalid format. Try 5m, 2m 30s, 90s — or type 'cancel'.");
                // Stay on this prompt so the player can try again
                return this;
            }
            // Same steps as handleTimeCommand: record the countdown, announce it, start it,
            // confirm to the player.
            plugin.updateCountdown(ticks, input);
            command.announceAndStartCountdown(input, ticks);
            player.sendMessage("§aCountdown set to §e" + input + "§a and started.");
            // A valid duration ends the conversation; only invalid input keeps the prompt open.
            return END_OF_CONVERSATION;
        }
    }
}
