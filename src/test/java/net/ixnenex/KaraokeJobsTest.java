package net.ixnenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** One test a job (../shared/jobs.md), through the plugin as the stand-in server loads it. */
class KaraokeJobsTest extends StandInTest {

    private Material blockAt(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    /** Bob (judge) votes YES for Cid, then Dan sings and Ann votes YES for him. */
    private void twoSingersVoted() {
        eventWithSinger();
        // Ann is not on the judging panel, so her YES for Dan counts as an audience vote; j12 and
        // j13 rely on the result, 1.0 judge points for Cid and 0.1 audience points for Dan.
        run("Bob /vote", "Bob click 11", "Ann /karaoke add singer Dan", "Ann /vote", "Ann click 11");
    }

    @Test
    void j1PluginStartsAndAnswers() {
        // config.yml must already exist when the server has only been started, before any command
        // runs.
        assertTrue(Files.exists(pluginFile("config.yml")));
        // Bob has neither op nor an attachment, so he is refused, the console is refused as a
        // non-player, and slot 49 of Ann's panel closes it.
        List<String> out = run("join Ann op", "join Bob", "Bob /karaoke", "console karaoke", "Ann /karaoke",
                "Ann click 49");
        assertPrinted(out, "[Bob] [Karaoke] You don't have permission to do that.");
        assertPrinted(out, "[console] Only players can run Karaoke commands.");
        assertPrinted(out, "[Ann] closes the inventory");
    }

    @Test
    void j2ControlPanelShowsStatusAndRoutesEveryButton() {
        run("join Ann op", "join Bob");
        // With karaoke.judge attached, Bob may open the panel, whose slot 4 shows the idle state:
        // no event, no singer, no judges, an empty queue.
        player("Bob").addAttachment(null, "karaoke.judge", true);
        assertPrinted(run("Bob /karaoke"), "4 RED_CONCRETE EVENT INACTIVE | Singer: None | Judges: 0 | Queue:  0 waiting");
        // Each entry is a slot followed by the text its click must print; buttons that need an
        // event, singer or score give their refusal because none exists, and 11's "No active event
        // to stop!" is checked before 10 starts an event.
        for (String route : List.of("19 opens Select Performer", "20 opens Manage Judges", "21 opens Singer Queue",
                "22 opens Leaderboard", "23 opens Karaoke Setup", "14 No scores recorded yet.",
                "28 No active singer to drop!", "29 No active singer to execute!", "11 No active event to stop!",
                "12 [Karaoke] Enter countdown duration", "10 Event started!", "49 closes the inventory")) {
            // A limit of 2 splits only at the first space, so the expected text keeps its own
            // spaces.
            String[] slotAndText = route.split(" ", 2);
            // A click may open another menu or close the panel, so the panel is reopened before
            // every click.
            run("Ann /karaoke");
            assertPrinted(run("Ann click " + slotAndText[0]), "[Ann] " + slotAndText[1]);
        }
    }

    @Test
    void j3SetupCapturesLocationsThatOutliveReloadAndRestart() {
        // Ann stands at 10 64 10 while looking at the gold block at 30 64 30: slot 10 stores where
        // she stands, slot 28 the block she looks at.
        run("join Ann op", "setblock 30 64 30 GOLD_BLOCK", "Ann look 30 64 30", "Ann tp 10 64 10", "Ann /karaoke setup");
        List<String> out = run("Ann click 10", "Ann click 28");
        assertPrinted(out, "10 EMERALD Stage Teleport [SET]");
        assertPrinted(out, "28 LIME_CONCRETE Judge Display Block 1 [SET]");
        // The capture is already on disk, so the file shows x 10 for the stage and z 30 for judge
        // block 1.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(pluginFile("config.yml").toFile());
        assertEquals(10.0, config.getDouble("locations.stage-teleport.x", 0));
        assertEquals(30.0, config.getDouble("locations.judge-blocks.1.z", 0));

        // Both a reload and a new server on the same folder must still report the captured
        // locations as [SET].
        run("Ann /karaoke reload");
        assertPrinted(run("Ann /karaoke setup"), "10 EMERALD Stage Teleport [SET]");
        restart();
        assertPrinted(run("join Ann op", "Ann /karaoke setup"), "28 LIME_CONCRETE Judge Display Block 1 [SET]");
    }

    @Test
    void j4ReloadUsesTheEditedMessage() throws IOException {
        run("join Ann op", "join Bob", "Bob /karaoke");
        // editConfig rewrites config.yml on disk; Bob sees the new wording only after /karaoke
        // reload.
        editConfig("You don't have permission to do that.", "Hosts only!");
        assertPrinted(run("Ann /karaoke reload"), "[Ann] Configuration reloaded.");
        assertPrinted(run("Bob /karaoke"), "[Bob] [Karaoke] Hosts only!");
    }

    @Test
    void j5StartGivesRolesTeleportsAnnouncesAndRunsCommands() throws IOException {
        run("join Ann op", "join Bob", "join Cid");
        setUpStage();
        // {player} in an on-start command is filled with a player's name, as the /warp stage Cid
        // line shows.
        editConfig("on-start: []", "on-start: [\"warp stage {player}\"]");
        // The reload is needed so the edited on-start list is read.
        run("Ann /karaoke add judge Bob", "Ann /karaoke reload");
        List<String> out = run("Ann /karaoke start");
        // Cid, not a judge, is granted the listener group, and Bob gets the judge group plus a
        // numbered [Judge 1] suffix; judges then go to the bench at 20 64 0 and listeners to the
        // deck at 0 64 20.
        assertPrinted(out, "[console] runs /lp user Cid parent add listener");
        assertPrinted(out, "[console] runs /lp user Bob parent add judge");
        assertPrinted(out, "[console] runs /lp user Bob meta setsuffix 100 \" &6[Judge 1]\"");
        assertPrinted(out, "[Bob] teleported to world 20.0 64.0 0.0");
        assertPrinted(out, "[Cid] teleported to world 0.0 64.0 20.0");
        assertPrinted(out, "[Cid] [Karaoke] Karaoke night has begun!");
        assertPrinted(out, "[Cid] title: Karaoke Night | The event has begun!");
        assertPrinted(out, "[Cid] sound: BLOCK_BEACON_ACTIVATE");
        assertPrinted(out, "[Cid] runs /warp stage Cid");
        assertPrinted(run("Ann /karaoke start"), "[Ann] The event is already active!");
    }

    @Test
    void j6StopRemovesRolesSendsToSpawnAndLogs() throws IOException {
        eventWithSinger();
        List<String> out = run("Ann /karaoke stop");
        // Stop takes back each group given at start, sends players to the captured spawn at 0 64
        // 0, tells everyone, and writes a record naming the judges to event-log.txt.
        assertPrinted(out, "[console] runs /lp user Cid parent remove singer");
        assertPrinted(out, "[console] runs /lp user Bob parent remove judge");
        assertPrinted(out, "[console] runs /lp user Dan parent remove listener");
        assertPrinted(out, "[Cid] teleported to world 0.0 64.0 0.0");
        assertPrinted(out, "[Dan] [Karaoke] Karaoke night is over.");
        String log = Files.readString(pluginFile("event-log.txt"));
        assertTrue(log.contains("Event stopped manually") && log.contains("Judges: Bob"), log);
        assertPrinted(run("Ann /karaoke stop"), "[Ann] No active event to stop!");
    }

    @Test
    void j7CountdownAnnouncesTicksDownAndStartsTheEvent() {
        run("join Ann op", "join Bob");
        // 1m 30s is 1800 ticks at 20 ticks a second.
        List<String> out = run("Ann /karaoke time 1m 30s", "Ann /karaoke status");
        assertPrinted(out, "[Bob] [Karaoke] Karaoke night starts in 1m 30s!");
        assertPrinted(out, "[Bob] title: Karaoke Night | Starting in 1M 30S");
        assertPrinted(out, "Countdown: 1m 30s");
        // After 600 ticks, 1200 remain, which the title shows as 1m 0s.
        assertPrinted(run("tick 600"), "[Bob] title: Karaoke Night | 1m 0s remaining");
        // 1180 more ticks leave 20, one second, so the title counts 1 and the event has not begun
        // yet.
        out = run("tick 1180");
        assertPrinted(out, "[Bob] title: 1 | Get ready for Karaoke!");
        assertNotPrinted(out, "has begun");
        // The last 20 ticks end the countdown and start the event within the same run.
        out = run("tick 20");
        assertPrinted(out, "[Bob] [Karaoke] The countdown is over");
        assertPrinted(out, "[Bob] [Karaoke] Karaoke night has begun!");
        // Slot 12 prompts for a duration and Ann's next chat line is taken as the answer; 5s is
        // 100 ticks, after which the event begins again.
        out = run("Ann /karaoke stop", "Ann /karaoke", "Ann click 12", "Ann chat 5s");
        assertPrinted(out, "[Ann] Countdown set to 5s and started.");
        assertPrinted(run("tick 100"), "[Bob] [Karaoke] Karaoke night has begun!");
    }

    @Test
    void j8JudgesAreKeptInDataAndManagedFromThePanel() throws IOException {
        run("join Ann op", "join Bob");
        String bob = player("Bob").getUniqueId().toString();
        // Adding Bob a second time is refused, and Zed is refused as not online.
        List<String> out = run("Ann /karaoke add judge Bob", "Ann /karaoke add judge Bob", "Ann /karaoke add judge Zed");
        assertPrinted(out, "[Bob] [Karaoke] You are now a karaoke judge.");
        assertPrinted(out, "[Ann] Bob added to the judging panel.");
        assertPrinted(out, "[Ann] Bob is already a judge!");
        assertPrinted(out, "[Ann] That player is not online!");
        // data.yml holds Bob's UUID while he judges, and no longer holds it after his removal.
        assertTrue(Files.readString(pluginFile("data.yml")).contains(bob));

        out = run("Ann /karaoke remove judge Bob", "Ann /karaoke remove judge Bob");
        // Removal strips both the judge suffix and the judge group; a second removal is refused.
        assertPrinted(out, "[console] runs /lp user Bob meta removesuffix 100");
        assertPrinted(out, "[console] runs /lp user Bob parent remove judge");
        assertPrinted(out, "[Ann] Bob is not a judge!");
        assertFalse(Files.readString(pluginFile("data.yml")).contains(bob));

        // 37 extra players push the candidate list past the first page; slot 53 turns the page,
        // where slot 9 holds P35 and clicking it makes P35 a judge.
        for (int i = 1; i <= 37; i++) run("join P" + i);
        out = run("Ann /karaoke", "Ann click 20", "Ann click 53", "Ann click 9");
        assertPrinted(out, "9 PLAYER_HEAD P35 | Click to make a judge");
        assertPrinted(out, "[Ann] P35 added to judges.");
    }

    @Test
    void j9SingerTakesAndLeavesTheStage() {
        run("join Ann op", "join Bob", "join Cid");
        setUpStage();
        run("Ann /karaoke start");
        // Adding a singer grants the singer group and moves Cid to the stage at 10 64 10.
        List<String> out = run("Ann /karaoke add singer Cid");
        assertPrinted(out, "[console] runs /lp user Cid parent add singer");
        assertPrinted(out, "[Cid] teleported to world 10.0 64.0 10.0");
        assertPrinted(out, "[Cid] [Karaoke] You're on stage, sing your heart out!");
        // Removal returns Cid to the listener deck at 0 64 20, so the following clear finds no
        // singer.
        out = run("Ann /karaoke remove singer Cid", "Ann /karaoke singer clear");
        assertPrinted(out, "[console] runs /lp user Cid parent remove singer");
        assertPrinted(out, "[Cid] teleported to world 0.0 64.0 20.0");
        assertPrinted(out, "[Ann] No active singer.");

        // Past the first page of Select Performer, slot 10 holds P36, and clicking it puts P36 on
        // stage.
        for (int i = 1; i <= 37; i++) run("join P" + i);
        out = run("Ann /karaoke", "Ann click 19", "Ann click 53", "Ann click 10");
        assertPrinted(out, "10 PLAYER_HEAD P36 | Click to assign as singer");
        assertPrinted(out, "[P36] teleported to world 10.0 64.0 10.0");
    }

    @Test
    void j10QueueByCommandAndPanel() {
        run("join Ann op", "join Bob", "join Cid", "join Dan");
        // Queue places are numbered from 1 in the order players are added.
        List<String> out = run("Ann /karaoke queue add Cid", "Ann /karaoke queue add Dan", "Ann /karaoke queue list");
        assertPrinted(out, "[Ann] Cid added to the queue at #1.");
        assertPrinted(out, "[Ann] Dan added to the queue at #2.");
        assertPrinted(out, "[Ann]   #2 Dan");
        // Slot 9 holds the head of the queue; removing Cid moves Dan up to #1 in that same slot.
        out = run("Ann /karaoke queue", "Ann click 9");
        assertPrinted(out, "[Ann] Cid removed from queue.");
        assertPrinted(out, "9 PLAYER_HEAD #1 Dan | Click to remove from queue");
        // Slot 45 puts the next queued player on stage and announces it to the other players.
        out = run("Ann click 45");
        assertPrinted(out, "[Dan] [Karaoke] You're on stage, sing your heart out!");
        assertPrinted(out, "[Bob] [Karaoke] Next up: Dan is taking the stage!");
        // Slot 47 empties the queue, so queue next finds no one.
        out = run("Ann /karaoke queue add Bob", "Ann /karaoke queue", "Ann click 47", "Ann /karaoke queue next");
        assertPrinted(out, "[Ann] Queue cleared.");
        assertPrinted(out, "[Ann] No available players in the queue.");
    }

    @Test
    void j11JudgeAndAudienceVotesScoreAndShow() {
        eventWithSinger();
        // Slot 28 captures the looked-at block at 30 64 30 as judge display block 1 before any
        // vote.
        run("setblock 30 64 30 GOLD_BLOCK", "Ann look 30 64 30", "Ann /karaoke setup", "Ann click 28");
        // A judge's YES from slot 11 launches a firework at the stage and, as checked after one
        // tick, turns the judge display block lime.
        List<String> out = run("Bob /vote", "Bob click 11", "tick 1");
        assertPrinted(out, "[Bob] [Karaoke] You voted YES for Cid.");
        assertPrinted(out, "[world] firework at world 10.0 64.0 10.0");
        assertEquals(Material.LIME_CONCRETE, blockAt(30, 64, 30));
        assertPrinted(run("Dan /vote", "Dan click 15"), "[Dan] [Karaoke] Thanks, your vote was counted.");

        String cid = player("Cid").getUniqueId().toString();
        YamlConfiguration data = YamlConfiguration.loadConfiguration(pluginFile("data.yml").toFile());
        // data.yml keys scores by UUID: Bob's judge YES gives Cid 1.0, and Dan's slot-15 audience
        // vote takes 0.1 from Cid's audience score.
        assertEquals(1.0, data.getDouble("scores.judge." + cid, 0));
        assertEquals(-0.1, data.getDouble("scores.audience." + cid, 0));
    }

    @Test
    void j12LeaderboardSortsByTotal() {
        run("join Ann op");
        // With no scores, the board shows a paper placeholder in slot 22.
        assertPrinted(run("Ann /karaoke leaderboard"), "22 PAPER No scores yet");
        twoSingersVoted();
        List<String> out = run("Ann /karaoke leaderboard");
        // Totals add judge and audience points: Cid's 1.00 + 0.00 ranks above Dan's 0.00 + 0.10,
        // in slots 9 and 10.
        assertPrinted(out, "9 GOLD_INGOT #1 Cid | Total: 1.00 pts | Judges:   1.00 | Audience: 0.00");
        assertPrinted(out, "10 IRON_INGOT #2 Dan | Total: 0.10 pts | Judges:   0.00 | Audience: 0.10");
    }

    @Test
    void j13WinnerIsAnnouncedAndLogged() throws IOException {
        run("join Ann op");
        assertPrinted(run("Ann /karaoke winner"), "[Ann] No scores recorded yet.");
        twoSingersVoted();
        List<String> out = run("Ann /karaoke winner");
        // The announcement rounds to one decimal and reaches every player, Bob among them; the log
        // records the winner too.
        assertPrinted(out, "[Bob]     1st   Cid — 1.0 pts (J:1.0 A:0.0)");
        assertPrinted(out, "[Bob]     2nd   Dan — 0.1 pts (J:0.0 A:0.1)");
        assertPrinted(out, "[Bob] title: Karaoke Winner! | Cid — 1.0 pts");
        String log = Files.readString(pluginFile("event-log.txt"));
        assertTrue(log.contains("Winner declared") && log.contains("Winner: Cid (1.0 pts)"), log);
    }

    @Test
    void j14StatusShowsTheWholeState() {
        eventWithSinger();
        List<String> out = run("Ann /karaoke queue add Dan", "Ann /karaoke time 2m", "Bob /vote", "Bob click 11",
                "Ann /karaoke status");
        // Cid's 1.0 judge points make him the top score, and the 2m countdown shows as 2m 0s while
        // no round timer runs.
        for (String line : List.of("Event:     ACTIVE", "Singer:    Cid", "Judges (1): Bob", "Queue:     1 waiting",
                "Countdown: 2m 0s", "Round:     Not running", "Top Score: Cid (1.0 pts)")) {
            assertPrinted(out, "[Ann]   " + line);
        }
    }

    @Test
    void j15RoundTimerEndsTheRoundAndAdvancesTheQueue() throws IOException {
        // Both edits land in config.yml before the reload, which then reads a 12-second round with
        // auto advance.
        editConfig("round-duration-seconds: 0", "round-duration-seconds: 12");
        editConfig("round-auto-advance-queue: false", "round-auto-advance-queue: true");
        run("join Ann op", "join Cid", "join Dan");
        setUpStage();
        run("Ann /karaoke reload", "Ann /karaoke start", "Ann /karaoke queue add Dan", "Ann /karaoke add singer Cid");
        // Adding the singer starts a 12 s round of 240 ticks; after 40 ticks, 200 remain, shown as
        // 10s.
        assertPrinted(run("tick 40"), "[Cid] title: 10s | remaining in your round");
        // 40 + 201 = 241 ticks pass the round's 240, so Cid's round ends, he goes to the listener
        // deck and the queued Dan takes the stage.
        List<String> out = run("tick 201");
        assertPrinted(out, "[Cid] title: Time's Up! | Cid's round has ended.");
        assertPrinted(out, "[Cid] teleported to world 0.0 64.0 20.0");
        assertPrinted(out, "[Dan] teleported to world 10.0 64.0 10.0");
        assertPrinted(out, "Next up: Dan is taking the stage!");

        // Dan's new round shows its full 12s on slot 30, and the click cancels it, so 300 further
        // ticks (15 s) pass with no end of round.
        out = run("Ann /karaoke", "Ann click 30");
        assertPrinted(out, "30 CLOCK Round Timer | Remaining: 12s | Click to cancel");
        assertPrinted(out, "[Ann] Round timer cancelled.");
        assertNotPrinted(run("tick 300"), "Time's Up!");
    }

    @Test
    void j16StageDropOpensTheFloorAndRestoresIt() {
        eventWithSinger();
        run("setblock 9 63 9 QUARTZ_SLAB", "setblock 10 63 10 QUARTZ_SLAB");
        // Drop is refused until both trapdoor corners are captured.
        assertPrinted(run("Ann /karaoke drop"), "[Ann] Trapdoor region not configured.");
        // Slots 37 and 38 take the corners from where Ann stands, 9 63 9 and 10 63 10, covering
        // both slabs.
        run("Ann tp 9 63 9", "Ann /karaoke setup", "Ann click 37", "Ann tp 10 63 10", "Ann click 38");
        assertPrinted(run("Ann /karaoke drop"), "[Cid] title: STAGE DROP | The floor has fallen away!");
        assertEquals(Material.AIR, blockAt(10, 63, 10));
        // The floor stays open for 199 ticks after the drop and returns with the 200th, when Cid
        // is also put back on stage.
        run("Ann /karaoke drop", "tick 199");
        assertEquals(Material.AIR, blockAt(9, 63, 9));
        List<String> out = run("tick 1");
        assertEquals(Material.QUARTZ_SLAB, blockAt(9, 63, 9));
        assertPrinted(out, "[Cid] teleported to world 10.0 64.0 10.0");
        // Stopping the event while the floor is open puts the slabs back at once.
        run("Ann /karaoke drop", "Ann /karaoke stop");
        assertEquals(Material.QUARTZ_SLAB, blockAt(10, 63, 10));
        // Once the singer is cleared, drop is refused.
        assertPrinted(run("Ann /karaoke singer clear", "Ann /karaoke drop"), "[Ann] No active singer to drop!");
    }

    @Test
    void j17ExecutionUsesTheChamberAndTrigger() {
        eventWithSinger();
        // Execute is refused until the chamber is captured.
        assertPrinted(run("Ann /karaoke execute"), "[Ann] Execution chamber not configured.");
        // Slot 46 captures the chamber at 50 64 50 and slot 47 the trigger block at 50 60 50.
        run("Ann tp 50 64 50", "Ann /karaoke setup", "Ann click 46", "Ann tp 50 60 50", "Ann click 47");
        List<String> out = run("Ann /karaoke execute");
        assertPrinted(out, "[Cid] teleported to world 50.0 64.0 50.0");
        // Execute moves the singer into the chamber and places a redstone block on the trigger.
        assertEquals(Material.REDSTONE_BLOCK, blockAt(50, 60, 50));
        // After 100 ticks the trigger is cleared to AIR and Cid is returned to the stage.
        out = run("tick 100");
        assertEquals(Material.AIR, blockAt(50, 60, 50));
        assertPrinted(out, "[Cid] teleported to world 10.0 64.0 10.0");
    }

    @Test
    void j18JoinAndQuitDuringTheEvent() {
        eventWithSinger();
        // A judge who rejoins during the event, checked two ticks later, gets his group, a message
        // and the bench again.
        List<String> out = run("Bob quit", "join Bob", "tick 2");
        assertPrinted(out, "[console] runs /lp user Bob parent add judge");
        assertPrinted(out, "[Bob] [Karaoke] You've been restored to the judge bench.");
        assertPrinted(out, "[Bob] teleported to world 20.0 64.0 0.0");
        // A newcomer during a live event is greeted and sent to the listener deck.
        out = run("join Eve", "tick 2");
        assertPrinted(out, "[Eve] [Karaoke] A karaoke event is live");
        assertPrinted(out, "[Eve] teleported to world 0.0 64.0 20.0");
        // A singer who quits leaves the stage empty and loses the singer group.
        out = run("Cid quit", "Ann /karaoke status");
        assertPrinted(out, "[Ann] [Karaoke] Cid disconnected and left the stage.");
        assertPrinted(out, "[console] runs /lp user Cid parent remove singer");
        assertPrinted(out, "[Ann]   Singer:    None");
    }

    @Test
    void j19TabCompletesSubCommandsOptionsAndPlayers() {
        run("join Ann op", "join Bob");
        // The trailing space asks for a fresh argument; since assertPrinted matches substrings,
        // only the start of each completion list is checked.
        assertPrinted(run("Ann tab /karaoke "), "[Ann] tab: setup, reload, start, stop, winner, add, remove, time");
        assertPrinted(run("Ann tab /karaoke qu"), "[Ann] tab: queue");
        assertPrinted(run("Ann tab /karaoke queue "), "[Ann] tab: add, remove, next, clear, list");
        assertPrinted(run("Ann tab /karaoke add judge B"), "[Ann] tab: Bob");
    }
}
