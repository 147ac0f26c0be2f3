/*
 * Checks the match record written when a match finishes and the admin commands that read it back.
 * The static play helper, also used by other test classes, drives a real match through debug mode,
 * so a known result exists: alice with 1 kill, bob with 1 death and, when finished, 4-0 for red.
 * consoleAfter slices the console output so each command's reply can be searched alone. matchFile
 * expects exactly one file in the matches folder.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The match file written at finish, and /bwb match list|view|player. */
class MatchHistoryTest extends PluginTest {

    /**
     * A real match: debug mode switched on (config + /bwb reload), alice (red, op) wins the sumo,
     * votes attack and kills bob in round 1; with {@code finish}, /bwb debug roundwin red four
     * times ends the match 4-0 and the finish delay sends both back to the lobby.
     */
    static void play(PluginTest t, boolean finish) {
        // Switches debug mode on by text replacement in config.yml. An IO failure is rethrown
        // unchecked, so callers need no throws clause.
        try {
            File cfg = new File(t.plugin.getDataFolder(), "config/config.yml");
            Files.writeString(cfg.toPath(), Files.readString(cfg.toPath())
                    .replace("enable_debug_mode: false", "enable_debug_mode: true"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // The reload makes the new flag take effect before the match starts.
        t.run("bwb reload");
        t.startMatch();
        // Op lets alice run the debug roundwin command.
        t.player("alice").setOp(true);
        // The click on slot 11 is alice's attack vote. The 320 ticks let the timeouts pass, and
        // bob's second death gives alice the kill that gets recorded.
        t.run("bob die alice", "alice click 11", "tick 320", "bob die alice");
        if (!finish) return;
        // Four forced red round wins, 120 ticks apart, reach the default win score of 4 and end
        // the match 4-0.
        for (int i = 0; i < 4; i++) t.run("alice: /bwb debug roundwin red", "tick 120");
        // The last 100 ticks cover the finish delay.
        t.run("tick 100");
    }

    List<String> consoleAfter(String line) {
        // Records the console message count before the command and returns only the lines added
        // after it; subList is a view over the live list.
        int from = server.getConsoleSender().getMessages().size();
        run(line);
        List<String> all = server.getConsoleSender().getMessages();
        return all.subList(from, all.size());
    }

    File matchFile() {
        // listFiles returns null if the folder does not exist.
        File[] files = new File(plugin.getDataFolder(), "matches").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    void finishedMatchIsRecordedWithItsKeys() {
        play(this, true);
        File f = matchFile();
        // The name is a date-time stamp followed by the room id 1v1-1.
        assertTrue(f.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_1v1-1\\.yml"), f.getName());
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        for (String key : new String[] {"recorded_at", "recorded_at_readable", "room_id", "mode", "mode_players",
                "arena", "round", "overtime", "duration_seconds", "duration_readable", "teams.red", "teams.blue",
                "totals.kills", "totals.deaths", "totals.beds", "mvp"}) {
            assertTrue(y.contains(key), key);
        }
        assertEquals("1v1", y.getString("mode"));
        assertEquals("a1", y.getString("arena"));
        assertEquals(4, y.getInt("score.red"));
        assertEquals(0, y.getInt("score.blue"));
        assertEquals("RED", y.getString("winner"));
        assertEquals("alice", y.getString("mvp"));
        String a = "players." + player("alice").getUniqueId() + ".";
        for (String key : new String[] {"team", "beds", "kdr", "mvp", "abandoned", "eliminated", "respawn_left",
                "level", "level_tag", "xp_total", "xp_match", "xp_gained"}) {
            assertTrue(y.contains(a + key), a + key);
        }
        assertEquals("alice", y.getString(a + "name"));
        assertEquals(1, y.getInt(a + "kills"));
        assertEquals("win", y.getString(a + "result"));
        String b = "players." + player("bob").getUniqueId() + ".";
        assertEquals(1, y.getInt(b + "deaths"));
        assertEquals("lose", y.getString(b + "result"));
    }

    @Test
    void matchListAndViewShowTheRecordedMatch() {
        play(this, true);
        String name = matchFile().getName();
        assertTrue(consoleAfter("bwb match list").stream().anyMatch(l -> l.contains("1. " + name)));
        String view = String.join("\n", consoleAfter("bwb match view " + name));
        assertTrue(view.contains("比分: 红 4 - 蓝 0") && view.contains("alice [K 1 / D 0"), view);
        // A name with no matching file is looked up as a player, hence the player-not-found reply.
        assertTrue(String.join("\n", consoleAfter("bwb match view nosuch")).contains("未找到玩家『nosuch』"));
        run("join eve", "eve: /bwb match list");
        assertSaid("eve", "你没有权限执行该指令");
    }

    @Test
    void matchViewOfAPlayingPlayerShowsTheLiveMatch() {
        play(this, false);
        String live = String.join("\n", consoleAfter("bwb match view alice"));
        // Without finish, alice is still playing, so viewing her by name shows the live match.
        assertTrue(live.contains("实时对局信息") && live.contains("本局战绩: 1 杀 / 0 死"), live);
    }

    @Test
    void matchPlayerListsThatPlayersMatches() {
        play(this, true);
        String out = String.join("\n", consoleAfter("bwb match player bob all"));
        assertTrue(out.contains("bob 的全部对局 (1 场, 第 1/1 页)") && out.contains("红4 - 蓝0 | 负"), out);
        // Without "all", the search covers only the current day, and carol has no matches.
        assertTrue(String.join("\n", consoleAfter("bwb match player carol")).contains("没有找到 carol 在当天的对局"));
    }
}
