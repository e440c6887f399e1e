package net.ixnenex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the plugin in a new folder and drives it with console lines. */
abstract class StandInTest {
    /**
     * Each test gets an empty folder, and restart keeps it, so plugin files carry over.
     */
    @TempDir
    Path folder;
    StandInServer server;

    @BeforeEach
    void startServer() {
        server = new StandInServer(folder.toFile());
    }

    /** A new server on the same folder, as after a restart. */
    void restart() {
        startServer();
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) {
        // Only lines printed after this call began are returned.
        int from = server.output().size();
        server.run(lines);
        // Copied, because a subList view must not be used once the server adds more output.
        return new ArrayList<>(server.output().subList(from, server.output().size()));
    }

    Player player(String name) {
        return Bukkit.getPlayer(name);
    }

    Path pluginFile(String name) {
        return folder.resolve("plugins/Karaoke/" + name);
    }

    /**
     * Plain text replace of every match; if the text is absent, nothing changes and nothing fails.
     */
    void editConfig(String from, String to) throws IOException {
        Path config = pluginFile("config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    /** Ann captures stage (10 64 10), judge bench (20 64 0), listener deck (0 64 20) and spawn (0 64 0). */
    void setUpStage() {
        run("Ann /karaoke setup", "Ann tp 10 64 10", "Ann click 10", "Ann tp 20 64 0", "Ann click 11",
                "Ann tp 0 64 20", "Ann click 12", "Ann tp 0 64 0", "Ann click 13");
    }

    /** Ann (op) hosts, Bob judges, Cid sings, Dan listens. */
    void eventWithSinger() {
        run("join Ann op", "join Bob", "join Cid", "join Dan");
        setUpStage();
        run("Ann /karaoke add judge Bob", "Ann /karaoke start", "Ann /karaoke add singer Cid");
    }

    static void assertPrinted(List<String> out, String text) {
        // A containment match, so the text may be any part of one line.
        assertTrue(out.stream().anyMatch(line -> line.contains(text)),
                () -> "not printed: " + text + "\n" + String.join("\n", out));
    }

    static void assertNotPrinted(List<String> out, String text) {
        assertFalse(out.stream().anyMatch(line -> line.contains(text)), () -> "printed: " + text);
    }
}
