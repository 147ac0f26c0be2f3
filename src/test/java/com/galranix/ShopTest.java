/*
 * Drives the item shop menu by opening it with /bwb shop or through the shop NPC and sending
 * clicks at slot numbers. It then reads the open inventory's title and slots and the player's own
 * inventory. Buying needs a game room: a purchase takes its price from the inventory and must pass
 * the tier and free-space rules. The menu layout comes from config/shop.yml and config/config.yml,
 * which two tests rewrite and reload. Quick-buy favourites are kept in the player's stats through
 * StatsManager and appear on the quick-buy page.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Item shop GUI, buying, tier rules, quick-buy favourites. */
class ShopTest extends PluginTest {

    /** A room in ROUND_RUNNING the real way: match start, sumo timeout, attack/defend vote timeout. */

    private String title(String name) {
        return player(name).getOpenInventory().getTitle();
    }

    private Material at(String name, int slot) {
        ItemStack s = player(name).getOpenInventory().getTopInventory().getItem(slot);
        // An empty menu slot gives null, which the tests compare against directly.
        return s == null ? null : s.getType();
    }

    private int count(String name, Material m) {
        int n = 0;
        // Adds up amounts across every stack of the material in the player's inventory contents.
        for (ItemStack s : player(name).getInventory().getContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    private void give(String name, Material m, int n) {
        player(name).getInventory().addItem(new ItemStack(m, n));
    }

    @Test
    void opensByCommandAndShopNpc() {
        // The NPC appears at the admin's position; the menu opens on the quick-buy page, with wool
        // in slot 1 and a chest in slot 8.
        run("join admin op", "admin: /bwb arena npc spawn shop", "join alice", "tick 5", "alice: /bwb shop");
        assertEquals("§8快捷购买", title("alice"));
        assertEquals(Material.WOOL, at("alice", 1));
        assertEquals(Material.CHEST, at("alice", 8));
        // The menu is closed first, so the quick-buy title seen after the NPC interaction comes
        // from a fresh open.
        run("alice close", "alice npc");
        assertEquals("§8快捷购买", title("alice"));
    }

    @Test
    void browsesCategoriesAndPages() throws Exception {
        File shop = new File(plugin.getDataFolder(), "config/shop.yml");
        // Giving shears page 1 moves them to the category's second page; the pages are counted
        // from 0 and shown as (2/2).
        Files.writeString(shop.toPath(), Files.readString(shop.toPath())
                .replace("slot: 21, material: SHEARS", "slot: 21, page: 1, material: SHEARS"));
        // Slot 2 opens the weapons and armour category; the tick after each click lets the new
        // menu open.
        run("bwb reload", "join alice", "tick 5", "alice: /bwb shop", "alice click 2", "tick 1");
        assertTrue(title("alice").contains("武器护甲"), title("alice"));
        assertEquals(Material.STONE_SWORD, at("alice", 19));
        run("alice click 3", "tick 1");
        assertTrue(title("alice").endsWith("(1/2)"), title("alice"));
        // The shears have moved off the first page, so slot 21 is empty there.
        assertEquals(null, at("alice", 21));
        // Slot 53 goes to the next page and slot 45 back to the previous one.
        run("alice click 53", "tick 1");
        assertTrue(title("alice").endsWith("(2/2)"), title("alice"));
        assertEquals(Material.SHEARS, at("alice", 21));
        run("alice click 45", "tick 1");
        assertTrue(title("alice").endsWith("(1/2)"), title("alice"));
    }

    @Test
    void buyingNeedsARoom() {
        run("join alice", "tick 5", "alice: /bwb shop", "alice click 1", "tick 1", "alice click 19");
        // Outside a room the purchase is refused and no wool is handed out.
        assertSaid("alice", "你不在任何房间中。");
        assertEquals(0, count("alice", Material.WOOL));
    }

    @Test
    void buysTeamColouredWoolWithGeneratorIron() {
        GameRoom room = round();
        // 100 ticks of generator output give alice the iron she pays with.
        run("tick 100", "alice: /bwb shop");
        int iron = count("alice", Material.IRON_INGOT);
        assertTrue(iron >= 4, "generator iron: " + iron);
        assertEquals(Material.WOOL, at("alice", 9));
        run("alice click 9");
        assertSaid("alice", "购买成功：wool (花费 4 IRON)");
        // 4 iron is taken and one stack of 16 wool is added.
        assertEquals(iron - 4, count("alice", Material.IRON_INGOT));
        ItemStack wool = player("alice").getInventory().getItem(player("alice").getInventory().first(Material.WOOL));
        assertEquals(16, wool.getAmount());
        boolean red = room.getRedTeam().hasMember(player("alice").getUniqueId());
        // The wool takes the buyer's team colour as its data value: 14 for red, 11 for blue.
        assertEquals(red ? 14 : 11, wool.getDurability());
    }

    @Test
    void refusesWithoutEnoughMoney() {
        round();
        // The item in slot 21 of category 2 costs 4 diamonds, and alice has none.
        run("alice: /bwb shop", "alice click 2", "tick 1", "alice click 21");
        assertSaid("alice", "资源不足！需要 4 DIAMOND");
        assertEquals(0, count("alice", Material.DIAMOND_SWORD));
    }

    @Test
    void refusesWhenTheInventoryIsFull() {
        buildArena();
        run("join alice", "tick 5", "alice: /bwb join 1v1");
        give("alice", Material.IRON_INGOT, 64);
        // One iron stack plus 35 stone stacks fill all 36 main slots, so the wool cannot fit, and
        // the iron is not charged.
        for (int i = 1; i < 36; i++) give("alice", Material.STONE, 64);
        run("alice: /bwb shop", "alice click 9");
        assertSaid("alice", "背包已满！");
        assertEquals(64, count("alice", Material.IRON_INGOT));
    }

    @Test
    void tierRulesForToolsSwordsArmourAndShears() {
        round();
        give("alice", Material.IRON_INGOT, 64);
        give("alice", Material.IRON_INGOT, 64);
        run("alice: /bwb shop", "alice click 3", "tick 1");
        assertEquals(Material.WOOD_PICKAXE, at("alice", 19));
        // Buying a pickaxe replaces the wooden one with stone, and the slot then offers the next
        // tier.
        run("alice click 19", "tick 1");
        assertEquals(Material.STONE_PICKAXE, at("alice", 19));
        run("alice click 19", "tick 1");
        assertEquals(0, count("alice", Material.WOOD_PICKAXE));
        assertEquals(1, count("alice", Material.STONE_PICKAXE));
        // The stone sword replaces the wooden starter sword rather than being added next to it.
        run("alice click 2", "tick 1", "alice click 19");
        assertEquals(0, count("alice", Material.WOOD_SWORD));
        assertEquals(1, count("alice", Material.STONE_SWORD));
        run("tick 1", "alice click 19");
        assertSaid("alice", "你已经有石剑了，不能购买石剑。");
        assertEquals(1, count("alice", Material.STONE_SWORD));
        // Slot 28 buys chainmail armour; the second click is refused because the leggings, armour
        // slot 1, are already chainmail.
        run("tick 1", "alice click 28", "tick 1", "alice click 28");
        assertEquals(Material.CHAINMAIL_LEGGINGS, player("alice").getInventory().getArmorContents()[1].getType());
        assertSaid("alice", "你身上的护甲不低于锁链甲，无需购买。");
        // Shears in slot 21 of the tools category can be bought only once.
        run("tick 1", "alice click 3", "tick 1", "alice click 21", "tick 1", "alice click 21");
        assertSaid("alice", "你已经有这件工具了。");
        assertEquals(1, count("alice", Material.SHEARS));
    }

    @Test
    void toolsAreKeptOneTierLowerAcrossDeath() {
        round();
        give("alice", Material.IRON_INGOT, 64);
        // Buys a wooden then a stone pickaxe and shears, then dies. After 120 ticks the pickaxe
        // comes back one tier lower and the shears are kept.
        run("alice: /bwb shop", "alice click 3", "tick 1", "alice click 19", "tick 1", "alice click 19", "tick 1",
                "alice click 21", "alice close", "alice die", "tick 120");
        assertEquals(1, count("alice", Material.WOOD_PICKAXE));
        assertEquals(0, count("alice", Material.STONE_PICKAXE));
        assertEquals(1, count("alice", Material.SHEARS));
    }

    @Test
    void quickBuyRefusesBeyondTheConfiguredSlots() throws Exception {
        File config = new File(plugin.getDataFolder(), "config/config.yml");
        // The quick-buy limit drops from 27 to 8, so right-clicking glass in the blocks category
        // is refused as the bar being full.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("quick_buy_slots: 27", "quick_buy_slots: 8"));
        run("bwb reload", "join alice", "tick 5", "alice: /bwb shop", "alice click 1", "tick 1", "alice click 21 right");
        assertSaid("alice", "快捷购买栏已满。");
        assertFalse(plugin.getStatsManager().getStats(player("alice").getUniqueId()).getQuickBuyIds().contains("glass"));
    }

    @Test
    void quickBuyFavouritesAddAndRemove() {
        buildArena();
        // A right click on a category item adds it to the favourites.
        run("join alice", "tick 5", "alice: /bwb join 1v1", "alice: /bwb shop", "alice click 1", "tick 1", "alice click 21 right");
        assertSaid("alice", "已把 glass 加入快捷购买。");
        assertTrue(plugin.getStatsManager().getStats(player("alice").getUniqueId()).getQuickBuyIds().contains("glass"));
        run("alice click 0", "tick 1");
        // The favourite shows up on the quick-buy page at slot 18.
        assertEquals(Material.GLASS, at("alice", 18));
        // Right-clicking the favourite on the quick-buy page removes it, both from the page and
        // from the stored stats.
        run("alice click 18 right", "tick 1");
        assertSaid("alice", "已把 glass 移出快捷购买。");
        assertEquals(null, at("alice", 18));
        assertFalse(plugin.getStatsManager().getStats(player("alice").getUniqueId()).getQuickBuyIds().contains("glass"));
        // The item in slot 20 of category 5 is a button and cannot be made a favourite.
        run("alice click 5", "tick 1", "alice click 20 right");
        assertSaid("alice", "这个按钮不能加入快捷购买。");
    }
}
