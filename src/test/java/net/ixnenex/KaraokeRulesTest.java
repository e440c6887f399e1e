package net.ixnenex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: vote refusals, queue order, permission gates, prompts, traps, persistence. */
class KaraokeRulesTest extends StandInTest {

    /**
     * Counts printed lines that contain the text, for checks that something appears a set number
     * of times or not at all.
     */
    private static long count(List<String> out, String text) {
        return out.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void votesAreRefusedForSelfTwiceAndWithoutSinger() {
        eventWithSinger();
        // Slot 13 of the vote menu shows why voting is barred, or that a vote was recorded.
        assertPrinted(run("Cid /vote"), "13 BARRIER You can't vote for yourself");
        assertPrinted(run("Dan /vote", "Dan click 11", "Dan /vote"), "13 LIME_DYE Vote Recorded!");
        // A vote menu left open while the host changes the stage
        assertPrinted(run("Bob /vote", "Ann /karaoke add singer Bob", "Bob click 11"),
                "[Bob] [Karaoke] You can't vote for yourself.");
        assertPrinted(run("Dan /vote", "Ann /karaoke singer clear", "Dan click 11"),
                "[Dan] No active singer to vote for.");
        assertPrinted(run("Ann /karaoke stop", "Dan /vote"), "13 BARRIER No singer on stage");
    }

    @Test
    void queueKeepsPlacesAndSkipsOfflinePlayers() {
        run("join Ann op", "join Cid", "join Dan");
        List<String> out = run("Ann /karaoke queue add Cid", "Ann /karaoke queue add Dan",
                "Ann /karaoke queue add Cid", "Ann /karaoke queue remove Ann", "Ann /karaoke queue list");
        // Adding Cid again reports his existing place #1 instead of a new place, so no #3 appears.
        assertEquals(2, count(out, "[Ann] Cid added to the queue at #1."));
        assertPrinted(out, "[Ann] Ann is not in the queue.");
        assertEquals(0, count(out, "#3"));
        // queue next passes over Cid, who quit, and puts Dan on stage.
        out = run("Cid quit", "Ann /karaoke queue next");
        assertPrinted(out, "[Ann] (Skipped: Cid is offline)");
        assertPrinted(out, "[Dan] [Karaoke] You're on stage");
    }

    @Test
    void permissionGatesFollowPluginYmlAndAttachments() {
        run("join Ann op", "join Bob", "join Eve");
        player("Bob").addAttachment(null, "karaoke.judge", true);
        player("Eve").addAttachment(null, "karaoke.execute", true);
        // Bob, with karaoke.judge, may read the status but not start; Eve, with karaoke.execute,
        // may drop but not open the panel, and may vote with no attachment until karaoke.vote is
        // set false.
        List<String> out = run("Bob /karaoke status", "Bob /karaoke start", "Eve /karaoke drop", "Eve /karaoke",
                "Eve /vote");
        assertPrinted(out, "[Bob]   Event:     INACTIVE");
        assertPrinted(out, "[Bob] [Karaoke] You don't have permission to do that.");
        assertPrinted(out, "[Eve] No active singer to drop!");
        assertPrinted(out, "[Eve] [Karaoke] You don't have permission to do that.");
        assertPrinted(out, "[Eve] opens Cast Your Vote");
        player("Eve").addAttachment(null, "karaoke.vote", false);
        assertPrinted(run("Eve /vote"), "[Eve] [Karaoke] You don't have permission to do that.");
    }

    @Test
    void countdownRefusesBadDurationsAndThePromptEndsOnCancel() {
        run("join Ann op");
        // Time with no argument shows the usage, and a word with no unit is invalid.
        List<String> out = run("Ann /karaoke time", "Ann /karaoke time soon");
        assertPrinted(out, "[Ann] Usage: /karaoke time <duration>");
        assertPrinted(out, "[Ann] Invalid duration.");
        // An invalid answer to the slot 12 prompt is rejected and the prompt repeated, so its text
        // appears twice.
        out = run("Ann /karaoke", "Ann click 12", "Ann chat soon");
        assertPrinted(out, "[Ann] [!] Invalid format.");
        assertEquals(2, count(out, "Enter countdown duration"));
        // After cancel, 5s is ordinary chat and sets no countdown.
        out = run("Ann chat cancel", "Ann chat 5s");
        assertPrinted(out, "[Ann] <Ann> 5s");
        assertNotPrinted(out, "Countdown set");
    }

    @Test
    void stageDropIsRestoredWhenTheDroppedSingerRespawns() {
        eventWithSinger();
        // Cid dies after the drop, so the slab stays AIR through 200 ticks until he respawns; he
        // is then put back on stage and, 10 ticks later, told so.
        run("setblock 9 63 9 QUARTZ_SLAB", "Ann tp 9 63 9", "Ann /karaoke setup", "Ann click 37", "Ann click 38",
                "Ann /karaoke drop", "Cid die", "tick 200");
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(9, 63, 9).getType());
        assertPrinted(run("Cid respawn"), "[Cid] teleported to world 10.0 64.0 10.0");
        assertPrinted(run("tick 10"), "[Cid] You've been returned to the stage!");
        assertEquals(Material.QUARTZ_SLAB, Bukkit.getWorld("world").getBlockAt(9, 63, 9).getType());
    }

    @Test
    void judgesAndScoresSurviveARestart() {
        eventWithSinger();
        run("Bob /vote", "Bob click 11");
        // A new server on the same folder must still know the judge and the score from data.yml.
        restart();
        List<String> out = run("join Ann op", "join Bob", "join Cid", "Ann /karaoke status", "Ann /karaoke leaderboard");
        assertPrinted(out, "[Ann]   Judges (1): Bob");
        assertPrinted(out, "9 GOLD_INGOT #1 Cid | Total: 1.00 pts");
    }
}
