/*
 * Tests the admin commands that manage menu NPCs, and arena info. Each spawned NPC is a villager
 * in the default world whose custom name is checked. Its record goes to config/arenas.yml under
 * npcs.<index>, with an npcs-count total, and tests read the file back after each command. type
 * and remove act only on an NPC near the admin. arena info reports an arena's points, generator
 * count and per-type NPC counts.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;

/** Arena info, menu NPC spawn / type / remove / list. */
class NpcAdminTest extends PluginTest {

    YamlConfiguration arenasFile() {
        // Reads arenas.yml from disk on every call, so tests see what the commands have saved.
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config/arenas.yml"));
    }

    List<String> villagerNames() {
        // Strips colour codes from each villager's custom name, so names compare as plain text.
        return server.getDefaultWorld().getEntities().stream().filter(e -> e instanceof Villager)
                .map(Entity::getCustomName).map(ChatColor::stripColor).collect(Collectors.toList());
    }

    @Test
    void spawnCreatesVillagerAndWritesArenasFile() {
        buildArena();
        // The text after the type becomes the NPC's display name.
        run("join admin op", "admin tp world 3.5 65 4.5", "admin: /bwb arena npc spawn shop Item Shop",
                "admin: /bwb arena save");
        assertSaid("admin", "已创建 NPC：SHOP");
        assertEquals(List.of("Item Shop"), villagerNames());
        YamlConfiguration y = arenasFile();
        assertEquals("SHOP", y.getString("npcs.0.type"));
        assertEquals("Item Shop", y.getString("npcs.0.name"));
        assertEquals("world", y.getString("npcs.0.world"));
        assertEquals(3.5, y.getDouble("npcs.0.x"));
        assertEquals(4.5, y.getDouble("npcs.0.z"));
        assertEquals(1, y.getInt("npcs-count"));
        // Saving the arena must keep the npcs section alongside the arenas.
        assertTrue(y.contains("arenas.a1.bed"), "arena save keeps the npcs section and the arenas");
    }

    @Test
    void npcInAWorldNotLoadedYetSurvivesTheNextSave() throws Exception {
        File file = new File(plugin.getDataFolder(), "config/arenas.yml");
        // An NPC in the world "later", which is not loaded, is written straight into arenas.yml
        // before the reload.
        Files.writeString(file.toPath(), "npcs:\n  '0':\n    type: SHOP\n    world: later\n    x: 1.0\n");
        run("bwb reload", "join admin op", "admin: /bwb arena npc spawn upgrade");
        YamlConfiguration y = arenasFile();
        // The unloaded NPC keeps index 0 and the new one gets index 1, so the count is 2.
        assertEquals(2, y.getInt("npcs-count"));
        assertEquals("later", y.getString("npcs.1.world"));
    }

    @Test
    void spawnRefusesUnknownType() {
        run("join admin op", "admin: /bwb arena npc spawn baker");
        assertSaid("admin", "NPC 类型仅支持 shop / upgrade / rejoin / leave");
        assertTrue(villagerNames().isEmpty());
    }

    @Test
    void typeChangesNearestNpc() {
        // At x 2 the admin is 2 blocks from the NPC at x 0, which is close enough to count as
        // near.
        run("join admin op", "admin tp world 0 65 0", "admin: /bwb arena npc spawn shop Item Shop",
                "admin tp world 2 65 0", "admin: /bwb arena npc type upgrade");
        assertSaid("admin", "NPC 已改为 UPGRADE 菜单");
        assertEquals(List.of("团队升级商人"), villagerNames());
        YamlConfiguration y = arenasFile();
        assertEquals("UPGRADE", y.getString("npcs.0.type"));
        // Changing the type drops the custom name, so the default upgrade name shows instead.
        assertFalse(y.contains("npcs.0.name"));
    }

    @Test
    void removeDeletesNearestNpcOnly() {
        // NPCs stand at x 0 and x 20, so from x 1 the shop NPC is the nearest.
        run("join admin op", "admin tp world 0 65 0", "admin: /bwb arena npc spawn shop",
                "admin tp world 20 65 0", "admin: /bwb arena npc spawn leave",
                "admin tp world 1 65 0", "admin: /bwb arena npc remove");
        assertSaid("admin", "已删除最近的 NPC。");
        assertEquals(List.of("离开房间 / 回大厅"), villagerNames());
        // After the removal, the remaining leave NPC is stored at index 0, so the entries are
        // renumbered.
        assertEquals("LEAVE", arenasFile().getString("npcs.0.type"));
        assertEquals(1, arenasFile().getInt("npcs-count"));
    }

    @Test
    void typeAndRemoveWithNoNpcNearSayNone() {
        // From x 10 the NPC at x 0 is not near, so both commands answer that there is none and the
        // file is unchanged.
        run("join admin op", "admin tp world 0 65 0", "admin: /bwb arena npc spawn shop",
                "admin tp world 10 65 0", "admin: /bwb arena npc remove", "admin: /bwb arena npc type leave");
        assertEquals(2, player("admin").getMessages().stream().filter(m -> m.contains("附近没有 NPC。")).count());
        assertEquals("SHOP", arenasFile().getString("npcs.0.type"));
    }

    @Test
    void listShowsEveryNpc() {
        run("join admin op", "admin: /bwb arena npc list");
        assertSaid("admin", "NPC 列表 (0)");
        // The list shows block coordinates: 3.7 floors to 3 and -4.2 to -4.
        run("admin tp world 3.7 65 -4.2", "admin: /bwb arena npc spawn rejoin Back", "admin: /bwb arena npc list");
        assertSaid("admin", "NPC 列表 (1)");
        assertSaid("admin", "- REJOIN @world (3,65,-4) 「Back」");
    }

    @Test
    void infoShowsPointsGeneratorsAndNpcCounts() {
        buildArena();
        // Two shop NPCs are spawned at different spots, so info counts shop NPCs as 2 and upgrade
        // NPCs as 0.
        run("join admin op", "admin tp world 1 65 1", "admin: /bwb arena npc spawn shop",
                "admin tp world 9 65 9", "admin: /bwb arena npc spawn shop", "admin: /bwb arena info a1");
        assertSaid("admin", "===== a1 =====");
        assertSaid("admin", "档位: 1v1 | 完整: 是");
        // Points are printed as the world name followed by semicolon-separated coordinates.
        assertSaid("admin", "守方床点: world;22.0;65.0;0.0;0.0;0.0");
        assertSaid("admin", "攻方出生: world;-20.0;65.0;0.0;0.0;0.0");
        // The built arena has four generators, which counts as enough.
        assertSaid("admin", "生成器数量: 4 (满足)");
        assertSaid("admin", "图内菜单NPC: 物品商店 x2 / 团队升级 x0");
    }
}
