/*
 * Holds the shared state and files of a karaoke event plugin: judges, a first-in first-out singer
 * queue, judge and audience score totals per singer, voter sets per singer, saved stage blocks and
 * the countdown, round and stage-restore tasks. onEnable loads config.yml and data.yml and
 * restores judges and scores. It then registers one KaraokeCommand as executor and tab completer
 * of karaoke and vote and as event listener. Judges are saved to data.yml as soon as they change,
 * and scores only through saveScoresToData or clearSessionData. Locations go to config.yml, while
 * queue, voters, stage blocks and timers live only in memory. Role changes run configured console
 * commands, and exportEventLog appends a summary to event-log.txt.
 */
package net.ixnenex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Main class: keeps the event state, settings and files; all event logic lives in {@link KaraokeCommand}. */
public final class KaraokePlugin extends JavaPlugin {

    /**
     * The three keys (menu-action, player-target and page) are created in onEnable with this
     * plugin as owner, so they are null before it runs.
     */
    private NamespacedKey menuActionKey;
    private NamespacedKey playerTargetKey;
    private NamespacedKey pageDataKey;

    /**
     * data mirrors data.yml in the plugin folder; only saveData writes it back.
     */
    private File dataFile;
    private YamlConfiguration data;

    /**
     * Neither flag nor the current singer is written to data.yml, so each starts as false or null
     * when the plugin is created.
     */
    private boolean eventActive;
    private UUID currentSinger;
    private boolean singerDropped;

    /**
     * Judge UUIDs are kept as strings, the same form as the judges list in data.yml; insertion
     * order is kept and addJudge refuses repeats.
     */
    private final List<String> judgeRegistry = new ArrayList<>();
    /**
     * The head is the next singer; addToQueue keeps each UUID at most once.
     */
    private final List<UUID> singerQueue = new ArrayList<>();
    /**
     * Singer to score total; saveScoresToData stores these under scores.judge and scores.audience.
     */
    private final Map<UUID, Double> judgeScores = new HashMap<>();
    private final Map<UUID, Double> audienceScores = new HashMap<>();
    /** Singer → players who voted for them. */
    private final Map<UUID, Set<UUID>> voters = new HashMap<>();
    /**
     * Original material per stage block under the key world:x:y:z, in first-saved order; saving
     * the same block again replaces its material but keeps its position.
     */
    private final Map<String, Material> savedStageBlocks = new LinkedHashMap<>();

    /**
     * Both countdownTask and roundTimerTask pair with a remaining tick count that their cancel
     * method zeroes when it drops the handle.
     */
    private BukkitTask countdownTask;
    private long remainingCountdownTicks;
    private BukkitTask roundTimerTask;
    private long remainingRoundTicks;
    private BukkitTask stageRestoreTask;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml only when none exists yet, so edits made on disk are kept.
        saveDefaultConfig();
        dataFile = new File(getDataFolder(), "data.yml");
        // A missing data.yml loads as an empty configuration and is created by the first saveData.
        data = YamlConfiguration.loadConfiguration(dataFile);
        judgeRegistry.addAll(data.getStringList("judges"));
        // Scores are restored at startup, so the session totals survive a restart until
        // clearSessionData.
        loadScores("scores.judge", judgeScores);
        loadScores("scores.audience", audienceScores);

        menuActionKey = new NamespacedKey(this, "menu-action");
        playerTargetKey = new NamespacedKey(this, "player-target");
        pageDataKey = new NamespacedKey(this, "page");

        // One instance serves both commands and the listener, so all three share its state;
        // getCommand gives null for a name not declared in plugin.yml, and that would throw here.
        KaraokeCommand command = new KaraokeCommand(this);
        for (String name : List.of("karaoke", "vote")) {
            getCommand(name).setExecutor(command);
            getCommand(name).setTabCompleter(command);
        }
        Bukkit.getPluginManager().registerEvents(command, this);
    }

    // ==================== KEYS ====================

    public NamespacedKey getMenuActionKey() { return menuActionKey; }
    public NamespacedKey getPlayerTargetKey() { return playerTargetKey; }
    public NamespacedKey getPageDataKey() { return pageDataKey; }

    // ==================== MESSAGES ====================

    public String colorize(String key) {
        // Prefix and message are joined before translation, so an & code in the prefix carries
        // into the message; a missing message key yields the prefix alone.
        return ChatColor.translateAlternateColorCodes('&',
                getConfig().getString("messages.prefix", "") + getConfig().getString("messages." + key, ""));
    }

    public void broadcastMessages(String key) {
        Bukkit.broadcastMessage(colorize(key));
    }

    public void reloadPluginConfig() {
        // Rereads config.yml from disk; stored locations are not lost because storeLocation saves
        // at once.
        reloadConfig();
    }

    // ==================== EVENT STATE ====================

    public boolean isEventActive() { return eventActive; }
    public void setEventActive(boolean eventActive) { this.eventActive = eventActive; }
    public UUID getCurrentSinger() { return currentSinger; }
    public void setCurrentSinger(UUID currentSinger) { this.currentSinger = currentSinger; }

    // ==================== JUDGES ====================

    public List<String> getJudgeRegistry() { return judgeRegistry; }

    /**
     * Compares string forms, matching how judgeRegistry stores judges.
     */
    public boolean isJudge(UUID id) {
        return judgeRegistry.contains(id.toString());
    }

    /**
     * An existing judge returns false with nothing written; otherwise the whole list replaces
     * judges in data.yml and is saved immediately.
     */
    public boolean addJudge(UUID id) {
        if (isJudge(id)) return false;
        judgeRegistry.add(id.toString());
        data.set("judges", judgeRegistry);
        saveData();
        return true;
    }

    public boolean removeJudge(UUID id) {
        // An id not listed returns false and nothing is written.
        if (!judgeRegistry.remove(id.toString())) return false;
        data.set("judges", judgeRegistry);
        saveData();
        return true;
    }

    // ==================== QUEUE ====================

    public List<UUID> getSingerQueue() { return singerQueue; }

    /** @return the 1-based position; a player already queued keeps his place. */
    public int addToQueue(UUID id) {
        // Example: with queue [A, B], adding C returns 3, while adding A again returns 1 and
        // leaves the queue unchanged.
        if (!singerQueue.contains(id)) singerQueue.add(id);
        return singerQueue.indexOf(id) + 1;
    }

    public boolean removeFromQueue(UUID id) {
        return singerQueue.remove(id);
    }

    public Optional<UUID> pollQueue() {
        // Takes the head, so singers go in arrival order; an empty queue gives Optional.empty
        // instead of throwing.
        return singerQueue.isEmpty() ? Optional.empty() : Optional.of(singerQueue.remove(0));
    }

    // ==================== VOTES AND SCORES ====================

    public Map<UUID, Double> getJudgeScores() { return judgeScores; }
    public Map<UUID, Double> getAudienceScores() { return audienceScores; }

    public boolean hasVoted(UUID voter, UUID singer) {
        // A singer with no votes falls back to an empty set, so the check is false and no entry is
        // created.
        return voters.getOrDefault(singer, Set.of()).contains(voter);
    }

    public void recordVote(UUID voter, UUID singer) {
        // The set ignores repeats, so a voter counts once per singer; votes are never written to
        // data.yml.
        voters.computeIfAbsent(singer, s -> new HashSet<>()).add(voter);
    }

    public void clearVotersForSinger(UUID singer) { voters.remove(singer); }
    public void clearAllVoters() { voters.clear(); }

    public void saveScoresToData() {
        // Dropping the whole scores section first makes the file match the maps, so a singer no
        // longer in a map also disappears from data.yml.
        data.set("scores", null);
        judgeScores.forEach((id, score) -> data.set("scores.judge." + id, score));
        audienceScores.forEach((id, score) -> data.set("scores.audience." + id, score));
        saveData();
    }

    public void clearSessionData() {
        // Clearing both maps and then saving leaves data.yml with no scores section.
        judgeScores.clear();
        audienceScores.clear();
        saveScoresToData();
    }

    private void loadScores(String path, Map<UUID, Double> into) {
        ConfigurationSection section = data.getConfigurationSection(path);
        if (section == null) return;
        // Each key must be a UUID string, or UUID.fromString throws out of onEnable; a value that
        // is not a number loads as 0.0.
        for (String id : section.getKeys(false)) into.put(UUID.fromString(id), section.getDouble(id, 0.0));
    }

    private void saveData() {
        // A failed write is only logged, so callers carry on and memory stays ahead of the file
        // until the next successful save.
        try {
            data.save(dataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save data.yml: " + e.getMessage());
        }
    }

    public void exportEventLog(String reason, List<String> judgeUuids, String winnerName, double topScore) {
        // Time is cut to whole seconds; an entry has a header, a judge line, a winner line and one
        // line per singer, and ends with a blank line.
        StringBuilder entry = new StringBuilder("[" + LocalDateTime.now().withNano(0) + "] " + reason + "\n");
        // Every judge entry must be a UUID string, or UUID.fromString throws.
        entry.append("  Judges: ").append(judgeUuids.stream().map(s -> nameOf(UUID.fromString(s)))
                .collect(Collectors.joining(", "))).append('\n');
        // One decimal place: a topScore of 17.5 prints as " (17.5 pts)".
        entry.append("  Winner: ").append(winnerName).append(String.format(" (%.1f pts)%n", topScore));
        // The union lists singers scored by only one side, and the missing side prints as 0.0;
        // HashSet order means singer lines have no fixed order.
        Set<UUID> singers = new HashSet<>(judgeScores.keySet());
        singers.addAll(audienceScores.keySet());
        for (UUID id : singers) {
            entry.append(String.format("  %s: judges %.1f, audience %.1f%n", nameOf(id),
                    judgeScores.getOrDefault(id, 0.0), audienceScores.getOrDefault(id, 0.0)));
        }
        try {
            // CREATE with APPEND adds to the end of the file and creates it on the first export;
            // on failure the entry is logged as lost, not retried.
            Files.writeString(new File(getDataFolder(), "event-log.txt").toPath(), entry + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            getLogger().severe("Could not write the event log: " + e.getMessage());
        }
    }

    private String nameOf(UUID id) {
        // A player the server has never seen has no name, so the UUID string is printed instead.
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name != null ? name : id.toString();
    }

    // ==================== LOCATIONS ====================

    public void storeLocation(String path, Location loc) {
        // loc must have a world; each field goes under path, and saveConfig writes config.yml at
        // once.
        getConfig().set(path + ".world", loc.getWorld().getName());
        getConfig().set(path + ".x", loc.getX());
        getConfig().set(path + ".y", loc.getY());
        getConfig().set(path + ".z", loc.getZ());
        getConfig().set(path + ".yaw", loc.getYaw());
        getConfig().set(path + ".pitch", loc.getPitch());
        saveConfig();
    }

    public Optional<Location> resolveLocation(String path) {
        // An unset path reads the world name as empty, Bukkit.getWorld finds nothing and the
        // result is empty, the same as for an unloaded world.
        World world = Bukkit.getWorld(getConfig().getString(path + ".world", ""));
        if (world == null) return Optional.empty();
        // Unset coordinates read as 0; yaw and pitch are read as doubles and narrowed back to
        // float.
        return Optional.of(new Location(world,
                getConfig().getDouble(path + ".x", 0), getConfig().getDouble(path + ".y", 0),
                getConfig().getDouble(path + ".z", 0), (float) getConfig().getDouble(path + ".yaw", 0),
                (float) getConfig().getDouble(path + ".pitch", 0)));
    }

    private static String judgeBlockPath(int ordinal) {
        // Ordinal 2 maps to locations.judge-blocks.2, the path shared by the store, check and set
        // methods below.
        return "locations.judge-blocks." + ordinal;
    }

    public void storeJudgeDisplayBlock(int ordinal, Location loc) {
        storeLocation(judgeBlockPath(ordinal), loc);
    }

    public boolean isJudgeDisplayBlockSet(int ordinal) {
        return resolveLocation(judgeBlockPath(ordinal)).isPresent();
    }

    public void setJudgeDisplayBlock(int ordinal, Material material) {
        // Does nothing for an ordinal with no stored location or with an unloaded world.
        resolveLocation(judgeBlockPath(ordinal)).ifPresent(loc -> loc.getBlock().setType(material));
    }

    public void resetJudgeDisplayBlocks() {
        // Only ordinals 1 to 4 are reset to gray concrete; unset ones are skipped.
        for (int ordinal = 1; ordinal <= 4; ordinal++) setJudgeDisplayBlock(ordinal, Material.GRAY_CONCRETE);
    }

    // ==================== STAGE DROP ====================

    public void saveStageBlock(Location loc, Material material) {
        // Block coordinates are floored, so x 10.7, y 64.0, z -3.2 in world gives world:10:64:-4.
        savedStageBlocks.put(loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":"
                + loc.getBlockZ(), material);
    }

    /**
     * Returns the live map rather than a copy; it stays non-empty until clearSavedStageBlocks
     * runs.
     */
    public Map<String, Material> getSavedStageBlocks() { return savedStageBlocks; }
    public boolean hasSavedStageBlocks() { return !savedStageBlocks.isEmpty(); }
    public void clearSavedStageBlocks() { savedStageBlocks.clear(); }
    public boolean isSingerDropped() { return singerDropped; }
    public void setSingerDropped(boolean singerDropped) { this.singerDropped = singerDropped; }
    public void setStageRestoreTask(BukkitTask task) { stageRestoreTask = task; }

    public void cancelStageRestoreTask() {
        // Works with no task set; nulling the handle keeps a later call from cancelling the same
        // task again.
        if (stageRestoreTask != null) stageRestoreTask.cancel();
        stageRestoreTask = null;
    }

    // ==================== TIMERS ====================

    public void setCountdownTask(BukkitTask task) { countdownTask = task; }
    public long getRemainingCountdownTicks() { return remainingCountdownTicks; }
    public void setRemainingCountdownTicks(long ticks) { remainingCountdownTicks = ticks; }

    /** The countdown just set shows its remaining time at once. */
    public void updateCountdown(long ticks, String raw) {
        remainingCountdownTicks = ticks;
    }

    public void cancelCountdownTask() {
        // Zeroing the ticks as well means getRemainingCountdownTicks reads 0 after a cancel.
        if (countdownTask != null) countdownTask.cancel();
        countdownTask = null;
        remainingCountdownTicks = 0;
    }

    public void setRoundTimerTask(BukkitTask task) { roundTimerTask = task; }
    public long getRemainingRoundTicks() { return remainingRoundTicks; }
    public void setRemainingRoundTicks(long ticks) { remainingRoundTicks = ticks; }

    public void cancelRoundTimer() {
        // Same pattern as the countdown: the handle becomes null and the remaining round ticks
        // become 0.
        if (roundTimerTask != null) roundTimerTask.cancel();
        roundTimerTask = null;
        remainingRoundTicks = 0;
    }

    // ==================== ROLES ====================

    public void applyJudgeRole(String player) { runRoleCommand("judge-add", player, 0); }
    public void removeJudgeRole(String player) { runRoleCommand("judge-remove", player, 0); }
    public void applyJudgeSuffix(String player, int ordinal) { runRoleCommand("judge-suffix", player, ordinal); }
    public void clearJudgeSuffix(String player) { runRoleCommand("judge-suffix-clear", player, 0); }
    public void applySingerRole(String player) { runRoleCommand("singer-add", player, 0); }
    public void removeSingerRole(String player) { runRoleCommand("singer-remove", player, 0); }

    public void applyListenerRoleGlobal() {
        // Covers only players online at the call; anyone who joins later gets nothing from it.
        for (Player online : Bukkit.getOnlinePlayers()) runRoleCommand("listener-add", online.getName(), 0);
    }

    public void clearListenerRoleGlobal() {
        for (Player online : Bukkit.getOnlinePlayers()) runRoleCommand("listener-remove", online.getName(), 0);
    }

    /** Runs the console command of role-commands.&lt;key&gt;, if one is set. */
    private void runRoleCommand(String key, String player, int ordinal) {
        // Example: with role-commands.judge-suffix set to "suffix {player} {ordinal}", player p1
        // and ordinal 2, the console runs "suffix p1 2".
        String template = getConfig().getString("role-commands." + key, "");
        // A missing or blank template turns that role step off.
        if (template.isBlank()) return;
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                template.replace("{player}", player).replace("{ordinal}", String.valueOf(ordinal)));
    }
}
