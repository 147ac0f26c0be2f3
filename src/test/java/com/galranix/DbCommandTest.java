/*
 * Tests the /bwb db admin subcommands (help, readtest, cache, cleanup, migrate, resetroom,
 * checkdata, fallback) against the storage settings chosen through StorageModeTest's helpers. Each
 * test starts with debug mode on so savedRoom can set a score, stops the server afterwards and
 * calls StorageModeTest.cleanShared. Results are read from console lines, from the local cache
 * YAML, from SQLite rows and straight from Redis.
 */
package com.galranix;

import static com.galranix.StorageModeTest.configure;
import static com.galranix.StorageModeTest.console;
import static com.galranix.StorageModeTest.restart;
import static com.galranix.StorageModeTest.row;
import static com.galranix.StorageModeTest.yml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** /bwb db … (shipped defaults: LOCAL with the Redis cache, here on Redis db 9). */
class DbCommandTest extends PluginTest {
    @BeforeEach
    void redisOnOwnDb() {
        // Debug mode is needed by savedRoom, whose score is set through /bwb debug setscore.
        configure(this, "debug.enable_debug_mode", true);
    }

    @AfterEach
    void cleanUp() {
        server.stop();
        // cleanShared runs after the server has stopped, so nothing is still writing to the shared
        // storage while it runs.
        StorageModeTest.cleanShared();
    }

    void assertConsole(String text) {
        assertTrue(console(this).contains(text), () -> "console lacks \"" + text + "\":\n" + console(this));
    }

    Jedis redis() {
        // A Redis connection on the default local port, switched to StorageModeTest's database;
        // callers close it with try-with-resources.
        Jedis j = new Jedis("127.0.0.1", 6379);
        j.select(StorageModeTest.REDIS_DB);
        return j;
    }

    /** a1 arena, admin alice and bob in room 1v1-1 with the score 2-1 saved. */
    void savedRoom() {
        buildArena();
        // The 240 ticks let the countdown run out so the match starts before the score is set.
        run("join alice op", "join bob", "alice: /bwb join 1v1", "bob: /bwb join 1v1", "tick 240",
                "alice: /bwb debug setscore 2 1");
    }

    @Test
    void helpIsShownAndOnlyAdminsMayUseIt() {
        // The first two commands come from the console, where bw works as well as bwb; bob, who is
        // not an op, must get neither the help nor the storage status.
        run("bw db", "bwb db nosuch", "join bob", "bob: /bwb db test");
        assertConsole("===== 存储调试 =====");
        assertConsole("/bw db migrate - YAML -> SQLite/MySQL 迁移");
        assertConsole("未知指令，输入 /bwb help 查看帮助。");
        assertSaid("bob", "你没有权限执行该指令。");
        assertFalse(said("bob").contains("存储模式"));
    }

    @Test
    void readtestChecksConsistencyAndCountsRoomData() throws Exception {
        configure(this, "database.storage_mode", "SQLITE", "debug.enable_debug_mode", true);
        savedRoom();
        run("bwb db readtest");
        assertConsole("一致性 通过");
        // The room count is 1 for room 1v1-1, and the two player records belong to alice and bob.
        assertConsole("校验房间 1 个 | 团队升级记录 0 条 | 玩家临时数据 2 条");
        String url = "jdbc:sqlite:" + new File(work, "plugins/BedWarsBO6/sqlite/bedwars.db");
        // row returns an empty string when no row matches, so the readtest must not leave its
        // __selftest__ record behind.
        assertEquals("", row(url, "SELECT room_id FROM bw_team_upgrade WHERE room_id=?", "__selftest__"));
    }

    @Test
    void cacheCountsAndClearDeletesRoomKeys() {
        savedRoom();
        run("bwb db cache");
        // The one entry is the score key of room 1v1-1.
        assertConsole("当前缓存条数: 1 (REDIS)");
        try (Jedis j = redis()) {
            assertEquals("2-1-1", j.get("bw:room:1v1-1:score"));
            run("bwb db cache clear", "bwb db cache");
            assertNull(j.get("bw:room:1v1-1:score"));
        }
        // Clearing removed that one key but reset no room, so the running match keeps going.
        assertConsole("缓存已清理（缓存条数 1，重置房间 0 个）");
        assertConsole("当前缓存条数: 0 (REDIS)");
    }

    @Test
    void cleanupRemovesCacheKeysAndLocalDataOfRoomsThatNoLongerExist() {
        // Local data for a room named ghost is written before the restart, and no running room
        // ever has that name.
        restart(this, "cache/rooms.yml", "rooms:\n  ghost:\n    red: 1\n");
        try (Jedis j = redis()) {
            j.set("bw:room:ghost:score", "1-0-1");
            buildArena();
            // alice's join gives a live room next to the ghost one, so the cleanup has to tell
            // them apart.
            run("join alice", "alice: /bwb join 1v1", "bwb db cleanup");
            assertNull(j.get("bw:room:ghost:score"));
        }
        assertConsole("已清理孤立缓存 1 条。");
        assertConsole("已清理孤立本地数据 1 条。");
        assertFalse(yml(this, "cache/rooms.yml").contains("rooms.ghost"));
    }

    @Test
    void migrateCopiesLocalRoomsIntoSql() throws Exception {
        run("bwb db migrate");
        // Migration is refused in the default LOCAL mode and only runs after the switch to SQLITE
        // below.
        assertConsole("当前为 LOCAL 本地文件模式，无需迁移");
        configure(this, "database.storage_mode", "SQLITE");
        restart(this, "cache/rooms.yml", "rooms:\n  r9:\n    mode: 1v1\n    red: 3\n    blue: 1\n    round: 4\n");
        run("bwb db migrate");
        assertConsole("迁移完成，共迁移 1 个房间数据。");
        String url = "jdbc:sqlite:" + new File(work, "plugins/BedWarsBO6/sqlite/bedwars.db");
        // The YAML fields red, blue and round map to red_score, blue_score and round_index.
        assertEquals("3,1,4", row(url, "SELECT red_score, blue_score, round_index FROM bw_room WHERE room_id=?", "r9"));
    }

    @Test
    void resetroomEndsMatchesAndClearsTheirData() {
        savedRoom();
        GameRoom room = plugin.getGameManager().getPlayerRoom(player("alice").getUniqueId());
        run("bwb db resetroom");
        assertConsole("重置房间 1 个");
        // The room object stays but returns to WAITING, and its players are removed from it.
        assertEquals(GameState.WAITING, room.getState());
        assertNull(plugin.getGameManager().getPlayerRoom(player("bob").getUniqueId()));
        assertFalse(yml(this, "cache/rooms.yml").contains("rooms.1v1-1"));
        try (Jedis j = redis()) {
            assertNull(j.get("bw:room:1v1-1:score"));
        }
    }

    @Test
    void checkdataReportsAndRepairsOutOfRangeScores() {
        savedRoom();
        run("alice: /bwb debug setscore 9 0", "bwb db checkdata");
        // Two problems are reported; the test checks only the log line for the red score of 9.
        assertConsole("数据校验发现 2 处异常");
        assertTrue(output().stream().anyMatch(l -> l.contains("1v1-1 比分越界: RED = 9")), "issue not logged");
        GameRoom room = plugin.getGameManager().getPlayerRoom(player("alice").getUniqueId());
        // The out-of-range score 9 is repaired to 4, so the second checkdata run below finds
        // nothing left to report.
        assertEquals(4, room.getRedTeam().getScore());
        run("bwb db checkdata");
        assertConsole("数据校验通过，没有发现异常。");
    }

    @Test
    void fallbackSwitchesToLocalFiles() {
        configure(this, "database.storage_mode", "SQLITE");
        // After fallback the status line shows LOCAL storage with the Redis cache flagged as
        // degraded, and migrate refuses just as it does in plain LOCAL mode.
        run("bwb db fallback", "bwb db test", "bwb db migrate");
        assertConsole("已手动降级为本地文件存储。");
        assertConsole("存储模式: 本地文件(LOCAL) | 缓存: REDIS [已降级]");
        assertConsole("当前为 LOCAL 本地文件模式，无需迁移");
    }
}
