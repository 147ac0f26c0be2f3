/*
 * Drives the plugin through scripted console lines and checks player levels: the /level report for
 * oneself and, for operators, for others; experience from kills, capped per match, with a level-up
 * message and sound; daily kill and bed quests that add bonus experience once their target is met;
 * and the star prefix in chat. Tests that change rates first rewrite config.yml values and then
 * build a running round, so each assertion can read experience straight from the stats manager.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** /level, XP award with cap and level-up, daily quests, level prefix in chat. */
class LevelTest extends PluginTest {

    /** A room in ROUND_RUNNING the real way: match start, sumo timeout, attack/defend vote timeout. */

    /** Replaces "key: old" lines in config.yml, then /bwb reload from the console. */

    private static String nameOf(TeamData team) {
        // Takes the first member UUID of the team and looks up that online player; the name is
        // then used in scripted commands.
        return Bukkit.getPlayer(team.getMembers().iterator().next()).getName();
    }

    /**
     * Reads the total stored experience from the player's stats record, not the amount gained this
     * match.
     */
    private long xp(String name) {
        return plugin.getStatsManager().getStats(player(name).getUniqueId()).getExperience();
    }

    @Test
    void showsOwnLevel() {
        run("join alice", "alice: /level");
        assertSaid("alice", "===== 起床等级: alice =====");
        assertSaid("alice", "等级: 1★");
        assertSaid("alice", "累计经验: 0");
        assertSaid("alice", "每日任务: 击杀 0/30 | 拆床 0/6");
        player("alice").clearReceived();
        run("alice: /bwb level");
        assertSaid("alice", "===== 起床等级: alice =====");
    }

    @Test
    void otherPlayersLevelIsForAdminsOnly() {
        run("join admin op", "join bob", "admin: /level bob", "bob: /bwb level admin");
        assertSaid("admin", "===== 起床等级: bob =====");
        assertSaid("bob", "普通玩家只能查看自己的等级进度。");
        assertTrue(!said("bob").contains("起床等级"), said("bob"));
        run("level");
        assertTrue(server.getConsoleSender().getMessages().toString().contains("控制台用法: /level <玩家名>"));
    }

    @Test
    void killXpIsCappedPerMatchAndLevelsUp() throws Exception {
        // Cap 15 and 12 XP per level. Each kill gives 10 here, so the first kill leaves 10 (still
        // level 1). The second kill would reach 20 but is cut to the cap of 15, which passes 12
        // and makes level 2. The third kill adds nothing.
        editConfig("config.yml", "xp_cap_per_match: 2000", "xp_cap_per_match: 15", "xp_per_level: 5000", "xp_per_level: 12");
        GameRoom room = round();
        String def = nameOf(room.getTeamB()), att = nameOf(room.getTeamA());
        run(def + " die " + att, "tick 120");
        assertEquals(10, xp(att));
        assertTrue(!said(att).contains("等级提升"), said(att));
        run(def + " die " + att, "tick 120", def + " die " + att, "tick 120");
        assertEquals(15, xp(att));
        assertSaid(att, "等级提升！你现在是 2★ 级。");
        assertTrue(player(att).getSounds().toString().contains("LEVEL_UP"), player(att).getSounds().toString());
        run(att + ": /level");
        assertSaid(att, "每场经验上限: 15 | 本局已得: 15");
    }

    @Test
    void dailyQuestsRewardKillsAndBeds() throws Exception {
        // Lowers the kill quest to 2 kills for 100 XP and the bed quest to 1 bed for 200 XP. Each
        // search string pairs a target line with its xp line, so each quest is matched by its own
        // default target (30 kills, 6 beds).
        editConfig("config.yml", "target: 30\n      xp: 5000", "target: 2\n      xp: 100", "target: 6\n      xp: 5000", "target: 1\n      xp: 200");
        GameRoom room = round();
        String def = nameOf(room.getTeamB()), att = nameOf(room.getTeamA());
        run(def + " die " + att, "tick 120");
        assertTrue(!said(att).contains("[每日任务]"), said(att));
        run(def + " die " + att, "tick 120");
        assertSaid(att, "[每日任务] 击杀任务 已完成！");
        // Two kills at 10 each plus the kill-quest bonus: 10 + 10 + 100 = 120.
        assertEquals(10 + 10 + 100, xp(att));
        run(att + " break 22 65 0");
        assertSaid(att, "[每日任务] 拆床任务 已完成！");
        // The bed break adds 50 and the bed quest adds 200, giving 120 + 50 + 200 = 370.
        assertEquals(120 + 50 + 200, xp(att));
        run(att + ": /level");
        assertSaid(att, "每日任务: 击杀 2/2 已完成 | 拆床 1/1 已完成");
    }

    @Test
    void levelPrefixIsShownInChat() {
        run("join alice", "join bob", "tick 5", "alice: hello", "tick 1");
        // A fresh player is level 1, so bob sees alice's message with the 1★ prefix.
        assertSaid("bob", "[1★] alice: hello");
    }
}
