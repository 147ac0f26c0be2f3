/*
 * Reads each player's sidebar lines with colours stripped and checks the scene shown in the lobby,
 * the waiting room, the sumo and the round. It also checks the tab teams and that room players and
 * lobby players cannot see each other. Lines are compared as whole strings, so any change to a
 * label or its spacing breaks these tests. The ticks after each action give the periodic refresh
 * time to redraw.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

/** Per-player sidebar scenes, tab teams and room isolation; the room status tick. */
class ScoreboardTest extends PluginTest {

    List<String> sidebar(String name) {
        // Colour codes are stripped so the tests can compare plain text.
        return player(name).getScoreboard().getSidebarLines().stream().map(ChatColor::stripColor).toList();
    }

    void assertLine(String name, String line) {
        // The message supplier prints the whole sidebar only when the assertion fails.
        assertTrue(sidebar(name).contains(line), () -> name + ": " + sidebar(name));
    }

    @Test
    void lobbyAndWaitingScenesAreRefreshed() {
        run("join carol", "tick 25");
        // The lobby scene's online count goes from 1 to 2 after dave joins, so the lobby scene is
        // redrawn over time.
        assertLine("carol", "在线: 1");
        run("join dave", "tick 5");
        assertLine("carol", "在线: 2");
        buildArena();
        run("carol: /bwb join 1v1", "tick 5");
        // In the waiting room the scene shows 1 of 2 slots filled and one player not yet on a
        // team.
        assertLine("carol", "人数: 1/2");
        assertLine("carol", "未分队: 1");
        // Each player gets a separate Scoreboard object, not a shared one.
        assertNotSame(player("carol").getScoreboard(), player("dave").getScoreboard());
    }

    @Test
    void sumoSceneCountsThePlayersAliveAndTabTeamsColourThem() {
        startMatch();
        run("join carol", "tick 5");
        assertLine("alice", "红队存活 1");
        assertLine("alice", "蓝队存活 1");
        // On alice's own board, the tab teams tabr and tabb hold the two sides' names.
        assertTrue(player("alice").getScoreboard().getTeam("tabr").getEntries().contains("alice"));
        assertTrue(player("alice").getScoreboard().getTeam("tabb").getEntries().contains("bob"));
        // carol in the lobby and alice in the room are hidden from each other, while the two room
        // players still see each other.
        assertFalse(player("carol").canSee(player("alice")));
        assertFalse(player("alice").canSee(player("carol")));
        assertTrue(player("alice").canSee(player("bob")));
    }

    @Test
    void sumoSceneLeavesOutThePlayersTheSumoPutOut() throws IOException {
        GameRoom room = startMatch2v2();
        run("p2 die", "tick 5");
        // p2's side label is built from TeamColor's display name with colours stripped. After p2
        // dies, that side shows 1 alive instead of the 2 it starts with in 2v2.
        assertLine("p1", ChatColor.stripColor(room.getPlayerData(player("p2").getUniqueId()).getSide().getDisplayName()) + "存活 1");
    }

    @Test
    void roundSceneFollowsTheRoundClockAndKills() {
        // The round scene is expected to show round 1 of 6 and alice with one kill and no deaths.
        MatchHistoryTest.play(this, false);
        run("tick 5");
        assertLine("alice", "第 1/6 局");
        assertLine("alice", "击杀: 1 死亡: 0");
        // The time-left line is recorded, and 40 ticks later that exact line must be gone, so the
        // clock keeps redrawing.
        String clock = sidebar("alice").stream().filter(l -> l.startsWith("剩余时间")).findFirst().orElseThrow();
        run("tick 40");
        assertFalse(sidebar("alice").contains(clock), clock);
    }
}
