/*
 * Tests the arena setup commands end to end. run from PluginTest issues joins, teleports and
 * commands. Replies are read back through said and assertSaid for players, and through console for
 * the server console. Each test checks two places: the in-memory Arena from ArenaManager, and
 * config/arenas.yml reread from disk. buildArena produces a complete 1v1 arena a1 in world
 * "world", as the assertions below expect.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /bwb arena usage, list, create, remove, save and the set-point commands. */
class ArenaSetupTest extends PluginTest {

    /**
     * Joins every console message with newlines, so a single contains call can search all of them.
     * The tests also pass this text as the failure message.
     */
    String console() {
        return String.join("\n", server.getConsoleSender().getMessages());
    }

    Arena arena(String name) {
        return plugin.getArenaManager().getArena(name);
    }

    /**
     * Reloads the file on each call, so it shows what was written to disk rather than the
     * in-memory arenas.
     */
    YamlConfiguration arenasFile() {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config/arenas.yml"));
    }

    /**
     * Compares world and coordinates as one joined string, so a failure shows all four values at
     * once. Doubles print with a decimal point: assertAt(l, "world", 0, 70, 0) expects "world 0.0
     * 70.0 0.0".
     */
    static void assertAt(Location l, String world, double x, double y, double z) {
        assertEquals(world + " " + x + " " + y + " " + z,
                l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ());
    }

    @Test
    void nonAdminIsRefused() {
        // Unlike the other tests, bob joins without op. The test expects the create to leave no
        // arena b1 and the list to print no header.
        run("join bob", "bob: /bwb arena create b1 1v1", "bob: /bwb arena list");
        assertSaid("bob", "你没有权限执行该指令。");
        assertFalse(said("bob").contains("地图列表"));
        assertNull(arena("b1"));
    }

    @Test
    void usageAndChecklistFromConsole() {
        // half gets only an attacker spawn, so the checklist printed to the console reports the
        // missing defender spawn.
        run("join admin op", "admin: /bwb arena create half 1v1", "admin tp world -20 65 0",
                "admin: /bwb arena setspawn half att");
        run("bwb arena");
        assertTrue(console().contains("/bwb arena setwaitlobby <名称> - 设本图等待大厅"), console());
        run("bwb arena help");
        assertTrue(console().contains("1. /bwb arena create <名称>"), console());
        assertTrue(console().contains("✘ half - 缺：未设置守方出生点"), console());
    }

    @Test
    void listShowsModeWorldAndState() {
        buildArena();
        // b2 has no points yet, so its world prints as "-". The first gap reported for it is the
        // missing attacker spawn.
        run("join admin op", "admin: /bwb arena create b2 2v2", "admin: /bwb arena list");
        assertSaid("admin", "地图列表（共 2 张）");
        assertSaid("admin", "a1 档位:1v1 世界:world  ✔ 完整");
        assertSaid("admin", "b2 档位:2v2 世界:-  ✘ 未设置攻方出生点");
    }

    @Test
    void createRefusesDuplicateAndBadMode() {
        // The second create of c1 is refused and leaves its 3v3 filter unchanged. 4v4 is rejected,
        // so c2 never exists.
        run("join admin op", "admin: /bwb arena create c1 3v3", "admin: /bwb arena create c1 1v1",
                "admin: /bwb arena create c2 4v4");
        assertSaid("admin", "竞技场 c1 已创建（仅在内存");
        assertSaid("admin", "该竞技场已存在。");
        assertSaid("admin", "档位仅支持 1v1 / 2v2 / 3v3 / ALL");
        assertEquals("3v3", arena("c1").getTeamFilter());
        assertNull(arena("c2"));
        assertFalse(arenasFile().contains("arenas.c1"), "create is memory-only");
    }

    @Test
    void removeRewritesArenasFile() {
        buildArena();
        // a1 must be in the file first, so that the later assertFalse shows remove rewrote the
        // file.
        assertTrue(arenasFile().contains("arenas.a1"));
        run("join admin op", "admin: /bwb arena remove a1");
        assertSaid("admin", "已删除竞技场 a1");
        assertNull(arena("a1"));
        assertFalse(arenasFile().contains("arenas.a1"));
    }

    @Test
    void saveWritesCompleteArenasAndSkipsIncomplete() {
        buildArena();
        // ALL is accepted as a mode, but half has no points. Save therefore writes a1 and reports
        // half as skipped.
        run("join admin op", "admin: /bwb arena create half ALL", "admin: /bwb arena save");
        assertSaid("admin", "已保存 1 个完整竞技场，1 个因配置不完整未保存：");
        assertSaid("admin", "half 未保存：未设置攻方出生点");
        YamlConfiguration y = arenasFile();
        assertFalse(y.contains("arenas.half"));
        assertEquals("1v1", y.getString("arenas.a1.mode"));
        assertEquals("world", y.getString("arenas.a1.world"));
        // A location is stored as the world name followed by five semicolon-separated doubles. The
        // bed at 22 65 0 becomes "world;22.0;65.0;0.0;0.0;0.0".
        assertEquals("world;22.0;65.0;0.0;0.0;0.0", y.getString("arenas.a1.bed"));
        assertEquals("world;0.0;70.0;0.0;0.0;0.0", y.getString("arenas.a1.wait_lobby"));
        assertEquals("world;-5.0;65.0;0.0;0.0;0.0", y.getString("arenas.a1.sumo_red"));
        assertEquals(4, y.getStringList("arenas.a1.generators").size());
        // A generator entry puts its type name before the location. Index 3 here is a GOLD at 18
        // 65 2.
        assertEquals("GOLD;world;18.0;65.0;2.0;0.0;0.0", y.getStringList("arenas.a1.generators").get(3));
    }

    @Test
    void setCommandsStoreWhereTheAdminStands() {
        buildArena(); // setwaitlobby, setsumo [red|blue], setspawn att/def, setbed def, addgen
        Arena a = arena("a1");
        assertAt(a.getWaitLobby(), "world", 0, 70, 0);
        assertAt(a.getSumoSpawn(), "world", 0, 70, 0);
        assertAt(a.getSpawn(), "world", 0, 70, 0);
        assertAt(a.getRedLocation(), "world", -5, 65, 0);
        assertAt(a.getBlueLocation(), "world", 5, 65, 0);
        assertAt(a.getAttackSpawn(), "world", -20, 65, 0);
        assertAt(a.getDefenseSpawn(), "world", 20, 65, 0);
        assertAt(a.getBed(), "world", 22, 65, 0);
        assertEquals("IRON", a.getGenerators().get(0).getName());
        assertAt(a.getGenerators().get(1).getLocation(), "world", -18, 65, 2);
        assertTrue(plugin.getArenaManager().isComplete(a));
    }

    @Test
    void setbedForAttackersIsRefused() {
        // setbed with att is refused because attackers have no bed, and middle is not accepted as
        // a side. d1's bed therefore stays null.
        run("join admin op", "admin: /bwb arena create d1 1v1", "admin: /bwb arena setbed d1 att",
                "admin: /bwb arena setspawn d1 middle");
        assertSaid("admin", "攻方没有床，不需要设床点");
        assertSaid("admin", "请用 att / def 指定边");
        assertNull(arena("d1").getBed());
    }

    @Test
    void addgenCountsAndDelgenClears() {
        // diamond is refused, so only the gold generator counts. The reply reports 1 of the 4
        // needed, with 3 still to add.
        run("join admin op", "admin: /bwb arena create g1 1v1", "admin: /bwb arena addgen g1 gold",
                "admin: /bwb arena addgen g1 diamond");
        assertSaid("admin", "已添加 GOLD 生成器，当前共 1 个（需 4 个，3 个待添加）");
        assertSaid("admin", "生成器类型仅支持 IRON / GOLD");
        assertEquals(1, arena("g1").getGenerators().size());
        run("admin: /bwb arena delgen g1");
        assertSaid("admin", "已清空该竞技场的全部生成器。");
        assertTrue(arena("g1").getGenerators().isEmpty());
    }

    @Test
    void setspectatorStoresSpectatorPoint() {
        buildArena();
        // The spectator point is read back through getWaitSpawn. After save it appears in the file
        // under the spectator key.
        run("join admin op", "admin tp world 7 80 7", "admin: /bwb arena setspectator a1", "admin: /bwb arena save");
        assertSaid("admin", "已设置观战点。");
        assertAt(arena("a1").getWaitSpawn(), "world", 7, 80, 7);
        assertEquals("world;7.0;80.0;7.0;0.0;0.0", arenasFile().getString("arenas.a1.spectator"));
    }
}
