/*
 * Builds the chest menus for a karaoke event: an admin panel, a location setup screen, performer
 * and judge pickers, the singer queue, a leaderboard and a vote screen. Each open method creates a
 * new inventory under one of the shared bold titles and fills its slots from the plugin's state at
 * that moment. It then pads every empty slot with grey glass and opens the inventory for the
 * viewer. Clickable items store an action string under the plugin's menu action key in their
 * persistent data, and some also store a target player UUID or a page number under other keys, so
 * each item records what a click on it means. isKaraokeGui recognises these menus by title, and
 * nothing is cached between calls.
 */
package net.ixnenex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/** Builds and opens all Karaoke GUIs. State is pulled directly from {@link KaraokePlugin}. */
public final class InventoryManager {

    /**
     * Each title is used twice: to create its inventory and, through ALL_TITLES, to recognise it
     * later. Adventure components compare by content and style, so changing the text, colour or
     * bold decoration here changes both uses together.
     */
    static final Component ADMIN_TITLE       = title("Karaoke Control Panel", NamedTextColor.GOLD);
    static final Component SETUP_TITLE       = title("Karaoke Setup", NamedTextColor.AQUA);
    static final Component PERFORMER_TITLE   = title("Select Performer", NamedTextColor.DARK_PURPLE);
    static final Component JUDGE_TITLE       = title("Manage Judges", NamedTextColor.YELLOW);
    static final Component QUEUE_TITLE       = title("Singer Queue", NamedTextColor.GREEN);
    static final Component LEADERBOARD_TITLE = title("Leaderboard", NamedTextColor.GOLD);
    static final Component VOTE_TITLE        = title("Cast Your Vote", NamedTextColor.AQUA);

    /**
     * Set.of rejects duplicate elements, so if two titles were given the same text and colour,
     * loading this class would throw.
     */
    private static final Set<Component> ALL_TITLES = Set.of(
            ADMIN_TITLE, SETUP_TITLE, PERFORMER_TITLE, JUDGE_TITLE,
            QUEUE_TITLE, LEADERBOARD_TITLE, VOTE_TITLE);

    private final KaraokePlugin plugin;

    /**
     * Every title is bold, and only bold, so a title rebuilt elsewhere must match that style
     * exactly to be found in ALL_TITLES.
     */
    private static Component title(String text, NamedTextColor color) {
        return Component.text(text, color).decorate(TextDecoration.BOLD);
    }

    /**
     * This is an exact equality lookup, so a title that differs only in colour or decoration from
     * the constants above returns false.
     */
    public static boolean isKaraokeGui(Component title) {
        return ALL_TITLES.contains(title);
    }

    /**
     * The plugin is the only state source: every menu reads the singer, queue, judges, scores and
     * locations from it when it is opened.
     */
    public InventoryManager(KaraokePlugin plugin) {
        this.plugin = plugin;
    }

    // ==================== ADMIN PANEL ====================

    public void openAdminGUI(Player player) {
        // The inventory has 54 slots, six rows of nine, and a null holder, so the title is what
        // identifies it as this menu.
        Inventory inv = Bukkit.createInventory(null, 54, ADMIN_TITLE);

        // Status slot
        boolean active      = plugin.isEventActive();
        UUID singerId       = plugin.getCurrentSinger();
        // The name is looked up only when a singer is set; with no singer the status text reads
        // "None".
        String singerName   = singerId != null ? resolvePlayerName(singerId) : "None";
        // The queue size is read once and reused in the status lore and on the queue button, so
        // both show the same count.
        int queueSize       = plugin.getSingerQueue().size();

        // The status item in slot 4 passes a null action, so it carries no action key and is
        // display only.
        inv.setItem(4, buildItem(
                active ? Material.LIME_CONCRETE : Material.RED_CONCRETE,
                active ? "&a&lEVENT ACTIVE" : "&c&lEVENT INACTIVE",
                List.of(
                        "&7Singer: &f" + singerName,
                        "&7Judges: &f" + plugin.getJudgeRegistry().size(),
                        "&7Queue:  &f" + queueSize + " waiting"
                ), null));

        // Event control row
        inv.setItem(10, buildItem(Material.GREEN_DYE, "&a&lStart Event",  List.of("&7Begin the karaoke night"), "start-event"));
        inv.setItem(11, buildItem(Material.RED_DYE,   "&c&lStop Event",   List.of("&7End event, send all to spawn"), "stop-event"));
        inv.setItem(12, buildItem(Material.CLOCK,     "&e&lSet Countdown",List.of("&7Set a countdown timer"), "set-countdown"));
        inv.setItem(14, buildItem(Material.GOLD_INGOT,"&6&lDeclare Winner",List.of("&7Announce the top 3 scores"), "declare-winner"));

        // People row
        inv.setItem(19, buildItem(Material.NAME_TAG,       "&d&lSelect Performer", List.of("&7Assign the next singer"), "open-performer-menu"));
        inv.setItem(20, buildItem(Material.GOLDEN_HELMET,  "&e&lManage Judges",    List.of("&7Add or remove judges"), "open-judge-menu"));
        inv.setItem(21, buildItem(Material.PAPER,          "&a&lSinger Queue",     List.of("&7" + queueSize + " players waiting"), "open-queue"));
        inv.setItem(22, buildItem(Material.BOOK,           "&6&lLeaderboard",      List.of("&7View current scores"), "open-leaderboard"));
        inv.setItem(23, buildItem(Material.COMPASS,        "&b&lSetup Locations",  List.of("&7Configure stage positions"), "open-setup"));

        // Special row
        inv.setItem(28, buildItem(Material.TNT,          "&c&lStage Drop",   List.of("&7Drop the floor under the singer"), "trigger-drop"));
        inv.setItem(29, buildItem(Material.IRON_PICKAXE, "&4&lExecution",    List.of("&7Send singer to execution chamber"), "trigger-execution"));

        // Round timer — shows status, click to cancel if running
        long roundTicks = plugin.getRemainingRoundTicks();
        // Any value of zero or below counts as no timer. Only a running timer gets the
        // "stop-round-timer" action; the grey item shown otherwise has none.
        boolean roundRunning = roundTicks > 0;
        if (roundRunning) {
            inv.setItem(30, buildItem(Material.CLOCK, "&6&lRound Timer",
                    List.of("&7Remaining: &e" + KaraokeCommand.formatTicks(roundTicks),
                            "&cClick to cancel"), "stop-round-timer"));
        } else {
            inv.setItem(30, buildItem(Material.GRAY_DYE, "&8Round Timer",
                    List.of("&7No active timer"), null));
        }

        // Navigation
        inv.setItem(49, buildItem(Material.BARRIER, "&c&lClose", List.of(), "close-inventory"));
        // Padding runs after all buttons are placed because it only fills slots that are still
        // null or air, such as slot 13 here.
        fillAir(inv);
        player.openInventory(inv);
    }

    // ==================== SETUP PANEL ====================

    public void openSetupGUI(Player player) {
        // The setup layout uses rows 1, 3, 4 and 5 below a header row of glass panes; slot 53
        // holds the back arrow.
        Inventory inv = Bukkit.createInventory(null, 54, SETUP_TITLE);

        // Row 0: header
        for (int i = 0; i < 9; i++)
            inv.setItem(i, buildItem(Material.CYAN_STAINED_GLASS_PANE, "&b&lKaraoke Setup", List.of(), null));

        // Row 1: main location captures
        inv.setItem(10, setupItem(Material.EMERALD,      "&a&lStage Teleport", "locations.stage-teleport", "store-stage",             "&7Stand here → click to capture"));
        inv.setItem(11, setupItem(Material.GOLD_BLOCK,   "&e&lJudge Bench",    "locations.judge-bench",    "store-judge",             "&7Judges TP here on event start"));
        inv.setItem(12, setupItem(Material.SEA_LANTERN,  "&d&lListener Deck",  "locations.listener-deck",  "store-listener",          "&7Audience TP here on event start"));
        inv.setItem(13, setupItem(Material.NETHER_STAR,  "&f&lSpawn Point",    "locations.spawn",          "store-spawn",             "&7Everyone returns here when event ends"));

        // Row 3: judge display blocks (slots 28-31)
        inv.setItem(28, judgeBlockItem(1));
        inv.setItem(29, judgeBlockItem(2));
        inv.setItem(30, judgeBlockItem(3));
        inv.setItem(31, judgeBlockItem(4));

        // Row 4: trapdoor region
        inv.setItem(37, setupItem(Material.ORANGE_CONCRETE, "&c&lTrap Region Pos 1", "locations.trapdoor-region.pos1", "store-trapdoor-pos1", "&7NW corner of stage floor"));
        inv.setItem(38, setupItem(Material.ORANGE_CONCRETE, "&c&lTrap Region Pos 2", "locations.trapdoor-region.pos2", "store-trapdoor-pos2", "&7SE corner of stage floor"));

        // Row 5: execution
        inv.setItem(46, setupItem(Material.REDSTONE_BLOCK, "&4&lExecution Chamber", "locations.execution-chamber",  "store-execution-chamber", "&7Singer teleports here"));
        inv.setItem(47, setupItem(Material.LEVER,          "&4&lExecution Trigger", "locations.execution-trigger", "store-execution-trigger", "&7Block toggled for redstone"));

        inv.setItem(53, backButton());
        fillAir(inv);
        player.openInventory(inv);
    }

    /**
     * A location counts as set when plugin.resolveLocation returns a non-empty Optional for the
     * config path. For example, a saved "locations.spawn" gives the name suffix " [SET]" and the
     * line "Capture is saved".
     */
    private ItemStack setupItem(Material mat, String name, String locationPath, String action, String hint) {
        boolean captured = plugin.resolveLocation(locationPath).isPresent();
        return buildItem(mat,
                name + (captured ? " &a[SET]" : " &c[NOT SET]"),
                List.of(
                        hint,
                        captured ? "&aCapture is saved" : "&cNot configured yet",
                        "",
                        "&eClick to capture your position"), action);
    }

    /**
     * The ordinal is placed in both the label and the action, so ordinal 3 yields "Judge Display
     * Block 3" with action "store-judge-block-3". The block is lime when set and yellow when not.
     */
    private ItemStack judgeBlockItem(int ordinal) {
        boolean set = plugin.isJudgeDisplayBlockSet(ordinal);
        return buildItem(
                set ? Material.LIME_CONCRETE : Material.YELLOW_CONCRETE,
                "&e&lJudge Display Block " + ordinal + (set ? " &a[SET]" : " &c[NOT SET]"),
                List.of(
                        "&7Look at the display block,",
                        "&7then click to capture it."), "store-judge-block-" + ordinal);
    }

    // ==================== PERFORMER PICKER ====================

    public void openPerformerGUI(Player player, int page) {
        // The performer picker lists online players on pages of 36, in slots 9 to 44. Slots 45 and
        // 53 are kept for page arrows and slot 49 for the back button.
        Inventory inv = Bukkit.createInventory(null, 54, PERFORMER_TITLE);

        for (int i = 0; i < 9; i++)
            inv.setItem(i, buildItem(Material.PURPLE_STAINED_GLASS_PANE, "&d&lSelect Performer", List.of(), null));

        // The online players are copied into a new list so that removing the viewer leaves
        // Bukkit's own collection untouched; the viewer is never offered as a performer.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        players.remove(player);

        int perPage = 36;
        // Worked example: 37 other players give ceil(37/36) = 2 pages. A requested page of 5 is
        // clamped to 1, so from = 36 and to = 37 and one head is shown. With no other players
        // there is still one page, and from and to are both 0.
        int totalPages = Math.max(1, (int) Math.ceil((double) players.size() / perPage));
        // The clamp also turns a negative page into 0, so the page value stored on an arrow can
        // never open a missing page.
        page = Math.max(0, Math.min(page, totalPages - 1));
        int from = page * perPage;
        int to   = Math.min(from + perPage, players.size());

        for (int i = from; i < to; i++) {
            Player target = players.get(i);
            // When no singer is set, getCurrentSinger is compared as a null argument to equals,
            // which is simply false, so every player is shown as a head.
            boolean isSinger = target.getUniqueId().equals(plugin.getCurrentSinger());

            // The current singer is drawn as a lime pane instead of a head but keeps the same
            // "assign-performer" action.
            ItemStack item = isSinger
                    ? buildItem(Material.LIME_STAINED_GLASS_PANE, "&a&l" + target.getName(), List.of("&aCurrently on stage"), "assign-performer")
                    : playerHead(target, "&f&l" + target.getName(), List.of("&7Click to assign as singer"), "assign-performer");

            // The target UUID is added after the item is built, so the item carries both the
            // action key and the player target key.
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().set(plugin.getPlayerTargetKey(),
                        PersistentDataType.STRING, target.getUniqueId().toString());
                item.setItemMeta(meta);
            }
            // Subtracting from maps each page onto slots 9 to 44: entry 36 on page 1 lands in slot
            // 9.
            inv.setItem(9 + (i - from), item);
        }

        // An arrow appears only when a page exists in that direction; each arrow stores its
        // destination page number, not a delta.
        if (page > 0) inv.setItem(45, pageItem("&7<< Prev", "performer-page-prev", page - 1));
        if (page < totalPages - 1) inv.setItem(53, pageItem("&7Next >>", "performer-page-next", page + 1));
        inv.setItem(49, backButton());
        fillAir(inv);
        player.openInventory(inv);
    }

    // ==================== JUDGE MANAGER ====================

    public void openJudgeGUI(Player player, int page) {
        // The judge manager uses the same paging as the performer picker, but the viewer is not
        // removed, so they can toggle themselves.
        Inventory inv = Bukkit.createInventory(null, 54, JUDGE_TITLE);

        for (int i = 0; i < 9; i++)
            inv.setItem(i, buildItem(Material.YELLOW_STAINED_GLASS_PANE, "&e&lManage Judges", List.of(), null));

        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());

        int perPage = 36;
        int totalPages = Math.max(1, (int) Math.ceil((double) players.size() / perPage));
        page = Math.max(0, Math.min(page, totalPages - 1));
        int from = page * perPage;
        int to   = Math.min(from + perPage, players.size());

        for (int i = from; i < to; i++) {
            Player target = players.get(i);
            // Judges are drawn as lime panes with removal lore and everyone else as heads. Both
            // use "toggle-judge", so the click decides add or remove from the current judge state.
            boolean isJudge = plugin.isJudge(target.getUniqueId());

            ItemStack item = isJudge
                    ? buildItem(Material.LIME_STAINED_GLASS_PANE, "&a&l" + target.getName(), List.of("&aCurrently a judge", "&7Click to remove"), "toggle-judge")
                    : playerHead(target, "&f" + target.getName(), List.of("&7Click to make a judge"), "toggle-judge");

            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().set(plugin.getPlayerTargetKey(),
                        PersistentDataType.STRING, target.getUniqueId().toString());
                item.setItemMeta(meta);
            }
            inv.setItem(9 + (i - from), item);
        }

        if (page > 0) inv.setItem(45, pageItem("&7<< Prev", "judge-page-prev", page - 1));
        if (page < totalPages - 1) inv.setItem(53, pageItem("&7Next >>", "judge-page-next", page + 1));
        inv.setItem(49, backButton());
        fillAir(inv);
        player.openInventory(inv);
    }

    // ==================== SINGER QUEUE ====================

    public void openQueueGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, QUEUE_TITLE);

        for (int i = 0; i < 9; i++)
            inv.setItem(i, buildItem(Material.GREEN_STAINED_GLASS_PANE, "&a&lSinger Queue", List.of(), null));

        // Current singer
        UUID singerId = plugin.getCurrentSinger();
        // Slot 4 shows the singer's name, or a grey placeholder with no action when no singer is
        // set.
        inv.setItem(4, singerId != null
                ? buildItem(Material.LIME_CONCRETE, "&a&l" + resolvePlayerName(singerId), List.of("&7Currently on stage"), null)
                : buildItem(Material.GRAY_CONCRETE, "&7No Active Singer", List.of("&7Use Select Performer to assign"), null));

        // Queue entries fill slots 9-44
        List<UUID> queue = plugin.getSingerQueue();
        // Only the first 36 queue entries are drawn, in queue order, filling slots 9 to 44.
        int displayCount = Math.min(queue.size(), 36);
        for (int i = 0; i < displayCount; i++) {
            UUID uuid = queue.get(i);
            String name = resolvePlayerName(uuid);
            // Heads come from getOfflinePlayer because queued players may have logged off. The
            // label number is the index plus one, so index 0 reads "#1".
            ItemStack item = playerHead(Bukkit.getOfflinePlayer(uuid), "&f#" + (i + 1) + " &e" + name, List.of("&7Click to remove from queue"), "queue-remove");
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().set(plugin.getPlayerTargetKey(),
                        PersistentDataType.STRING, uuid.toString());
                item.setItemMeta(meta);
            }
            inv.setItem(9 + i, item);
        }

        // With more than 36 entries, slot 44 is overwritten with a paper counter, which replaces
        // the head placed there for entry 36. With 40 queued, the counter reads "+4 more in
        // queue...".
        if (queue.size() > 36) {
            inv.setItem(44, buildItem(Material.PAPER, "&7+" + (queue.size() - 36) + " more in queue...", List.of(), null));
        }

        // These two queue buttons act on the whole queue, while removing a single player goes
        // through the "queue-remove" head items above.
        inv.setItem(45, buildItem(Material.LIME_DYE, "&a&lNext Singer", List.of("&7Pop from queue and assign"), "queue-advance"));
        inv.setItem(47, buildItem(Material.RED_DYE,  "&c&lClear Queue", List.of("&7Remove all from queue"), "queue-clear"));
        inv.setItem(49, backButton());
        fillAir(inv);
        player.openInventory(inv);
    }

    // ==================== LEADERBOARD ====================

    public void openLeaderboardGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, LEADERBOARD_TITLE);

        for (int i = 0; i < 9; i++)
            inv.setItem(i, buildItem(Material.GOLD_BLOCK, "&6&lLeaderboard", List.of(), null));

        // Judge and audience score keys are merged into one set, so a player scored by only one
        // group still appears, and a player scored by both appears once.
        Set<UUID> all = new HashSet<>(plugin.getJudgeScores().keySet());
        all.addAll(plugin.getAudienceScores().keySet());

        // Players are ordered by combined score, highest first. For example, judge 2.0 plus
        // audience 0.3 gives 2.3, which ranks above 1.5. Ties keep whatever order the HashSet
        // yields, which is not fixed.
        List<UUID> sorted = all.stream()
                .sorted(Comparator.comparing(u ->
                        plugin.getJudgeScores().getOrDefault(u, 0.0) + plugin.getAudienceScores().getOrDefault(u, 0.0),
                        Comparator.reverseOrder()))
                .collect(Collectors.toList());

        // The first three ranks get gold, iron and brick items with matching colour codes; fourth
        // place onward falls back to paper in white.
        Material[] metals = { Material.GOLD_INGOT, Material.IRON_INGOT, Material.BRICK };
        String[] colors = { "&6", "&7", "&c" };
        // At most 36 rows are shown, in slots 9 to 44, so lower-ranked players beyond that are not
        // listed.
        int maxEntries = Math.min(sorted.size(), 36);

        for (int i = 0; i < maxEntries; i++) {
            UUID uuid = sorted.get(i);
            double judgeScore    = plugin.getJudgeScores().getOrDefault(uuid, 0.0);
            double audienceScore = plugin.getAudienceScores().getOrDefault(uuid, 0.0);
            String name = resolvePlayerName(uuid);
            Material mat = i < metals.length ? metals[i] : Material.PAPER;
            String col = i < colors.length ? colors[i] : "&f";

            // String.format with no locale uses the JVM default, so the decimal separator can be a
            // comma on some systems.
            inv.setItem(9 + i, buildItem(mat, col + "#" + (i + 1) + " " + name,
                    List.of(
                            "&7Total: &e" + String.format("%.2f", judgeScore + audienceScore) + " pts",
                            "&7Judges:   &a" + String.format("%.2f", judgeScore),
                            "&7Audience: &b" + String.format("%.2f", audienceScore)
                    ), null));
        }

        // The empty message goes in slot 22 only when nobody has a score, so it never covers a
        // ranked entry.
        if (sorted.isEmpty()) {
            inv.setItem(22, buildItem(Material.PAPER, "&7No scores yet", List.of("&8Scores appear after votes"), null));
        }

        inv.setItem(49, backButton());
        fillAir(inv);
        player.openInventory(inv);
    }

    // ==================== VOTE GUI ====================

    public void openVoteGUI(Player player) {
        // The vote screen has 27 slots, three rows, and shows exactly one of four layouts, checked
        // in order.
        Inventory inv = Bukkit.createInventory(null, 27, VOTE_TITLE);

        UUID singerId = plugin.getCurrentSinger();
        // An inactive event or a missing singer is checked first, so that message takes precedence
        // over the vote and self-vote checks below.
        if (!plugin.isEventActive() || singerId == null) {
            inv.setItem(13, buildItem(Material.BARRIER, "&cNo singer on stage", List.of("&7Wait for a performer"), null));
            fillAir(inv);
            player.openInventory(inv);
            return;
        }
        // hasVoted is keyed by the viewer and the current singer, so a vote for an earlier singer
        // does not block voting for the next one.
        if (plugin.hasVoted(player.getUniqueId(), singerId)) {
            inv.setItem(13, buildItem(Material.LIME_DYE, "&aVote Recorded!",
                    List.of("&7You've already voted for", "&f" + resolvePlayerName(singerId)), null));
            fillAir(inv);
            player.openInventory(inv);
            return;
        }
        // The self-vote check comes after the has-voted check, so a singer already recorded as
        // voting sees "Vote Recorded!" rather than this barrier.
        if (player.getUniqueId().equals(singerId)) {
            inv.setItem(13, buildItem(Material.BARRIER, "&cYou can't vote for yourself", List.of(), null));
            fillAir(inv);
            player.openInventory(inv);
            return;
        }

        String singerName = resolvePlayerName(singerId);
        // The weight shown depends only on isJudge. The point figures in the lore below are text
        // only, and this method records no vote.
        boolean isJudge = plugin.isJudge(player.getUniqueId());
        inv.setItem(4, buildItem(Material.NOTE_BLOCK, "&e&lNow Performing",
                List.of("&f" + singerName, "", isJudge ? "&6You are a judge (high weight)" : "&7Audience vote"), null));
        // YES and NO are the only clickable items here, carrying "vote-yes" and "vote-no"; the
        // note block in slot 4 has no action.
        inv.setItem(11, buildItem(Material.LIME_CONCRETE, "&a&l  YES  ",
                List.of("&7Vote YES for &f" + singerName, isJudge ? "&6+1.0 judge point" : "&7+0.1 audience point"), "vote-yes"));
        inv.setItem(15, buildItem(Material.RED_CONCRETE, "&c&l  NO  ",
                List.of("&7Vote NO for &f" + singerName, isJudge ? "&60 judge points" : "&7-0.1 audience points"), "vote-no"));
        fillAir(inv);
        player.openInventory(inv);
    }

    // ==================== HELPERS ====================

    ItemStack buildItem(Material material, String displayName, List<String> lore, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(Component.text(ChatColor.translateAlternateColorCodes('&', displayName))
                .decoration(TextDecoration.ITALIC, false));
        // An empty lore list is skipped rather than set, so items such as the close button show no
        // lore lines.
        if (!lore.isEmpty()) {
            meta.lore(lore.stream()
                    .map(line -> Component.text(ChatColor.translateAlternateColorCodes('&', line))
                            .decoration(TextDecoration.ITALIC, false))
                    .collect(Collectors.toList()));
        }
        // A null action leaves the menu action key unset, which is how display-only items and
        // headers are marked.
        if (action != null) {
            meta.getPersistentDataContainer().set(
                    plugin.getMenuActionKey(),
                    PersistentDataType.STRING,
                    action);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * This repeats buildItem's naming, lore and action steps but also sets the skull owner so the
     * head shows that player's skin. It is cast to SkullMeta because that is the meta type for
     * PLAYER_HEAD.
     */
    private ItemStack playerHead(OfflinePlayer owner, String displayName, List<String> lore, String action) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (meta == null) return buildItem(Material.PLAYER_HEAD, displayName, lore, action);
        meta.setOwningPlayer(owner);
        meta.displayName(Component.text(ChatColor.translateAlternateColorCodes('&', displayName))
                .decoration(TextDecoration.ITALIC, false));
        if (!lore.isEmpty()) {
            meta.lore(lore.stream()
                    .map(line -> Component.text(ChatColor.translateAlternateColorCodes('&', line))
                            .decoration(TextDecoration.ITALIC, false))
                    .collect(Collectors.toList()));
        }
        if (action != null) {
            meta.getPersistentDataContainer().set(
                    plugin.getMenuActionKey(),
                    PersistentDataType.STRING,
                    action);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The back button always returns to the admin panel through the "open-admin" action, whichever
     * menu it sits in.
     */
    private ItemStack backButton() {
        return buildItem(Material.ARROW, "&7Back", List.of("&8Return to the main panel"), "open-admin");
    }

    /**
     * The page number is stored as an INTEGER under the page data key, beside the prev or next
     * action string.
     */
    private ItemStack pageItem(String label, String action, int targetPage) {
        ItemStack item = buildItem(Material.ARROW, label, List.of(), action);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(
                    plugin.getPageDataKey(),
                    PersistentDataType.INTEGER,
                    targetPage);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A single filler stack with a blank name is built once and passed to every empty slot, so
     * hovering a pad shows no visible name.
     */
    private void fillAir(Inventory inv) {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(" ").decoration(TextDecoration.ITALIC, false));
            filler.setItemMeta(meta);
        }
        // A slot counts as empty when getItem returns null or an AIR stack, so items placed
        // earlier are never replaced.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack slot = inv.getItem(i);
            if (slot == null || slot.getType() == Material.AIR) inv.setItem(i, filler);
        }
    }

    /**
     * The name is taken from the online player first, then from the server's stored offline name.
     * If both are missing, it falls back to the first eight characters of the UUID plus "...",
     * such as "123e4567...".
     */
    private String resolvePlayerName(UUID uuid) {
        var online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : uuid.toString().substring(0, 8) + "...";
    }
}
