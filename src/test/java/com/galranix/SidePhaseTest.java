/*
 * Drives a two-player match from its start through the side phase and checks each way the phase
 * ends: a sumo fall below the offset, a death, the 90-second timeout, and sword mode decided by
 * kills. It then checks the winning team's attack/defend vote, cast by menu click or by command.
 * Each test starts with startMatch, which leaves the room in SIDE_CHOOSE, and scripts players and
 * server ticks through run. teamOf maps a player to the TeamData of their side, so the checks hold
 * whichever colour alice was given.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The side phase (sumo or sword fight) and the winners' attack/defend vote. */
class SidePhaseTest extends PluginTest {

    /**
     * Resolves the player by name, then looks up the room's player data by UUID, then takes the
     * team of that player's side.
     */
    TeamData teamOf(GameRoom room, String name) {
        return room.getTeam(room.getPlayerData(player(name).getUniqueId()).getSide());
    }

    @Test
    void sumoPhaseKitsPlayersAtTheirTeamSpots() {
        GameRoom room = startMatch();
        assertEquals(GameState.SIDE_CHOOSE, room.getState());
        assertSaid("alice", "拼刀开始！90 秒内决出胜负");
        Player alice = player("alice");
        // The two team spots sit on opposite sides of x 0, red at -5 and blue at 5, so the
        // expected x follows alice's colour.
        double x = teamOf(room, "alice").getTeam() == TeamColor.RED ? -5 : 5;
        assertEquals(x, alice.getLocation().getX());
        assertEquals(65, alice.getLocation().getY());
        // Armour contents run boots, leggings, chestplate, helmet, so index 2 is the chestplate.
        assertEquals(Material.LEATHER_CHESTPLATE, alice.getInventory().getArmorContents()[2].getType());
        // Sumo mode gives no weapon.
        assertFalse(alice.getInventory().contains(Material.WOOD_SWORD));
    }

    @Test
    void fallBelowSumoOffsetEliminatesAndWinnersGetTheVoteMenu() {
        GameRoom room = startMatch();
        // The sumo centre is at y 70 and the offset 6: y 65 is still in, y 63 is out.
        run("alice move -5 65 0");
        assertFalse(room.getSumoController().isEliminated(player("alice").getUniqueId()));
        run("alice move -5 63 0", "tick 3");
        assertSaid("bob", "alice 被淘汰了");
        assertEquals(GameMode.SPECTATOR, player("alice").getGameMode());
        // The display name carries colour codes, so it is stripped before being looked for in
        // bob's chat.
        assertSaid("bob", org.bukkit.ChatColor.stripColor(teamOf(room, "bob").getDisplayName()) + " 赢得拼刀");
        assertEquals(GameState.SIDE_PICK, room.getState());
        assertTrue(player("bob").getOpenInventory().getTitle().contains("选择进攻或防守"));
        // Only the winning team gets the vote menu; the eliminated alice has nothing open.
        assertNull(player("alice").getOpenView());
    }

    @Test
    void deathInSumoEliminates() {
        GameRoom room = startMatch();
        server.die(player("alice"), player("bob"));
        assertTrue(room.getSumoController().isEliminated(player("alice").getUniqueId()));
        // In a 1v1, bob's kill leaves his team as the only one standing, so it wins the side
        // phase.
        assertEquals(teamOf(room, "bob"), room.getSideChooser().getWinner());
        assertEquals(GameState.SIDE_PICK, room.getState());
    }

    @Test
    void sumoTimeoutPicksRandomWinner() {
        GameRoom room = startMatch();
        // 1820 ticks is past 90 seconds at 20 ticks per second (1800 ticks), so the timeout has
        // fired.
        run("tick 1820");
        assertSaid("alice", "拼刀时间到");
        assertSaid("alice", "随机抽中");
        assertNotNull(room.getSideChooser().getWinner());
        assertEquals(GameState.SIDE_PICK, room.getState());
    }

    @Test
    void swordModeGivesWeaponsAndTheKillersTeamWins() throws Exception {
        File cfg = new File(plugin.getDataFolder(), "config/config.yml");
        // Rewrites the config text to sword mode with random_when_draw off, so the winner must
        // come from the fight rather than a draw pick; the reload applies it before the match
        // starts.
        Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replace("mode: SUMO", "mode: SWORD")
                .replace("random_when_draw: true", "random_when_draw: false"));
        run("bwb reload");
        GameRoom room = startMatch();
        assertTrue(player("alice").getInventory().contains(Material.WOOD_SWORD));
        assertFalse(room.getSumoController().isActive());
        // bob dies to alice; after the time limit alice's team is the winner.
        run("bob die alice", "tick 1820");
        assertEquals(teamOf(room, "alice"), room.getSideChooser().getWinner());
        assertEquals(GameState.SIDE_PICK, room.getState());
    }

    @Test
    void menuClickVoteDecidesAttackers() {
        GameRoom room = startMatch();
        // Dropping alice to y 60 puts her below 64, eliminating her so bob's team wins and gets
        // the menu; slot 11 there is the attack button.
        run("alice move -5 60 0", "bob click 11");
        assertSaid("bob", "你投票选择了 进攻");
        // 320 ticks lets the vote time run out, so the tally is announced and the round starts.
        run("tick 320");
        assertSaid("alice", "投票结果：进攻 1 票 / 防守 0 票");
        assertSaid("alice", org.bukkit.ChatColor.stripColor(teamOf(room, "bob").getDisplayName()) + " 成为进攻方");
        assertEquals(teamOf(room, "bob"), room.getTeamA());
        assertEquals(GameState.ROUND_RUNNING, room.getState());
    }

    @Test
    void chooseCommandOnlyForWinnersAndValidSides() {
        GameRoom room = startMatch();
        // Before the side phase is decided no team holds the choice, so even bob's vote is
        // rejected as invalid.
        run("bob: /bwb choose defend");
        assertSaid("bob", "无效的选择");
        run("alice move -5 60 0", "alice: /bwb choose attack", "bob: /bwb choose sideways");
        assertSaid("alice", "你所在的队伍没有首局身份选择权");
        // Counts occurrences by splitting with limit -1, which keeps a trailing empty part: text
        // holding the message twice splits into 3 parts, giving 2 (the early attempt and
        // "sideways").
        assertEquals(2, said("bob").split("无效的选择", -1).length - 1);
        run("bob: /bwb choose defend");
        assertSaid("bob", "你投票选择了 防守");
        run("tick 320");
        // A defend vote makes bob's team the defenders (team B) and leaves alice's team as
        // attackers (team A).
        assertEquals(teamOf(room, "bob"), room.getTeamB());
        assertEquals(teamOf(room, "alice"), room.getTeamA());
    }
}
