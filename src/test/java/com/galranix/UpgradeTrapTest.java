/*
 * Checks the team upgrade shop in a running round: opening it by command, by item-shop buttons and
 * by an upgrade NPC, buying sharpness for the whole team with diamonds, trap prices with their cap
 * of four, and a trap firing when an attacker comes near the defenders' bed. Most tests reach
 * ROUND_RUNNING through round(). The helpers read the open inventory's title, count or add items
 * in a player's inventory, find a team's first member and test potion effects.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Team upgrade GUI, team enchant, traps and their trigger. */
class UpgradeTrapTest extends PluginTest {

    /** A room in ROUND_RUNNING the real way: match start, sumo timeout, attack/defend vote timeout. */

    private String title(String name) {
        return player(name).getOpenInventory().getTitle();
    }

    private int count(String name, Material m) {
        int n = 0;
        // Sums stack amounts over every slot, skipping empty ones, so split stacks count in full.
        for (ItemStack s : player(name).getInventory().getContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    private void give(String name, Material m, int n) {
        player(name).getInventory().addItem(new ItemStack(m, n));
    }

    private static String nameOf(TeamData team) {
        // Takes the first member in the members collection's iteration order and looks that UUID
        // up among online players.
        return Bukkit.getPlayer(team.getMembers().iterator().next()).getName();
    }

    private boolean has(String name, PotionEffectType type) {
        for (PotionEffect e : player(name).getActivePotionEffects()) if (e.getType() == type) return true;
        return false;
    }

    @Test
    void upgradeGuiNeedsARoom() {
        run("join alice", "tick 5", "alice: /bwb upgrade");
        assertSaid("alice", "你不在任何房间中。");
        // Outside a room the command is refused and no upgrade GUI opens.
        assertTrue(!title("alice").contains("团队升级"), title("alice"));
    }

    @Test
    void opensUpgradeGuiByCommandShopButtonAndNpc() {
        round();
        run("alice: /bwb upgrade");
        assertTrue(title("alice").contains("团队升级商人"), title("alice"));
        // Slot 22 of the upgrade page holds the sharpness upgrade, shown by an iron sword, and
        // slot 3 switches to the trap page.
        assertEquals(Material.IRON_SWORD, player("alice").getOpenInventory().getTopInventory().getItem(22).getType());
        run("alice click 3", "tick 1");
        assertTrue(title("alice").endsWith("团队陷阱"), title("alice"));
        assertEquals(Material.TRIPWIRE_HOOK, player("alice").getOpenInventory().getTopInventory().getItem(22).getType());
        // Slot 5 of the item shop leads to a page whose slot 20 opens the upgrades and slot 24 the
        // traps.
        run("alice close", "alice: /bwb shop", "alice click 5", "tick 1", "alice click 20");
        assertTrue(title("alice").contains("团队升级商人"), title("alice"));
        run("alice close", "alice: /bwb shop", "alice click 5", "tick 1", "alice click 24");
        assertTrue(title("alice").endsWith("团队陷阱"), title("alice"));
        // An op admin spawns an upgrade NPC at 40 65 40; alice then interacts with it from the
        // same spot.
        run("alice close", "join admin op", "admin tp world 40 65 40", "admin: /bwb arena npc spawn upgrade",
                "alice tp world 40 65 40", "alice npc");
        assertTrue(title("alice").contains("团队升级商人"), title("alice"));
    }

    @Test
    void buysSharpnessForTheTeamSword() {
        round();
        run("alice: /bwb upgrade", "alice click 22");
        assertSaid("alice", "资源不足！需要 4 DIAMOND");
        give("alice", Material.DIAMOND, 5);
        // 5 diamonds less the price of 4 leaves 1.
        run("alice click 22");
        assertSaid("alice", "全队升级：锋利 I (等级 1)");
        assertEquals(1, count("alice", Material.DIAMOND));
        assertEquals(1, player("alice").getInventory().getItem(0).getEnchantmentLevel(Enchantment.DAMAGE_ALL));
        give("alice", Material.IRON_INGOT, 10);
        // Buys a stone sword from the item shop with iron; it takes slot 0 and still carries the
        // team's sharpness.
        run("alice close", "alice: /bwb shop", "alice click 2", "tick 1", "alice click 19");
        assertEquals(Material.STONE_SWORD, player("alice").getInventory().getItem(0).getType());
        assertEquals(1, player("alice").getInventory().getItem(0).getEnchantmentLevel(Enchantment.DAMAGE_ALL));
        run("alice close", "alice die", "tick 120");
        // After death and respawn the sword is back to wood, but the team upgrade still applies
        // sharpness I.
        assertEquals(Material.WOOD_SWORD, player("alice").getInventory().getItem(0).getType());
        assertEquals(1, player("alice").getInventory().getItem(0).getEnchantmentLevel(Enchantment.DAMAGE_ALL));
    }

    @Test
    void diamondGeneratorPaysForSharpness() throws IOException {
        buildArena();
        // Enables diamond spawning at bases and adds a DIAMOND generator next to the gold one in
        // the arena file.
        editConfig("config.yml", "base_spawn_diamond: false", "base_spawn_diamond: true");
        editConfig("arenas.yml", "- GOLD;world;18.0;65.0;2.0;0.0;0.0",
                "- GOLD;world;18.0;65.0;2.0;0.0;0.0\n    - DIAMOND;world;20;65;2;0;0");
        // bob dies to alice, so alice's team wins and picks attack; bob is given no diamonds, so
        // his purchase after 520 ticks can only be paid from the generator.
        run("join alice", "join bob", "alice: /bwb join 1v1", "bob: /bwb join 1v1", "tick 240",
                "bob die alice", "alice: /bwb choose attack", "tick 520", "bob: /bwb upgrade", "bob click 22");
        assertSaid("bob", "全队升级：锋利 I (等级 1)");
    }

    @Test
    void trapsCostOneMoreEachUpToFour() {
        GameRoom room = round();
        // Traps cost 1, 2, 3 and 4 diamonds, 10 in all, so 11 leaves 1 after four purchases.
        give("alice", Material.DIAMOND, 11);
        run("alice: /bwb upgrade", "alice click 3", "tick 1");
        for (int i = 1; i <= 4; i++) run("alice click 22", "tick 1");
        assertSaid("alice", "已购买 团队陷阱，当前 4 个。");
        assertEquals(1, count("alice", Material.DIAMOND));
        // A fifth trap is refused and nothing is charged.
        run("alice click 22");
        assertSaid("alice", "陷阱已满。");
        assertEquals(1, count("alice", Material.DIAMOND));
        // The team's upgrade level matches its trap count here, 4.
        assertEquals(4, room.getTeam(room.getPlayerData(player("alice").getUniqueId()).getSide()).getUpgradeLevel());
    }

    @Test
    void trapTriggersOnEnemyNearTheBed() {
        GameRoom room = round();
        String def = nameOf(room.getTeamB()), att = nameOf(room.getTeamA());
        // 3 diamonds pay for two traps costing 1 and 2.
        give(def, Material.DIAMOND, 3);
        run(def + ": /bwb upgrade", def + " click 3", "tick 1", def + " click 22", "tick 1", def + " click 22", def + " close");
        assertEquals(2, room.getTeamB().getUpgradeLevel());
        // The attacker moves near the defenders' bed and stays 160 ticks.
        run(att + " tp world 22 65 3", "tick 160");
        assertTrue(has(att, PotionEffectType.SLOW) && has(att, PotionEffectType.BLINDNESS));
        assertSaid(att, "团队陷阱 被触发了！");
        assertSaid(def, "警报！" + att + " 触发了你们的陷阱！");
        // Firing uses up one of the two traps.
        assertEquals(1, room.getTeamB().getUpgradeLevel());
        run("tick 320");
        assertEquals(1, room.getTeamB().getUpgradeLevel(), "one charge per cooldown");
    }
}
