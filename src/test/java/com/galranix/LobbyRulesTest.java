/*
 * Covers the rules the plugin enforces outside and inside rooms. These include where a player
 * lands on login and after falling into the void, and which damage, hunger and achievement events
 * are cancelled in the lobby. They also include which inventory clicks are blocked, who may open
 * base chests and when chests are emptied, and how /bwb status reports to a player and to the
 * console. Events are fired through the test server's plugin manager, so the cancelled flag can be
 * read back directly.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerAchievementAwardedEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Lobby placement / void rescue, lobby safety, inventory rules, room status. */
class LobbyRulesTest extends PluginTest {

    /** Side phase: bob falls in the sumo, alice's team wins and votes attack; round 1 runs. */

    private Inventory chestAt(int x, int y, int z) {
        // Places a chest with a console command, then reads the block state back to get its live
        // inventory, which the tests open and fill.
        run("setblock world " + x + " " + y + " " + z + " CHEST");
        return ((Chest) server.getDefaultWorld().getBlockAt(x, y, z).getState()).getInventory();
    }

    @Test
    void loginPutsPlayerAtMainLobbyWithCompass() {
        // The admin stands at 10 80 10 and records it as the main lobby. The 3 ticks let carol's
        // delayed login task teleport her and give her the items.
        run("join admin op", "admin tp world 10 80 10", "admin: /bwb setmainlobby", "join carol", "tick 3");
        Player carol = player("carol");
        assertEquals(10, carol.getLocation().getBlockX());
        assertEquals(80, carol.getLocation().getBlockY());
        assertEquals(GameMode.ADVENTURE, carol.getGameMode());
        assertEquals(Material.COMPASS, carol.getInventory().getItem(0).getType());
        // The default join broadcast must not appear in the output.
        assertFalse(output().stream().anyMatch(l -> l.contains("carol joined the game")));
    }

    @Test
    void voidFallOutsideRoomIsRescuedToLobby() {
        // y -70 is below the world, and the 15 ticks give the void check time to fire.
        run("join carol", "tick 3", "carol tp world 0 -70 0", "tick 15");
        Player carol = player("carol");
        // The rescue puts carol at the world spawn and restores full health.
        assertEquals(server.getDefaultWorld().getSpawnLocation(), carol.getLocation());
        assertEquals(20.0, carol.getHealth());
    }

    @Test
    void damageHungerAndAchievementsAreCancelledOutsideRooms() {
        run("join alice", "join bob", "tick 3", "bob hit alice");
        Player alice = player("alice");
        assertEquals(20.0, alice.getHealth());
        // The event is fired by hand with food level 5, and the listener must cancel it.
        FoodLevelChangeEvent food = server.getPluginManager().callEvent(new FoodLevelChangeEvent(alice, 5));
        assertTrue(food.isCancelled());
        assertTrue(server.getPluginManager().callEvent(new PlayerAchievementAwardedEvent(alice)).isCancelled());
    }

    @Test
    void toolsCannotBeStoredInAChest() {
        run("join alice", "tick 3");
        Player alice = player("alice");
        alice.getInventory().setItem(1, new ItemStack(Material.WOOD_PICKAXE));
        alice.openInventory(chestAt(3, 64, 3));
        // In a 27-slot chest view, raw slots 54 to 62 are the hotbar, so slot 55 is hotbar slot 1,
        // which holds the pickaxe.
        run("alice click 55");
        assertSaid("alice", "工具和剪刀不能放进箱子。");
        assertEquals(Material.WOOD_PICKAXE, alice.getInventory().getItem(1).getType());
    }

    @Test
    void protectedItemsCannotBeThrownOutOfTheWindow() {
        run("join alice", "tick 3", "alice click 36");
        // Raw slot -999 is a click outside the window, which drops the cursor item, so this click
        // must be cancelled.
        assertTrue(server.click(player("alice"), -999, ClickType.LEFT).isCancelled());
    }

    @Test
    void chestsOpenOnlyInOwnBaseAndAreWipedNextRound() {
        GameRoom room = round();
        // The chest at 21 64 3 lies in bob's base. alice gets null from openInventory because her
        // open is cancelled.
        Inventory chest = chestAt(21, 64, 3);
        assertNull(player("alice").openInventory(chest));
        assertSaid("alice", "你不能打开这个箱子。");
        assertNotNull(player("bob").openInventory(chest));
        chest.addItem(new ItemStack(Material.IRON_INGOT, 5));
        run("bob close");
        // Five deaths of alice, each followed by 130 ticks, end round 1, so round 2 starts and
        // wipes the chest.
        for (int i = 0; i < 5; i++) run("alice die bob", "tick 130");
        assertEquals(2, room.getRound());
        assertFalse(chest.contains(Material.IRON_INGOT));
    }

    @Test
    void armourCannotBeTakenOffInARoom() {
        startMatch();
        // Raw slot 5 of the player's own inventory view is the helmet slot, and armour contents
        // index 3 is the helmet.
        run("alice click 5");
        assertEquals(Material.LEATHER_HELMET, player("alice").getInventory().getArmorContents()[3].getType());
    }

    @Test
    void statusShowsOwnRoomOrEveryRoomForConsole() {
        startMatch();
        run("alice: /bwb status", "bwb status", "join carol", "carol: /bwb status");
        assertSaid("alice", "档位: 1v1 | 状态: SIDE_CHOOSE");
        assertSaid("alice", "人数: 2/2 | 比分: 红 0 - 蓝 0");
        assertSaid("alice", "竞技场: a1 | 配置完整: 是");
        // The console gets one line per room with its id, mode, state, player count and score.
        assertTrue(server.getConsoleSender().getMessages().stream()
                .anyMatch(m -> m.contains("1v1-1 1v1 SIDE_CHOOSE 2/2 比分 0-0")), () -> "" + server.getConsoleSender().getMessages());
        assertSaid("carol", "你不在任何房间中。");
    }
}
