/*
 * Tests the path from the lobby into a match. This covers /bwb join by mode and its refusals, the
 * mode menu, and the team menu opened by the lobby torch. It also covers the countdown that starts
 * when a room fills and ends by balancing teams into SIDE_CHOOSE, its cancellation when someone
 * leaves, and the operator-only force start. Tests build the arena where needed and log players in
 * through login, so the delayed login task has run first. room returns the player's current room,
 * or null when they are in none.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Joining a room by mode, the mode menu, team pre-selection, the lobby countdown, force start. */
class MatchmakingTest extends PluginTest {

    /** Players log in and settle (the login task runs 2 ticks later) before they act. */
    void login(String... names) {
        for (String n : names) run("join " + n);
        // Three ticks cover the 2-tick delay with one to spare.
        run("tick 3");
    }

    GameRoom room(String name) {
        return plugin.getGameManager().getPlayerRoom(player(name).getUniqueId());
    }

    @Test
    void joinByModePutsPlayerInWaitLobbyWithLobbyItems() {
        buildArena();
        login("alice");
        run("alice: /bwb join 1v1");
        assertSaid("alice", "你加入了 1v1 房间 (1/2)");
        Player alice = player("alice");
        Location at = alice.getLocation();
        // The built arena's wait lobby is at x 0, y 70.
        assertEquals(70, at.getY());
        assertEquals(0, at.getX());
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        // Slot 0 holds the torch that opens the team menu, which a later test uses.
        assertEquals(Material.REDSTONE_TORCH_ON, alice.getInventory().getItem(0).getType());
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(8).getType());
        assertEquals(GameState.WAITING, room("alice").getState());
    }

    @Test
    void joinRefusesSecondJoinAndFullArena() {
        buildArena();
        login("alice", "bob", "carol");
        // The second join by the same player is refused because she is already in a room.
        run("alice: /bwb join 1v1", "alice: /bwb join 1v1");
        assertSaid("alice", "你已经在一个房间里了");
        run("bob: /bwb join 1v1", "carol: /bwb join 1v1");
        // The only arena is taken by the full room, so there is no room for carol.
        assertSaid("carol", "当前没有空闲的竞技场");
        assertNull(room("carol"));
    }

    @Test
    void joinWithoutArenaIsRefused() {
        login("alice");
        run("alice: /bwb join 1v1");
        assertSaid("alice", "当前没有空闲的竞技场");
        assertNull(room("alice"));
    }

    @Test
    void modeMenuClickJoinsThatMode() {
        buildArena();
        login("alice");
        run("alice: /bwb menu");
        Player alice = player("alice");
        assertTrue(alice.getOpenInventory().getTitle().contains("选择对局档位"));
        // 27 slots is three rows, and slot 11 is the 1v1 entry.
        assertEquals(27, alice.getOpenInventory().getTopInventory().getSize());
        run("alice click 11");
        assertSaid("alice", "你加入了 1v1 房间");
        assertEquals(ArenaMode.ONE_V_ONE, room("alice").getMode());
        run("alice: /bwb menu");
        assertSaid("alice", "你已经在一个房间里了");
    }

    @Test
    void torchOpensTeamMenuAndClicksChooseTeam() {
        buildArena();
        login("alice", "bob");
        // hold 0 selects the torch, and use right-clicks it to open the team menu.
        run("alice: /bwb join 1v1", "alice hold 0", "alice use");
        assertTrue(player("alice").getOpenInventory().getTitle().contains("选择队伍"));
        // Slot 11 in the team menu is red.
        run("alice click 11");
        assertSaid("alice", "已加入 红队");
        GameRoom room = room("alice");
        assertEquals(TeamColor.RED, room.getPlayerData(player("alice").getUniqueId()).getSide());
        // bob's join fills the room (the countdown puts him on blue); red is full for him.
        run("bob: /bwb join 1v1", "bob hold 0", "bob use", "bob click 11");
        assertSaid("bob", "红队 已经满了");
        // Slot 13 clears the choice back to automatic assignment, which leaves the side null.
        run("bob use", "bob click 13");
        assertSaid("bob", "已改为自动分配");
        assertNull(room.getPlayerData(player("bob").getUniqueId()).getSide());
    }

    @Test
    void fullRoomCountsDownAndBalancesTeams() {
        buildArena();
        login("alice", "bob");
        run("alice: /bwb join 1v1", "bob: /bwb join 1v1");
        // The countdown starts at 10 seconds. 20 ticks is one second, so the next message reads 9.
        assertSaid("alice", "对局将在 10 秒后开始");
        GameRoom room = room("alice");
        assertEquals(GameState.COUNTDOWN, room.getState());
        run("tick 20");
        assertSaid("bob", "对局将在 9 秒后开始");
        // 180 more ticks make 200 in all, ten seconds, which ends the countdown.
        run("tick 180");
        assertSaid("bob", "阵营已确定：红队 1 人 | 蓝队 1 人");
        assertEquals(1, room.getRedTeam().getMemberCount());
        assertEquals(1, room.getBlueTeam().getMemberCount());
        assertEquals(GameState.SIDE_CHOOSE, room.getState());
        // A normal start must not send the rejoin message.
        assertFalse(said("alice").contains("已重新加入对局"), said("alice"));
    }

    @Test
    void leaveDuringCountdownCancelsIt() {
        buildArena();
        login("alice", "bob");
        // alice leaves 40 ticks in, and the room drops below full.
        run("alice: /bwb join 1v1", "bob: /bwb join 1v1", "tick 40", "alice: /bwb leave");
        assertSaid("bob", "人数不足，倒计时已取消");
        GameRoom room = room("bob");
        // 240 ticks would outlast the whole countdown. The room staying WAITING proves the
        // countdown was cancelled.
        run("tick 240");
        assertEquals(GameState.WAITING, room.getState());
        assertNull(room("alice"));
    }

    @Test
    void forceStartNeedsAdminAndStartsCountdown() {
        buildArena();
        login("bob");
        // bob is not op, so his start is refused and the room stays WAITING.
        run("join alice op", "tick 3", "bob: /bwb join 1v1", "bob: /bwb start");
        assertSaid("bob", "没有权限");
        assertEquals(GameState.WAITING, room("bob").getState());
        run("bob: /bwb leave", "alice: /bwb join 1v1", "alice: /bwb start");
        // A force start works with a single player, and the reply gives the current count.
        assertSaid("alice", "当前 1 人");
        assertSaid("alice", "对局将在 10 秒后开始");
        // 200 ticks run out the 10-second countdown.
        run("tick 200");
        assertEquals(GameState.SIDE_CHOOSE, room("alice").getState());
        // A second start while in SIDE_CHOOSE is refused.
        run("alice: /bwb start");
        assertSaid("alice", "对局已在进行中或已结束");
    }
}
