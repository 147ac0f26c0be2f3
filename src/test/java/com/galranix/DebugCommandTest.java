/*
 * Tests the /bwb debug and /bwbdebug tools: refusal while debug mode is off, help, forced
 * countdown, round win, score setting, the board scene, resetting lives, reloading files and the
 * level tools. roundRunning drives a 1v1 in arena a1 from the joins through the sumo to round 1,
 * checking the board and roundwin in the sumo along the way. Results are checked in chat, in room
 * state and in the YAML files the plug-in writes.
 */
package com.galranix;

import static com.galranix.StorageModeTest.configure;
import static com.galranix.StorageModeTest.console;
import static com.galranix.StorageModeTest.yml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /bwb debug … and /bwbdebug … (debug.enable_debug_mode; Redis cache on db 9). */
class DebugCommandTest extends PluginTest {
    @AfterEach
    void cleanUp() {
        server.stop();
        StorageModeTest.cleanShared();
    }

    /**
     * Called at the start of each test that needs the tools, before the server runs the commands.
     */
    void debugOn() {
        configure(this, "debug.enable_debug_mode", true);
    }

    /**
     * The room is looked up through alice each time, so it is null while she is in none.
     */
    GameRoom room() {
        return plugin.getGameManager().getPlayerRoom(player("alice").getUniqueId());
    }

    /** Admin alice (red) and bob in a1; sumo won by alice, attack voted: round 1 running. */
    GameRoom roundRunning() {
        buildArena();
        // roundwin red is sent during the sumo and must be refused, and the board shows the sumo
        // scene; bob's death then wins the sumo for alice, who votes attack, and 320 ticks take
        // the room to round 1.
        run("join alice op", "join bob", "alice: /bwb join 1v1", "bob: /bwb join 1v1", "tick 240",
                "alice: /bwb debug board", "alice: /bwb debug roundwin red",
                "bob die alice", "tick 5", "alice: /bwb choose attack", "tick 320");
        assertEquals(GameState.ROUND_RUNNING, room().getState());
        return room();
    }

    @Test
    void refusedWhenDebugModeIsOffOrForNonAdmins() {
        run("join alice op", "join bob", "alice: /bwb debug start", "alice: /bwbdebug board", "bob: /bwb debug");
        // alice's two commands are both refused for debug mode being off, so the message is
        // counted twice; bob gets the permission error instead.
        assertEquals(2, player("alice").getMessages().stream().filter(m -> m.contains("调试模式未开启（config.yml 的 debug.enable_debug_mode）")).count());
        assertSaid("bob", "你没有权限执行该指令。");
    }

    @Test
    void helpForAnyoneAndSubcommandsOnlyForPlayersInARoom() {
        debugOn();
        // The last command comes from the console, which gets the players-only reply.
        run("join alice op", "alice: /bwbdebug", "alice: /bwb debug board", "bwb debug start");
        assertSaid("alice", "===== 对局调试 =====");
        assertSaid("alice", "/bwb debug setscore <红分> <蓝分> - 直接设置比分");
        assertSaid("alice", "你不在任何房间中。");
        assertTrue(console(this).contains("该指令只能由玩家执行。"), console(this));
    }

    @Test
    void startForcesTheCountdownOnlyBeforeTheMatch() {
        debugOn();
        buildArena();
        // alice is alone in the room, so only the forced start can begin the countdown.
        run("join alice op", "join bob", "alice: /bwb join 1v1", "alice: /bwb debug start");
        assertSaid("alice", "已强制触发倒计时。");
        assertEquals(GameState.COUNTDOWN, room().getState());
        run("bob: /bwb join 1v1", "tick 240", "alice: /bwb debug start");
        assertSaid("alice", "对局已在进行中，不能强制重开");
        // Once both players are in and 240 ticks pass, the room is choosing sides, and a forced
        // start is refused.
        assertEquals(GameState.SIDE_CHOOSE, room().getState());
    }

    @Test
    void roundwinEndsTheRunningRoundAndStoresTheScore() {
        debugOn();
        GameRoom room = roundRunning();
        assertSaid("alice", "当前不在单局进行中，无法判定。"); // roundwin during the sumo
        run("alice: /bwbdebug roundwin blue");
        assertSaid("alice", "[调试] 已判定 蓝队 赢下本小局。");
        assertEquals(GameState.ROUND_END, room.getState());
        assertEquals(1, room.getBlueTeam().getScore());
        // The round point is written straight to the local rooms file as well as to the team.
        assertEquals(1, yml(this, "cache/rooms.yml").getInt("rooms.1v1-1.blue"));
    }

    @Test
    void setscoreStoresTheScore() {
        debugOn();
        buildArena();
        run("join alice op", "join bob", "alice: /bwb join 1v1", "bob: /bwb join 1v1", "tick 240",
                "alice: /bwb debug setscore 3", "alice: /bwb debug setscore 3 x");
        // One argument and a non-number both give the usage line, so it appears twice and the red
        // score stays 0.
        assertEquals(2, player("alice").getMessages().stream().filter(m -> m.contains("用法: /bwb debug setscore <红分> <蓝分>")).count());
        assertEquals(0, room().getRedTeam().getScore());
        run("alice: /bwb debug setscore 3 1");
        assertSaid("alice", "比分已设置: 红 3 - 蓝 1");
        assertEquals(3, yml(this, "cache/rooms.yml").getInt("rooms.1v1-1.red"));
        assertEquals("3-1-1", plugin.getStorageManager().getRoomValue("1v1-1", "score"));
    }

    @Test
    void boardShowsTheSceneAndRespawnRestoresLives() {
        debugOn();
        GameRoom room = roundRunning();
        assertSaid("alice", "当前计分板场景: sumo");
        PlayerSession alice = room.getPlayers().get(player("alice").getUniqueId());
        int lives = alice.getLives();
        // One death takes a life away, and by then the board has switched to the round scene.
        run("alice die bob", "tick 5", "alice: /bwb debug board");
        assertEquals(lives - 1, alice.getLives());
        run("alice: /bwb debug respawn");
        assertSaid("alice", "当前计分板场景: round");
        assertSaid("alice", "已重置全员复活次数。");
        assertEquals(lives, alice.getLives());
    }

    @Test
    void reloadRereadsHandEditedLocalFiles() throws Exception {
        debugOn();
        buildArena();
        run("join alice op", "alice: /bwb join 1v1");
        // The key is built the way Bukkit builds offline-mode UUIDs from a name, so it matches the
        // id carol has once she joins.
        String carol = UUID.nameUUIDFromBytes("OfflinePlayer:carol".getBytes(StandardCharsets.UTF_8)).toString();
        Files.writeString(new File(plugin.getDataFolder(), "stats/stats.yml").toPath(),
                "players:\n  " + carol + ":\n    name: carol\n    xp: 12345\n"); // edited by hand
        run("alice: /bwb debug reload", "join carol", "carol: /level");
        assertSaid("alice", "已从磁盘重新加载存储数据");
        assertSaid("carol", "累计经验: 12345");
    }

    @Test
    void levelToolsChangeXpQuestsAndCap() {
        debugOn();
        // Traced through bob's xp: adding 6000 reaches 2★, setxp brings him to 100 and 1★,
        // setlevel 3 sets 10000, the forced kill quest adds 5000 for 15000, and cap presets his xp
        // this match to 1990 under the 2000 limit.
        run("join alice op", "join bob",
                "alice: /bwb debug level info bob", "alice: /bwb debug level add bob 6000",
                "alice: /bwb debug level setxp bob 100", "alice: /bwb debug level setlevel bob 3",
                "alice: /bwb debug level quest kill bob", "alice: /bwb debug level cap bob 1990",
                "alice: /bwb debug level add nobody 5", "alice: /bwb debug level add bob -5", "bob: /level");
        String a = said("alice");
        for (String s : new String[] {"累计经验: 0", "已向 bob 发放 6000 经验（升级！）", "累计经验: 6000 | 当前等级: 2★",
                "已将 bob 总经验设为 100，当前等级: 1★", "已将 bob 设为 3 级（累计经验 10000）",
                "已强制完成「击杀任务」并奖励 5000 经验", "本局已得经验预置为 1990（上限 2000",
                "未找到在线玩家: nobody", "经验不能为负数。"})
            assertTrue(a.contains(s), () -> "alice lacks " + s + ":\n" + a);
        assertSaid("bob", "累计经验: 15000");
        assertSaid("bob", "本局已得: 1990");
        assertSaid("bob", "击杀 30/30");
        // The 15000 total must also be in stats.yml under bob's UUID.
        assertEquals(15000, yml(this, "stats/stats.yml").getLong("players." + player("bob").getUniqueId() + ".xp"));
    }
}
