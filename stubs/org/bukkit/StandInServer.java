// Part of the stand-in for the Paper server: loads the plugin like a server (plugin.yml -> main -> onEnable),
// keeps players, the world, commands and the scheduler, prints what players and the world would show,
// and runs the console: one line, one action (the same calls the tests use).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private final List<String> output = new ArrayList<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> known = new HashMap<>();
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final File pluginFolder;

    /** Starts a server in that folder and enables the plugin found on the classpath. */
    @SuppressWarnings("unchecked")
    public StandInServer(File serverFolder) {
        // Silently replaces any earlier server, whereas Bukkit.setServer refuses to redefine the
        // singleton.
        Bukkit.server = this;
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("plugin.yml could not be read", e);
        }
        pluginFolder = new File(serverFolder, "plugins/" + description.get("name"));
        ((Map<String, Object>) description.get("commands")).keySet()
                .forEach(name -> commands.put(name, new Command(name)));
        ((Map<String, Map<String, Object>>) description.get("permissions"))
                .forEach((node, permission) -> permissionDefaults.put(node, String.valueOf(permission.get("default"))));
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                    .getDeclaredConstructor().newInstance();
            plugin.onEnable();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("main of plugin.yml could not be created", e);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"));
        server.print("Stand-in Paper server running with the plugin. One line, one action: join NAME [op] | "
                + "NAME /command | NAME tab /command | NAME chat TEXT | NAME click SLOT | NAME tp X Y Z | "
                + "NAME look X Y Z | NAME die | NAME respawn | NAME quit | setblock X Y Z MATERIAL | "
                + "block X Y Z | tick N | console COMMAND");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!line.isBlank()) server.run(line);
            } catch (RuntimeException e) {
                server.print("error: " + e);
            }
        }
    }

    // ==================== CONSOLE ====================

    public void run(String... lines) {
        for (String line : lines) {
            String[] head = line.split(" ", 2);
            String rest = head.length > 1 ? head[1] : "";
            String[] words = rest.trim().split(" +");
            switch (head[0]) {
                case "join" -> join(words[0], words.length > 1 && words[1].equals("op"));
                case "tick" -> {
                    for (int i = Integer.parseInt(words[0]); i > 0; i--) scheduler.tick();
                }
                case "console" -> dispatchCommand(console, rest.replaceFirst("^/", ""));
                case "setblock" -> blockAt(words).setType(Material.valueOf(words[3].toUpperCase(Locale.ROOT)));
                case "block" -> print("[world] block " + rest.trim() + " is " + blockAt(words).getType());
                default -> {
                    Player player = getPlayer(head[0]);
                    if (player == null) print("no online player " + head[0]);
                    else act(player, rest);
                }
            }
        }
    }

    private void act(Player player, String action) {
        if (action.startsWith("/")) {
            player.performCommand(action.substring(1).trim());
            return;
        }
        String[] parts = action.split(" ", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        String[] words = argument.trim().split(" +");
        switch (parts[0]) {
            case "tab" -> print("[" + player.getName() + "] tab: " + String.join(", ", tabComplete(player, argument)));
            case "chat" -> player.chat(argument);
            case "click" -> player.click(Integer.parseInt(words[0]));
            case "tp" -> player.teleport(at(words));
            case "look" -> player.lookAt(at(words));
            case "die" -> player.die();
            case "respawn" -> player.respawn();
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                online.remove(player.getName().toLowerCase(Locale.ROOT));
                player.quit();
            }
            default -> print("unknown action: " + action);
        }
    }

    private void join(String name, boolean op) {
        if (getPlayer(name) != null) {
            print(name + " is already online");
            return;
        }
        Player player = new Player(name, op, world.getSpawnLocation());
        online.put(name.toLowerCase(Locale.ROOT), player);
        known.put(player.getUniqueId(), player);
        print("[" + name + "] joined the game" + (op ? " (op)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private Location at(String[] xyz) {
        return new Location(world, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
    }

    private Block blockAt(String[] xyz) {
        return at(xyz).getBlock();
    }

    /** What the command's completer offers for a typed line such as "/karaoke qu". */
    public List<String> tabComplete(CommandSender sender, String typed) {
        String[] parts = typed.replaceFirst("^/", "").split(" ", -1);
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ");
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            // An unregistered command is only printed and returns false, whereas a Paper server
            // also searches its own commands and those of other plugins.
            print("[" + (sender instanceof Player player ? player.getName() : "console") + "] runs /" + commandLine);
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ==================== OUTPUT ====================

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Every line printed since the server started. */
    public List<String> output() { return output; }

    public static String plain(Component component) {
        return ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(component));
    }

    // ==================== SERVER STATE ====================

    public File pluginFolder() { return pluginFolder; }
    public Command getCommand(String name) { return commands.get(name); }

    /** "true", "false" or "op" from plugin.yml; an undeclared node is for ops only. */
    public String permissionDefault(String node) { return permissionDefaults.getOrDefault(node, "op"); }

    public Collection<Player> getOnlinePlayers() { return online.values(); }
    /**
     * Exact name match ignoring case only, whereas Bukkit's getPlayer(String) falls back to the
     * closest online name starting with the given text.
     */
    public Player getPlayer(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) { return known.getOrDefault(id, new OfflinePlayer(id, null)); }
    /**
     * Only one world, named world, exists here, whereas a Paper server can have several worlds
     * loaded.
     */
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public List<World> getWorlds() { return List.of(world); }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
}
