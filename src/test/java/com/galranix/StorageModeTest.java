/*
 * Runs the plugin against each storage backend and checks what a finished match leaves in the
 * primary store, that resetting the room clears it, and that player stats survive a restart. Other
 * tests cover falling back when MySQL and Redis can't be reached, switching mode on reload, broken
 * local files with legacy data merging, and local player-temp records. The static helpers rewrite
 * config.yml, restart the server on the same working folder, read the console and YAML files, and
 * query SQL directly. cleanShared removes the rows and keys these tests leave in the shared
 * MariaDB and Redis, both before a parameterized run and after every test.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import redis.clients.jedis.Jedis;

/**
 * Each storage mode against the real SQLite file, MariaDB (127.0.0.1:3306, db
 * test) and Redis (127.0.0.1:6379, db {@value #REDIS_DB}, so db 0 stays untouched). The static
 * helpers are shared with DbCommandTest and DebugCommandTest.
 */
class StorageModeTest extends PluginTest {
    static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/test?user=root&password=&useSSL=false";
    static final int REDIS_DB = 9;

    /** Sets config.yml paths to values (pairs), Redis on db REDIS_DB, and restarts on the same folder. */
    static void configure(PluginTest t, Object... kv) {
        // The config is read at startup, so a restart follows the edit.
        editConfig(t, kv);
        restart(t);
    }

    static void editConfig(PluginTest t, Object... kv) {
        File f = new File(t.plugin.getDataFolder(), "config/config.yml");
        YamlConfiguration c = YamlConfiguration.loadConfiguration(f);
        // The Redis db is set before the pairs, so a pair naming that path still overrides it.
        c.set("database.redis.database", REDIS_DB);
        // Pairs are key, value: an odd count runs off the array, and a key that is not a String
        // fails the cast.
        for (int i = 0; i < kv.length; i += 2) c.set((String) kv[i], kv[i + 1]);
        try {
            c.save(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the server (onDisable), writes data files (path, text pairs), starts a new one on the same folder. */
    static void restart(PluginTest t, String... files) {
        // Stopping runs onDisable, which saves data, and the assertion makes sure the old run
        // logged no errors before a new one starts.
        t.server.stop();
        assertTrue(t.server.errors().isEmpty(), () -> "errors: " + t.server.errors());
        try {
            // Files are written only after the stop, so the old plugin cannot overwrite them and
            // the new one loads them at start.
            for (int i = 0; i < files.length; i += 2) {
                File f = new File(t.plugin.getDataFolder(), files[i]);
                Files.createDirectories(f.getParentFile().toPath());
                Files.writeString(f.toPath(), files[i + 1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Both the server and plugin fields are replaced, so later helpers and assertions act on
        // the new instance.
        t.server = Server.start(BedWarsBO6.class, t.work);
        t.plugin = (BedWarsBO6) t.server.getPlugin();
    }

    static String console(PluginTest t) {
        return String.join("\n", t.server.getConsoleSender().getMessages());
    }

    static YamlConfiguration yml(PluginTest t, String path) {
        return YamlConfiguration.loadConfiguration(new File(t.plugin.getDataFolder(), path));
    }

    /** First row of a query as "a,b,c", or "" when there is none. */
    static String row(String url, String sql, String arg) throws SQLException {
        // Binds the single string argument; each column is joined with commas, and a SQL NULL
        // shows as the text null.
        try (Connection c = DriverManager.getConnection(url); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                // An empty string for no row is what stored uses to show a cleared room.
                if (!rs.next()) return "";
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "," : "").append(rs.getString(i));
                return sb.toString();
            }
        }
    }

    /** Removes what these tests leave in the shared MariaDB and in Redis db REDIS_DB. */
    static void cleanShared() {
        try (Connection c = DriverManager.getConnection(MYSQL_URL)) {
            for (String table : new String[] {"bw_room", "bw_player_temp", "bw_team_upgrade", "bw_score_record"}) {
                // The table name is concatenated because a placeholder can't name a table; 1v1-1
                // and r9 are the room ids these tests create.
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE room_id IN (?,?)")) {
                    ps.setString(1, "1v1-1");
                    ps.setString(2, "r9");
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM bw_player_stats WHERE player_name IN (?,?)")) {
                ps.setString(1, "alice");
                ps.setString(2, "bob");
                ps.executeUpdate();
            }
        } catch (SQLException ignored) {
            // tables not created yet
        }
        try (Jedis j = new Jedis("127.0.0.1", 6379)) {
            j.select(REDIS_DB);
            // Deletes every room key matching the pattern, only in the selected test db.
            for (String k : j.keys("bw:room:*")) j.del(k);
        }
    }

    @AfterEach
    void cleanUp() {
        server.stop(); // onDisable still saves stats; clean after it
        cleanShared();
    }

    /** alice's draws,xp | room 1v1-1 red,blue,finished — read from the primary store itself. */
    String stored(String mode, String uuid) throws SQLException {
        // Builds "draws,xp|red,blue,finished" for alice and room 1v1-1; SQLITE and MYSQL are
        // queried by SQL, while LOCAL and REDIS_CACHE read the YAML files, their primary store
        // being local.
        if (mode.equals("SQLITE") || mode.equals("MYSQL")) {
            String url = mode.equals("MYSQL") ? MYSQL_URL
                    : "jdbc:sqlite:" + new File(work, "plugins/BedWarsBO6/sqlite/bedwars.db");
            return row(url, "SELECT draws, xp FROM bw_player_stats WHERE uuid=?", uuid) + "|"
                    + row(url, "SELECT red_score, blue_score, is_finish FROM bw_room WHERE room_id=?", "1v1-1");
        }
        YamlConfiguration s = yml(this, "stats/stats.yml"), r = yml(this, "cache/rooms.yml");
        String p = "players." + uuid + ".", room = "rooms.1v1-1.";
        // finished is turned into 1 or 0 to match the SQL is_finish column, and a missing room
        // gives the empty string, as row does.
        return s.getInt(p + "draws") + "," + s.getLong(p + "xp") + "|" + (r.contains("rooms.1v1-1")
                ? r.getInt(room + "red") + "," + r.getInt(room + "blue") + "," + (r.getBoolean(room + "finished") ? 1 : 0)
                : "");
    }

    @ParameterizedTest
    @CsvSource({"LOCAL, 本地文件(LOCAL) | 缓存: MEMORY", "SQLITE, SQLite(SQLITE) | 缓存: MEMORY",
            "MYSQL, MySQL(MYSQL) | 缓存: MEMORY", "REDIS_CACHE, Redis缓存(LOCAL) | 缓存: REDIS"})
    void finishedMatchIsStoredClearedOnResetAndReadBackAfterRestart(String mode, String shown) throws Exception {
        // Cleaning first clears anything an earlier run left before this mode writes.
        cleanShared();
        // The global cache is off and debug mode on, so the debug setscore command is available.
        configure(this, "database.storage_mode", mode, "database.enable_global_cache", false,
                "debug.enable_debug_mode", true);
        buildArena();
        run("join alice op", "join bob", "alice: /bwb join 1v1", "bob: /bwb join 1v1", "tick 240",
                "alice: /bwb debug setscore 2 1", "alice: /bwb draw", "bwb db test", "bwb db writetest");
        String uuid = player("alice").getUniqueId().toString();
        // Setting the score to 2-1 and then declaring a draw records one draw worth 50 xp for
        // alice, and stores the room as red 2, blue 1, finished.
        assertEquals("1,50|2,1,1", stored(mode, uuid));
        assertEquals("2-1-1", plugin.getStorageManager().getRoomValue("1v1-1", "score"));
        String out = console(this);
        // The db test and writetest commands print the mode label for each backend, the connection
        // state and the consistency check to the console.
        assertTrue(out.contains("存储模式: " + shown) && out.contains("连接正常") && out.contains("一致性 通过"), out);

        run("tick 200"); // the finish delay ends: the room is reset and its stored data cleared
        // Player stats stay while the room part is now empty.
        assertEquals("1,50|", stored(mode, uuid));
        assertNull(plugin.getStorageManager().getRoomValue("1v1-1", "score"));

        // After the restart, alice's /level reads the 50 xp back from the store.
        restart(this);
        run("join alice", "alice: /level");
        assertSaid("alice", "累计经验: 50");
    }

    @Test
    void unreachableDatabaseAndRedisFallBackToLocalAndMemory() {
        // Port 1 makes both MySQL and Redis unreachable, so the plugin runs on LOCAL with MEMORY
        // cache, flagged as degraded.
        configure(this, "database.storage_mode", "MYSQL", "database.mysql.port", 1, "database.redis.port", 1);
        run("bwb db test");
        String out = console(this);
        assertTrue(out.contains("存储模式: 本地文件(LOCAL) | 缓存: MEMORY [已降级]") && out.contains("存储 LOCAL 连接正常"), out);
        // The fallback warning goes to the server log output, not to the console sender.
        assertTrue(output().stream().anyMatch(l -> l.contains("MYSQL 初始化失败，自动降级为 LOCAL")), "no fallback warning");
    }

    @Test
    void reloadSwitchesModeAndDropsTheOldCache() {
        configure(this, "database.storage_mode", "SQLITE");
        // The file is switched to LOCAL without a restart, so only the reload can apply the new
        // mode.
        editConfig(this, "database.storage_mode", "LOCAL", "database.enable_global_cache", false);
        run("bwb reload", "bwb db test");
        assertTrue(console(this).contains("存储模式: 本地文件(LOCAL) | 缓存: MEMORY"), console(this));
    }

    @Test
    void brokenLocalFileIsBackedUpAndDefaultAndLegacyFilesAreMerged() {
        // Restarts with a stats file that is not valid YAML and a legacy data/score.yml holding
        // room r9.
        restart(this, "stats/stats.yml", "players: [broken", "data/score.yml", "rooms:\n  r9:\n    red: 3\n");
        String[] backups = new File(plugin.getDataFolder(), "stats").list((d, n) -> n.startsWith("stats.yml.broken."));
        // The broken file is kept exactly once, under a name starting with stats.yml.broken.
        assertEquals(1, backups.length);
        assertEquals(3, yml(this, "cache/rooms.yml").getInt("rooms.r9.red")); // data/ copied, then merged
        // After merging, the copied legacy file is kept in cache with a .merged suffix.
        assertTrue(new File(plugin.getDataFolder(), "cache/score.yml.merged").exists());
    }

    @Test
    void localPlayerTempsKeepTheRoomsUpgradesAndLoadOnlyPlayers() {
        editConfig(this, "database.enable_global_cache", false, "debug.enable_debug_mode", true);
        // Seeds one team upgrade for room 1v1-1 before the match, so the readtest shows that
        // record kept next to the temp data of the two players who join.
        restart(this, "cache/rooms.yml", "rooms:\n  1v1-1:\n    RED:\n      speed: 2\n");
        buildArena();
        run("join alice op", "join bob", "alice: /bwb join 1v1", "bob: /bwb join 1v1", "tick 240",
                "alice: /bwb debug setscore 2 1", "bwb db readtest");
        assertTrue(console(this).contains("团队升级记录 1 条 | 玩家临时数据 2 条"), console(this));
    }
}
