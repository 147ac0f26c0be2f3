/*
 * Plays a 1v1 match into its first round and checks what the round sets up and enforces: lives,
 * spawns, starter swords, generator output, block place and break rules, TNT, cancelled world
 * events, and the bed as the round's win condition. startRound drops alice below the sumo, bob's
 * team votes attack, and 320 ticks pass until the room reaches ROUND_RUNNING. bob then attacks
 * from the att spawn at x -20, and alice defends from x 20 beside the bed at 22 65 0. Block and
 * entity checks read the default world directly through at and count.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.junit.jupiter.api.Test;

/** Round start, generators, build/break rules, TNT, world hygiene, bed break. */
class RoundTest extends PluginTest {

    World world() {
        return server.getDefaultWorld();
    }

    Material at(int x, int y, int z) {
        return world().getBlockAt(x, y, z).getType();
    }

    /** alice falls off in the sumo, bob's team votes to attack: round 1 runs, bob attacks, alice defends. */
    GameRoom startRound() {
        GameRoom room = startMatch();
        // Moving alice to y 60, below the sumo points at y 65, counts as her falling out, which
        // leaves bob's team to vote.
        run("alice move -5 60 0", "bob: /bwb choose attack", "tick 320");
        assertEquals(GameState.ROUND_RUNNING, room.getState());
        return room;
    }

    /**
     * Counts only live entities of the given type strictly within 4 blocks of the point, so primed
     * TNT that has exploded and is dead no longer counts.
     */
    long count(Class<? extends Entity> type, Location near) {
        return world().getEntities().stream()
                .filter(e -> type.isInstance(e) && !e.isDead() && e.getLocation().distance(near) < 4).count();
    }

    @Test
    void roundStartGivesLivesSwordsSpawnsAndBed() {
        buildArena();
        // Both bed blocks are cleared before the match, so the BED_BLOCK asserted below must have
        // been placed by the round start.
        run("setblock world 22 65 0 AIR", "setblock world 22 65 1 AIR");
        GameRoom room = startRound();
        Player alice = player("alice"), bob = player("bob");
        assertSaid("alice", "第 1 小局开始！");
        // The attacker starts with 4 lives; the defender's player data reports -1.
        assertEquals(4, room.getPlayerData(bob.getUniqueId()).getLives());
        assertEquals(-1, room.getPlayerData(alice.getUniqueId()).getLives());
        // Each side is teleported to its spawn: bob to att at x -20, alice to def at x 20.
        assertEquals(-20, bob.getLocation().getX());
        assertEquals(20, alice.getLocation().getX());
        assertEquals(Material.WOOD_SWORD, bob.getInventory().getItem(0).getType());
        assertEquals(Material.WOOD_SWORD, alice.getInventory().getItem(0).getType());
        assertEquals(Material.BED_BLOCK, at(22, 65, 0));
    }

    @Test
    void generatorsFeedNearbyPlayersOrDropOnTheGround() {
        startRound();
        // bob is moved to 0 65 30, away from everything. After 230 ticks, alice, standing at her
        // spawn near the generators at 18 65 2, has iron and gold put straight into her inventory.
        run("bob tp world 0 65 30", "tick 230");
        Player alice = player("alice");
        assertTrue(alice.getInventory().contains(Material.IRON_INGOT));
        assertTrue(alice.getInventory().contains(Material.GOLD_INGOT));
        // Nobody stands at the attackers' generators, so their output lies on the ground.
        assertTrue(count(Item.class, new Location(world(), -18, 65, 2)) > 0);
    }

    @Test
    void placeOnlyInRoundAndAwayFromNpcsBreakOnlyPlacedBlocks() {
        buildArena();
        run("join admin op", "admin tp world -30 65 0", "admin: /bwb arena npc spawn shop", "quit admin");
        startMatch();
        // During the sumo phase, placing is refused even on open ground.
        assertFalse(server.place(player("bob"), Material.WOOL, -19, 65, 5));
        run("alice move -5 60 0", "bob: /bwb choose attack", "tick 320");
        Player bob = player("bob");
        // -29 65 1 is within the refusal range of the shop NPC spawned at -30 65 0.
        assertFalse(server.place(bob, Material.WOOL, -29, 65, 1));
        assertSaid("bob", "NPC 附近不能放置方块");
        assertTrue(server.place(bob, Material.WOOL, -19, 65, 5));
        run("setblock world -19 64 5 STONE");
        // The stone was set from the console, not placed by a player, so bob may not break it.
        assertFalse(server.breakBlock(bob, -19, 64, 5));
        assertEquals(Material.STONE, at(-19, 64, 5));
        // bob's own wool counts as a placed block and may be broken.
        assertTrue(server.breakBlock(bob, -19, 65, 5));
        assertEquals(Material.AIR, at(-19, 65, 5));
        // A lobby player may not edit the arena world.
        run("join carol", "tick 3");
        // carol is only in the lobby, yet she is refused when she tries to change the arena world.
        assertFalse(server.breakBlock(player("carol"), -19, 64, 5));
        assertSaid("carol", "这里是竞技场地图，不能编辑方块");
    }

    @Test
    void tntPrimesAndBlastsOnlyPlacedBlocksNeverTheBed() {
        startRound();
        Player alice = player("alice");
        // Stone set from the console is not a player-placed block, so the blast must leave it.
        run("setblock world 20 65 3 STONE");
        assertTrue(server.place(alice, Material.WOOL, 21, 65, 3));
        // 5 blocks away: only reached with explosion.tnt_power 6, not the vanilla 4.
        assertTrue(server.place(alice, Material.WOOL, 22, 65, 8));
        assertTrue(server.place(alice, Material.TNT, 22, 65, 3));
        // After one tick the TNT block has become air plus one primed TNT entity.
        run("tick 1");
        assertEquals(Material.AIR, at(22, 65, 3));
        assertEquals(1, count(TNTPrimed.class, new Location(world(), 22, 65, 3)));
        run("tick 70");
        // After 70 more ticks the primed TNT is gone, so it has exploded.
        assertEquals(0, count(TNTPrimed.class, new Location(world(), 22, 65, 3)));
        assertEquals(Material.AIR, at(21, 65, 3));
        assertEquals(Material.AIR, at(22, 65, 8));
        assertEquals(Material.STONE, at(20, 65, 3));
        // Both bed halves survive the blast even though they are within its reach.
        assertEquals(Material.BED_BLOCK, at(22, 65, 0));
        assertEquals(Material.BED_BLOCK, at(22, 65, 1));
    }

    @Test
    void gameWorldCancelsWeatherBurnAndSpread() {
        buildArena();
        run("join alice", "tick 3", "alice: /bwb join 1v1");
        var pm = server.getPluginManager();
        // Each event is fired directly through the plugin manager. callEvent returns the event, so
        // its cancelled flag shows what the plug-in's listeners decided while a room is open in
        // this world.
        assertTrue(pm.callEvent(new WeatherChangeEvent(world(), true)).isCancelled());
        assertTrue(pm.callEvent(new ThunderChangeEvent(world(), true)).isCancelled());
        assertTrue(pm.callEvent(new BlockBurnEvent(world().getBlockAt(3, 65, 3))).isCancelled());
        assertTrue(pm.callEvent(new BlockSpreadEvent(world().getBlockAt(3, 65, 3))).isCancelled());
    }

    @Test
    void attackerBreaksBedToWinRoundDefenderRefused() {
        GameRoom room = startRound();
        // The defender is refused when trying to break the bed they guard.
        assertFalse(server.breakBlock(player("alice"), 22, 65, 0));
        assertSaid("alice", "你不能破坏自己防守的床");
        assertEquals(Material.BED_BLOCK, at(22, 65, 0));
        // bob places wool now so the next round's reset can be checked later.
        assertTrue(server.place(player("bob"), Material.WOOL, -19, 65, 5));
        // bob breaks the other half, 22 65 1, and the whole bed goes, including 22 65 0.
        server.breakBlock(player("bob"), 22, 65, 1);
        assertSaid("alice", "拆掉了");
        assertEquals(Material.AIR, at(22, 65, 0));
        // The broken bed gives team A one point and moves the room to ROUND_END.
        assertEquals(1, room.getTeamA().getScore());
        assertEquals(GameState.ROUND_END, room.getState());
        // After the intermission the next round restores the arena: placed blocks go, the bed returns.
        run("tick 120");
        assertSaid("alice", "第 2 小局开始");
        assertEquals(Material.AIR, at(-19, 65, 5));
        assertEquals(Material.BED_BLOCK, at(22, 65, 0));
        assertEquals(Material.BED_BLOCK, at(22, 65, 1));
    }
}
