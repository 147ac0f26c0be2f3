/*
 * Tests map import, arena teleport, the main lobby setting, build mode and the loading of arena
 * worlds at enable, all by driving a fake server through PluginTest's run script and reading chat,
 * files and plug-in state. The write and zip helpers put map files under the server folder or the
 * plug-in's import folder before a command runs. restart stops the server and starts another on
 * the same work folder, so a test can check that config files and worlds on disk are read again
 * when the plug-in enables.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;

/** Map import, arena tp, main lobby, build mode, auto-load of arena worlds. */
class ArenaWorldTest extends PluginTest {

    /**
     * Paths are relative to the server's work folder, not the plug-in data folder, and missing
     * parent folders are created first.
     */
    void write(String path, String text) throws IOException {
        File f = new File(work, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Stops the server and starts a fresh one on the same folder (plug-in enable again). */
    void restart() {
        server.stop();
        // Errors the old server logged are checked here, before the server field is replaced, so
        // they fail the test instead of being lost.
        assertTrue(server.errors().isEmpty(), () -> "errors: " + server.errors());
        server = Server.start(BedWarsBO6.class, work);
        plugin = (BedWarsBO6) server.getPlugin();
    }

    /**
     * The arena m binds world mapw; tests add level.dat for mapw to decide whether that world
     * exists on disk.
     */
    static final String ARENAS = "arenas:\n  m:\n    mode: ALL\n    world: mapw\n";

    @Test
    void importCopiesMapLoadsWorldAndCreatesArena() throws IOException {
        write("import/castle/level.dat", "map");
        write("import/castle/region/r.0.0.mca", "blocks");
        run("join admin op", "admin: /bwb arena import list");
        assertSaid("admin", "  castle");
        // The tick 3 gives the import time to finish after the command returns.
        run("admin: /bwb arena import castle bw_castle 2v2", "tick 3");
        assertSaid("admin", "地图导入完成，竞技场 bw_castle 已创建/绑定该世界");
        assertSaid("admin", "/bwb arena setwaitlobby bw_castle");
        assertTrue(new File(work, "bw_castle/region/r.0.0.mca").isFile());
        assertNotNull(Bukkit.getWorld("bw_castle"));
        Arena a = plugin.getArenaManager().getArena("bw_castle");
        assertEquals("2v2", a.getTeamFilter());
        assertEquals("bw_castle", a.getWorld());
        assertEquals("bw_castle", player("admin").getWorld().getName());
        // The import must remove its import_tmp scratch folder once done.
        assertFalse(new File(plugin.getDataFolder(), "import_tmp").exists());
    }

    /** A zip under the plug-in's import/ folder holding the named entries. */
    void zip(String name, String... entries) throws IOException {
        // These zips go under the plug-in's own import folder, whereas the castle map in the first
        // test is written under the server folder's import.
        File zip = new File(plugin.getDataFolder(), "import/" + name + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry holds one byte, because the tests only depend on the entry names.
                out.write(1);
                out.closeEntry();
            }
        }
    }

    @Test
    void importUnzipsMapFromPluginFolderWithDefaultNameAndMode() throws IOException {
        zip("Light", "Light/level.dat");
        run("join admin op", "admin: /bwb arena import Light", "tick 3");
        // With no target name or mode, the arena name gets a bw_ prefix, and the check on the next
        // lines shows the team filter falls back to ALL.
        assertSaid("admin", "地图导入完成，竞技场 bw_Light 已创建");
        assertTrue(new File(work, "bw_Light/level.dat").isFile());
        assertEquals("ALL", plugin.getArenaManager().getArena("bw_Light").getTeamFilter());
        assertEquals("bw_Light", player("admin").getWorld().getName());
    }

    @Test
    void importOfZipWithAnEntryOutsideTheMapIsRefused() throws IOException {
        // The second entry climbs out of the Evil folder with "..", so the whole import must be
        // refused and no bw_Evil world folder created.
        zip("Evil", "Evil/level.dat", "Evil/../escape.txt");
        run("join admin op", "admin: /bwb arena import Evil", "tick 5");
        assertSaid("admin", "导入失败: 地图包包含非法路径: Evil/../escape.txt");
        assertFalse(new File(work, "bw_Evil").exists());
    }

    @Test
    void importOfMissingMapOrExistingWorldIsRefused() throws IOException {
        write("import/castle/level.dat", "map");
        // nothere has no map at all, and castle is aimed at world, the default world that is
        // already loaded; neither command may create an arena.
        run("join admin op", "admin: /bwb arena import nothere", "admin: /bwb arena import castle world",
                "tick 3");
        assertSaid("admin", "未找到地图文件: nothere");
        assertSaid("admin", "世界 world 已在运行，请换一个世界名。");
        assertTrue(plugin.getArenaManager().getArenas().isEmpty());
    }

    @Test
    void tpGoesToWaitLobby() {
        buildArena();
        run("join admin op", "admin tp world 40 65 40", "admin: /bwb arena tp a1");
        assertSaid("admin", "已传送到地图 a1 的世界。");
        Location l = player("admin").getLocation();
        // The teleport ignores where the admin stood and lands on the wait lobby that buildArena
        // set at 0, 70, 0.
        assertEquals("0.0 70.0 0.0", l.getX() + " " + l.getY() + " " + l.getZ());
    }

    @Test
    void tpLoadsArenaWorldFromDisk() throws IOException {
        write("plugins/BedWarsBO6/config/arenas.yml", ARENAS);
        restart();
        // After the restart mapw is not loaded, because its folder did not exist at enable;
        // level.dat is written only afterwards, so the tp must load it from disk on demand.
        assertNull(Bukkit.getWorld("mapw"));
        write("mapw/level.dat", "map");
        run("join admin op", "admin: /bwb arena tp m");
        assertEquals("mapw", player("admin").getWorld().getName());
    }

    @Test
    void arenaWorldsOnDiskAreLoadedOnEnable() throws IOException {
        // Arena n points at gone, which has no folder, so enable must skip it while still loading
        // mapw and keeping arena m.
        write("plugins/BedWarsBO6/config/arenas.yml", ARENAS + "  n:\n    world: gone\n");
        write("mapw/level.dat", "map");
        restart();
        assertNotNull(Bukkit.getWorld("mapw"));
        assertNull(Bukkit.getWorld("gone"));
        assertNotNull(plugin.getArenaManager().getArena("m"));
    }

    @Test
    void setmainlobbyRewritesConfigLines() throws IOException {
        File cfg = new File(plugin.getDataFolder(), "config/config.yml");
        String before = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
        run("join admin op", "admin tp world 3.5 66 -2.5", "admin: /bwb setmainlobby",
                "join bob", "bob: /bwb setmainlobby");
        assertSaid("admin", "主大厅已设为当前位置");
        assertSaid("bob", "你没有权限执行该指令。");
        String after = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
        // The first half of the old config must come back unchanged, showing that only the main
        // lobby lines are rewritten.
        assertTrue(after.startsWith(before.substring(0, before.length() / 2)), "the rest of the file is kept");
        // Coordinates are written as decimals, so y 66 becomes 66.0, and yaw is 0.0 after the
        // plain tp.
        assertTrue(after.contains("main_lobby:\n  world: world\n  x: 3.5\n  y: 66.0\n  z: -2.5\n  yaw: 0.0\n"), after);
        assertEquals(3.5, plugin.getConfigManager().getMainLobbyX());
        restart();
        // Z is read after a restart, so it must come from the rewritten file rather than from
        // memory.
        assertEquals(-2.5, plugin.getConfigManager().getMainLobbyZ());
    }

    @Test
    void buildModeLetsOnlyAdminsEditArenaWorlds() {
        buildArena();
        run("join alice", "alice: /bwb join 1v1", "join admin op", "join bob");
        // Before build mode even an op is refused when breaking a block in the arena world.
        assertFalse(server.breakBlock(player("admin"), 40, 64, 40));
        assertSaid("admin", "这里是竞技场地图，不能编辑方块");
        run("admin: /bwb build", "bob: /bwb build");
        assertSaid("admin", "建造模式已开启");
        assertSaid("bob", "你没有权限执行该指令。");
        assertTrue(server.breakBlock(player("admin"), 40, 64, 40));
        assertTrue(server.place(player("admin"), org.bukkit.Material.WOOL, 40, 65, 40));
        // Build mode is per player: bob, who could not turn it on, is still refused.
        assertFalse(server.breakBlock(player("bob"), 41, 64, 40));
        assertSaid("bob", "这里是竞技场地图，不能编辑方块");
        run("admin: /bwb build");
        assertSaid("admin", "建造模式已关闭。");
        // Turning build mode off blocks the admin again, even on the wool placed while it was on.
        assertFalse(server.breakBlock(player("admin"), 40, 65, 40));
    }
}
