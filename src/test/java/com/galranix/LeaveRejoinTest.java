/*
 * Tests a player leaving a started match: the seat kept for 60 seconds after a quit and then
 * abandoned, rejoin by reconnecting or with /rejoin, leaving with /bwb leave, the leave item and
 * /hub. Matches come from PluginTest's round (1v1) and startMatch2v2 plus round2v2, which brings a
 * 2v2 to round 1. assertInLobby checks that a player is out of every room and back in the lobby
 * state.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Seat reservation and abandon, rejoin, leave, hub. */
class LeaveRejoinTest extends PluginTest {

    /** Side phase: bob falls in the sumo, alice's team wins and votes attack; round 1 runs. */

    private void assertInLobby(Player p) {
        // A lobby player has no room, is in adventure mode and holds the compass in slot 0.
        assertNull(plugin.getGameManager().getPlayerRoom(p.getUniqueId()));
        assertEquals(GameMode.ADVENTURE, p.getGameMode());
        assertEquals(Material.COMPASS, p.getInventory().getItem(0).getType());
    }

    @Test
    void quitKeepsTheSeatSixtySecondsThenAbandons() {
        GameRoom room = round();
        UUID bob = player("bob").getUniqueId();
        TeamData alicesTeam = room.getTeam(room.getPlayerData(player("alice").getUniqueId()).getSide());
        // bob is his team's only player, so his quit starts the warning that the whole team is
        // offline.
        run("quit bob", "tick 20");
        assertSaid("alice", "全员掉线，60 秒内无人重连将判");
        assertTrue(room.containsPlayer(bob));
        // 20 plus 1220 ticks is 62 seconds at 20 ticks a second, past the 60-second hold, so bob
        // is dropped and alice's team wins the match.
        run("tick 1220");
        assertSaid("alice", "bob 60 秒没有重返游戏，已自动放弃比赛。");
        assertSaid("alice", "全员离线，本场判");
        assertFalse(room.containsPlayer(bob));
        assertEquals(GameState.FINISHED, room.getState());
        assertSame(alicesTeam, room.getWinner());
    }

    /** 2v2: p1's opponents fall in the sumo and p1 votes attack; returns p1's teammate. */
    private String round2v2(GameRoom room) {
        TeamColor mine = room.getPlayerData(player("p1").getUniqueId()).getSide();
        String mate = null;
        for (String n : new String[]{"p2", "p3", "p4"}) {
            // Each opponent dies to p1 so p1's team wins the sumo; the one player on p1's side is
            // kept as the teammate to return.
            if (room.getPlayerData(player(n).getUniqueId()).getSide() != mine) run(n + " die p1");
            else mate = n;
        }
        run("p1: /bwb choose attack", "tick 320");
        return mate;
    }

    @Test
    void abandonedTeammateIsReleasedAndCannotRejoin() throws IOException {
        GameRoom room = startMatch2v2();
        String mate = round2v2(room);
        run("quit " + mate, "tick 1220");
        assertSaid("p1", mate + " 60 秒没有重返游戏，已自动放弃比赛。");
        assertEquals(GameState.ROUND_RUNNING, room.getState());
        // With one seat abandoned the room keeps the other three players and the round goes on.
        assertEquals(3, room.getPlayers().size());
        run("join " + mate, "tick 5", mate + ": /rejoin");
        // After the hold runs out the teammate may not come back, even with /rejoin.
        assertSaid(mate, "你因掉线/离开超时未归，已失去本场重新加入的资格。");
        assertFalse(room.containsPlayer(player(mate).getUniqueId()));
    }

    @Test
    void leaveInARoundThenRejoinCommandRestoresThePlayer() {
        GameRoom room = round();
        Player bob = player("bob");
        run("bob: /bwb leave");
        assertSaid("bob", "你已离开房间。");
        assertSaid("alice", "全员掉线，60 秒内无人重连将判");
        assertInLobby(bob);
        run("bob: /rejoin");
        assertSaid("bob", "已重新加入对局！");
        assertSame(room, plugin.getGameManager().getPlayerRoom(bob.getUniqueId()));
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        // bob, a defender, returns at x = 20 in survival with the round kit.
        assertEquals(20, bob.getLocation().getBlockX());
        assertEquals(Material.WOOD_SWORD, bob.getInventory().getItem(0).getType());
        // A second /rejoin from inside the room is refused, and carol, who was never in a match,
        // has nothing to rejoin.
        run("bob: /rejoin", "join carol", "carol: /rejoin");
        assertSaid("bob", "你已经在一个房间里了。");
        assertSaid("carol", "没有可以重新加入的对局。");
    }

    @Test
    void leaveWarnsNobodyWhileATeammateIsOnline() throws IOException {
        GameRoom room = startMatch2v2();
        // The leaver still has a teammate online, so the round keeps running and no one gets the
        // whole-team-offline warning.
        run(round2v2(room) + ": /bwb leave", "tick 20");
        assertEquals(GameState.ROUND_RUNNING, room.getState());
        for (String n : new String[]{"p1", "p2", "p3", "p4"}) assertFalse(said(n).contains("全员掉线"), n);
    }

    @Test
    void reconnectDuringTeamOfflineCountdownLosesTheRound() {
        GameRoom room = round();
        // bob reconnects 40 ticks into the offline countdown, which costs his team the round and
        // gives alice's team 1 point.
        run("quit bob", "tick 40", "join bob", "tick 5");
        Player bob = player("bob");
        assertSame(room, plugin.getGameManager().getPlayerRoom(bob.getUniqueId()));
        assertSaid("alice", "全员掉线期间有人重连，本局判负。");
        assertEquals(1, room.getTeam(room.getPlayerData(player("alice").getUniqueId()).getSide()).getScore());
    }

    @Test
    void leaveItemInCountdownCancelsIt() {
        buildArena();
        run("join alice", "join bob", "tick 5", "alice: /bwb join 1v1", "bob: /bwb join 1v1");
        GameRoom room = plugin.getGameManager().getPlayerRoom(player("alice").getUniqueId());
        assertEquals(GameState.COUNTDOWN, room.getState());
        // Slot 8 holds the leave item; using it during the countdown removes bob and cancels the
        // countdown for lack of players.
        run("bob hold 8", "bob use");
        assertSaid("bob", "你已离开房间。");
        assertSaid("alice", "人数不足，倒计时已取消。");
        assertEquals(GameState.WAITING, room.getState());
        assertInLobby(player("bob"));
        run("bob: /bwb leave");
        assertSaid("bob", "你不在任何房间中。");
    }

    @Test
    void hubLeavesTheRoomOrReturnsToLobby() {
        buildArena();
        // alice is alone in her room, so leaving it with /hub also removes the room.
        run("join alice", "tick 5", "alice: /bwb join 1v1", "alice: /hub");
        assertSaid("alice", "你已离开房间。");
        assertInLobby(player("alice"));
        assertTrue(plugin.getGameManager().getAllRooms().isEmpty());
        // Outside any room, /hub sends a player to the default world's spawn.
        run("alice tp world 40 70 40", "alice: /hub");
        assertSaid("alice", "已回到选图大厅");
        assertEquals(server.getDefaultWorld().getSpawnLocation(), player("alice").getLocation());
    }
}
