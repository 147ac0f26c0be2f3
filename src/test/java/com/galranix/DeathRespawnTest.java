/*
 * Tests deaths during a round: lives lost, the respawn delay and the respawn spawn point and kit,
 * kill credit, elimination on the last life and the stats written at round end. round, from
 * PluginTest, supplies a room in round 1 with alice attacking; session then reads each player's
 * per-room data by UUID.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Deaths in a round go through the BlockListener to the room's RespawnManager. */
class DeathRespawnTest extends PluginTest {

    /** Side phase: bob falls in the sumo, alice's team wins and votes attack; round 1 runs. */

    private PlayerSession session(GameRoom room, String name) {
        // The room's PlayerSession for a joined player; it is looked up again on each call.
        return room.getPlayerData(player(name).getUniqueId());
    }

    @Test
    void deathCostsALifeThenRevivesAtRoleSpawn() {
        GameRoom room = round();
        Player alice = player("alice");
        run("alice die bob", "tick 2");
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        // alice, an attacker, drops one life to 3 on her first death, and bob gets the kill
        // because he is named as the killer.
        assertEquals(3, session(room, "alice").getLives());
        assertEquals(1, session(room, "alice").getDeaths());
        assertEquals(1, session(room, "bob").getKills());
        assertTrue(alice.getTitles().stream().anyMatch(t -> t.contains("秒后复活")), () -> "" + alice.getTitles());
        // After 120 ticks the respawn is done; alice is back in survival at x = -20 with a wooden
        // sword in slot 0.
        run("tick 120");
        assertSaid("alice", "你已复活！");
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals(-20, alice.getLocation().getBlockX());
        assertEquals(Material.WOOD_SWORD, alice.getInventory().getItem(0).getType());
        // defenders have unlimited lives (-1)
        run("bob die alice", "tick 2");
        // bob defends, so his lives stay at -1 after he dies.
        assertEquals(-1, session(room, "bob").getLives());
        assertEquals(1, session(room, "alice").getKills());
    }

    @Test
    void recentHitterGetsTheKill() {
        GameRoom room = round();
        // alice dies with no killer named, and the kill goes to bob, who hit her just before.
        run("bob hit alice", "alice die", "tick 2");
        assertEquals(1, session(room, "bob").getKills());
    }

    @Test
    void lastLifeEliminatesAndEndsTheRound() {
        GameRoom room = round();
        // Each of the first four deaths is followed by 130 ticks so the respawn finishes; starting
        // from 4 lives they bring alice to 0.
        for (int i = 0; i < 4; i++) run("alice die bob", "tick 130");
        // The fifth death comes with no lives left, so alice is eliminated, her team has no one
        // left and the round ends with bob's team on 1 point.
        run("alice die bob", "tick 2");
        assertSaid("alice", "你已没有复活次数，本小局被淘汰。");
        assertSaid("bob", "全员被淘汰");
        assertTrue(session(room, "alice").isEliminated());
        assertEquals(GameMode.SPECTATOR, player("alice").getGameMode());
        assertEquals(GameState.ROUND_END, room.getState());
        assertEquals(1, room.getTeam(session(room, "bob").getSide()).getScore());
        // the round end writes the stats: 5 kills for bob, 5 deaths for alice
        YamlConfiguration stats = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "stats/stats.yml"));
        // Stats come from the stats file on disk, which must already hold the five kills and five
        // deaths at round end.
        assertEquals(5, stats.getInt("players." + player("bob").getUniqueId() + ".kills"));
        assertEquals(5, stats.getInt("players." + player("alice").getUniqueId() + ".deaths"));
    }
}
