/*
 * Exercises how rounds and matches end. A round that times out scores both teams, and the
 * intermission then swaps attack and defence. A bed break at the win score ends the match and
 * returns players to the lobby after the finish delay. A tie at the last round goes to overtime,
 * capped at a set number of rounds. Forced draws and surrenders follow their permission and state
 * rules. Most tests shrink the limits in config.yml first, so the end comes within a few hundred
 * ticks.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Round end and intermission, match win / overtime / draw, force draw, surrender. */
class MatchEndTest extends PluginTest {

    /** Side phase: bob falls in the sumo, alice's team wins and votes attack; round 1 runs. */

    /** Replaces text in a data-folder file under config/ (e.g. config.yml) and reloads. */

    private TeamData teamOf(GameRoom room, String name) {
        // Maps the player to the side stored in the room's player data, then to that side's team.
        return room.getTeam(room.getPlayerData(player(name).getUniqueId()).getSide());
    }

    @Test
    void timeoutScoresBothThenIntermissionSwapsSides() throws IOException {
        // A 3-second limit: 80 ticks (4 s) runs past it, so round 1 ends on timeout.
        editConfig("config.yml", "round_time_limit: 720", "round_time_limit: 3");
        GameRoom room = round();
        run("tick 80");
        assertSaid("alice", "第 1 小局超时，双方各得 1 分。(比分 1 - 1)");
        assertEquals(GameState.ROUND_END, room.getState());
        // 100 more ticks cover the intermission. bob's team now attacks, and alice stands on the
        // defending side at x 20.
        run("tick 100");
        assertSaid("alice", "攻守互换");
        assertEquals(2, room.getRound());
        assertEquals(GameState.ROUND_RUNNING, room.getState());
        assertEquals(teamOf(room, "bob"), room.getTeamA());
        assertEquals(20, player("alice").getLocation().getBlockX());
    }

    @Test
    void bedBreakAtWinScoreWinsTheMatch() throws IOException {
        // With a win score of 1, a single bed break finishes the match at once.
        editConfig("config.yml", "win_score: 4", "win_score: 1");
        GameRoom room = round();
        run("alice tp world 21 65 0", "alice break 22 65 0");
        assertSaid("bob", "赢得了本场比赛！(比分");
        assertEquals(GameState.FINISHED, room.getState());
        assertEquals(teamOf(room, "alice"), room.getWinner());
        // 170 ticks let the finish delay pass, so the room sends its players back to the lobby.
        run("tick 170");
        Player alice = player("alice");
        assertNull(plugin.getGameManager().getPlayerRoom(alice.getUniqueId()));
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        assertEquals(Material.COMPASS, alice.getInventory().getItem(0).getType());
    }

    @Test
    void tieAtMaxRoundGoesToOvertimeThenDrawAtOvertimeCap() throws IOException {
        // Both round limits drop to 1, so the timed-out round 1 leads to overtime and the next
        // timeout reaches the cap.
        editConfig("config.yml", "round_time_limit: 720", "round_time_limit: 3", "max_round: 6", "max_round: 1",
                "max_rounds: 20", "max_rounds: 1");
        GameRoom room = round();
        run("tick 80");
        assertSaid("alice", "进入加时赛");
        assertTrue(room.isOvertime());
        // Entering overtime resets the match score, and overtime keeps a score of its own.
        assertEquals(0, room.getRedTeam().getScore() + room.getBlueTeam().getScore());
        run("tick 200");
        assertSaid("alice", "加时比分 1 - 1");
        assertSaid("alice", "已达 1 局上限，本场判为平局。");
        assertSaid("bob", "本场比赛平局！");
        assertEquals(GameState.FINISHED, room.getState());
        assertNull(room.getWinner());
    }

    @Test
    void forceDrawNeedsAdminAndARunningMatch() {
        GameRoom room = startMatch();
        run("bob: /bwb draw");
        assertSaid("bob", "你没有权限执行该指令。");
        player("alice").setOp(true);
        run("alice: /bwb draw");
        assertSaid("alice", "已强制本场平局。");
        assertSaid("bob", "本场比赛平局！");
        assertEquals(GameState.FINISHED, room.getState());
        // Once the room is FINISHED, a further draw is refused.
        run("alice: /bwb draw");
        assertSaid("alice", "当前没有进行中的对局，无法强制平局。");
    }

    @Test
    void forceDrawInAForcedCountdownWithAnUnassignedPlayerResetsTheRoom() {
        buildArena();
        // alice forces the countdown while alone. bob joins before teams are assigned, and the
        // draw must still reset the room.
        run("join alice op", "join bob", "tick 5", "alice: /bwb join 1v1", "alice: /bwb start",
                "bob: /bwb join 1v1", "alice: /bwb draw");
        assertSaid("bob", "本场比赛平局！");
        assertSaid("alice", "已强制本场平局。");
        // 300 ticks let the reset run, after which bob is in no room.
        run("tick 300");
        assertNull(plugin.getGameManager().getPlayerRoom(player("bob").getUniqueId()));
    }

    @Test
    void surrenderRefusedWhileOwnTeamIsFull() {
        startMatch();
        // In 1v1 alice's team has only herself, so it counts as full. carol is in no match at all.
        run("alice: /bwb gg", "join carol", "carol: /bwb gg");
        assertSaid("alice", "队友都还在场，不能投降。");
        assertSaid("carol", "当前不在对局中，无法投降。");
    }

    @Test
    void surrenderWhenATeammateLeftGivesTheMatchAway() throws IOException {
        GameRoom room = startMatch2v2();
        String[] names = {"p1", "p2", "p3", "p4"};
        assertEquals(GameState.SIDE_CHOOSE, room.getState());
        TeamData mine = teamOf(room, "p1");
        String mate = null, enemy = null;
        // Splits the other three players into p1's teammate and an opponent. With two per team,
        // exactly one of them is a mate.
        for (String n : names) {
            if (n.equals("p1")) continue;
            if (teamOf(room, n) == mine) mate = n; else enemy = n;
        }
        // Once the mate leaves, p1's team is short, so the surrender goes through and p1's
        // experience for the match is dropped.
        run(mate + ": /bwb leave", "p1: /bwb gg");
        assertSaid("p1", "本场经验已不计入（投降）。");
        assertSaid(enemy, "队选择投降（/bwb gg）");
        assertEquals(room.getOpponent(mine), room.getWinner());
    }
}
