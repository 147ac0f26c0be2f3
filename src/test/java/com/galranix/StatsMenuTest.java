/*
 * Opens the lobby menu by using the compass item and walks its buttons, then, after
 * MatchHistoryTest.play has finished a match alice wins over bob, reads the stats, match history
 * and /bwb check GUIs. The helpers read the title and top inventory of the player's open view and
 * strip colour codes, so assertions compare plain text.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;

/** The lobby compass menu, the stats and match history GUIs, /bwb check. */
class StatsMenuTest extends PluginTest {

    /**
     * Gives null when the player has no view open.
     */
    String title(String name) {
        InventoryView v = player(name).getOpenView();
        return v == null ? null : ChatColor.stripColor(v.getTitle());
    }

    Inventory top(String name) {
        return player(name).getOpenView().getTopInventory();
    }

    /**
     * Joins the item's lore lines with newlines, so one contains call can match any line.
     */
    String lore(String name, int slot) {
        ItemStack item = top(name).getItem(slot);
        return ChatColor.stripColor(String.join("\n", item.getItemMeta().getLore()));
    }

    @Test
    void lobbyCompassOpensTheMainMenuAndItsThreeButtons() {
        run("join carol", "tick 5", "carol use");
        assertEquals("菜单", title("carol"));
        assertEquals(Material.COMPASS, top("carol").getItem(11).getType());
        run("carol click 11");
        assertEquals("选择对局档位", title("carol"));
        // The tier menu replaced the main menu, so it is closed and the compass used again before
        // slot 13 opens the match details.
        run("carol close", "carol use", "carol click 13");
        assertEquals("对局详情", title("carol"));
        // Slot 22 of the details view leads back, so slot 15 of the main menu then opens the
        // player's own stats.
        run("carol click 22", "carol click 15");
        assertEquals("我的数据", title("carol"));
        // Slot 8 of the stats view returns to the main menu.
        run("carol click 8");
        assertEquals("菜单", title("carol"));
    }

    @Test
    void statsMenuShowsTheMatchResults() {
        MatchHistoryTest.play(this, true);
        run("alice use", "alice click 15");
        assertEquals("我的数据", title("alice"));
        assertTrue(lore("alice", 0).contains("总击杀: 1"), lore("alice", 0));
        assertTrue(lore("alice", 1).contains("总死亡: 0"));
        assertTrue(lore("alice", 4).contains("总胜场: 1"));
        assertTrue(lore("alice", 5).contains("总败场: 0"));
        // Slot 9 shows the last match as an emerald block for a win and a redstone block for a
        // loss, as bob's check below shows.
        assertEquals(Material.EMERALD_BLOCK, top("alice").getItem(9).getType());
        run("bob use", "bob click 15");
        assertTrue(lore("bob", 1).contains("总死亡: 1") && lore("bob", 5).contains("总败场: 1"));
        assertTrue(lore("bob", 0).contains("总击杀: 0") && lore("bob", 4).contains("总胜场: 0"));
        assertEquals(Material.REDSTONE_BLOCK, top("bob").getItem(9).getType());
    }

    @Test
    void matchHistoryIconPrintsTheMatchDetail() {
        MatchHistoryTest.play(this, true);
        run("alice use", "alice click 13");
        assertEquals(Material.EMERALD_BLOCK, top("alice").getItem(0).getType());
        run("alice click 0");
        // Clicking a history icon closes the GUI and prints the match detail to chat instead.
        assertNull(player("alice").getOpenView());
        assertSaid("alice", "===== 对局详情 ");
        assertSaid("alice", "比分: 红 4 - 蓝 0 | 结果: RED 胜");
    }

    @Test
    void checkOpensAnotherPlayersDataForAdminsOnly() {
        MatchHistoryTest.play(this, true);
        // alice may open bob's data, while bob is refused the same command for alice.
        run("alice: /bwb check bob");
        assertEquals("bob 的数据", title("alice"));
        assertTrue(lore("alice", 5).contains("总败场: 1"));
        run("bob: /bwb check alice");
        assertSaid("bob", "你没有权限执行该指令");
    }
}
