/*
 * Imports a map, either a zip archive or a directory holding level.dat, as a new server world, and
 * readies loaded worlds for play. importMap finds the source with findMapFile, derives and cleans
 * a world name, and refuses if that world is loaded or its folder already exists. An async task
 * then extracts a zip into a per-world temporary folder, finds the directory holding level.dat and
 * copies it into the world container. Worlds must be created on the main thread, so that task
 * schedules loadImportedWorld there, and its errors reach the callback through sendMessageLater on
 * the main thread too.
 */
package com.galranix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;

/**
 * 地图导入
 *
 * 将 zip 地图包或包含 level.dat 的目录导入为服务器世界。
 * 解压与复制在异步线程中执行，世界加载在主线程中执行。
 *
 * 注意: 高版本(1.9+)新格式地图 1.8.9 无法读取，加载失败时会给出明确报错。
 */
public class WorldImporter {

    /**
     * Validation errors inside importMap are reported synchronously on the caller's thread, while
     * errors from the async stage and all success reports arrive on the main thread; onSuccess
     * receives the name of the loaded world.
     */
    public interface ImportCallback {
        void onSuccess(String worldName);
        void onError(String error);
    }

    /**
     * Supplies the data folder used for import and import_tmp, and is the owner of every scheduled
     * task.
     */
    private final BedWarsBO6 plugin;

    public WorldImporter(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /** 导入压缩包放置目录 */
    public File getImportFolder() {
        // Called on every lookup, so the folder is recreated if it was deleted; the result of
        // mkdirs is not checked.
        File dir = new File(plugin.getDataFolder(), "import");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** 列出可导入的地图文件(zip 或包含 level.dat 的目录) */
    public List<String> listImportableMaps() {
        // A LinkedHashSet drops a name found in both folders and keeps plugin-folder entries
        // first; only bare names are returned, which findMapFile later resolves by searching the
        // same folders in the same order.
        Set<String> names = new LinkedHashSet<String>();
        // 插件 import 目录
        collectMapNames(names, getImportFolder());
        // 也支持放在服务器根目录的 import 目录下
        collectMapNames(names, new File(Bukkit.getWorldContainer(), "import"));
        return new ArrayList<String>(names);
    }

    private void collectMapNames(Set<String> names, File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // The extension test ignores case, so Castle.ZIP is listed, and it is done before the
            // directory test.
            if (f.getName().toLowerCase().endsWith(".zip")) {
                names.add(f.getName());
            } else if (f.isDirectory() && new File(f, "level.dat").exists()) {
                names.add(f.getName());
            }
        }
    }

    /**
     * 导入地图为世界。
     *
     * @param player      操作者(用于反馈进度)
     * @param mapFileName 可导入地图文件名(zip 或目录名)
     * @param worldName   目标世界名(为空则用地图文件名)
     * @param callback    回调
     */
    public void importMap(final Player player, String mapFileName,
                          String worldName, final ImportCallback callback) {
        final File serverRoot = Bukkit.getWorldContainer();
        File importDir = getImportFolder();

        final File source = findMapFile(serverRoot, importDir, mapFileName);
        if (source == null) {
            callback.onError("§c未找到地图文件: " + mapFileName
                    + "\n§7请把下载的 .zip 地图放入: §e" + importDir.getPath()
                    + "\n§7输入 §e/bwb arena import list §7可查看可用文件");
            return;
        }

        // With no world name given, a source castle.zip becomes bw_castle; a given name such as
        // "My Map!" is cleaned to My_Map_.
        final String finalWorldName = sanitizeName(
                (worldName == null || worldName.trim().isEmpty())
                        ? ("bw_" + getMapName(source))
                        : worldName);

        // Both checks run before any file work so a live world or an existing folder is never
        // overwritten.
        if (Bukkit.getWorld(finalWorldName) != null) {
            callback.onError("§c世界 §e" + finalWorldName + " §c已在运行，请换一个世界名。");
            return;
        }

        final File targetDir = new File(serverRoot, finalWorldName);
        if (targetDir.exists()) {
            callback.onError("§c目标世界目录已存在: " + targetDir.getPath()
                    + "\n§7如需重新导入请先手动删除该目录，或换一个世界名。");
            return;
        }

        player.sendMessage("§e开始导入 §f" + source.getName() + " §e→ 世界 §f"
                + finalWorldName + " §e(地图较大请稍候)…");

        // 在异步线程中解压/复制，避免卡服。Bukkit.createWorld 必须在主线程执行。
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                // This temp folder sits in the plugin data folder, one per target world, and holds
                // only the extracted zip contents.
                File tempDir = new File(new File(plugin.getDataFolder(), "import_tmp"), finalWorldName);
                try {
                    // Clears anything left by an earlier run for the same world name before
                    // extraction starts.
                    deleteRecursively(tempDir);
                    if (!tempDir.exists() && !tempDir.mkdirs()) {
                        sendMessageLater(player, callback,
                                "§c无法创建临时目录: " + tempDir.getPath());
                        return;
                    }

                    File levelDir = resolveWorldDir(source, tempDir);
                    if (levelDir == null) {
                        sendMessageLater(player, callback,
                                "§c该地图包不是标准世界地图(找不到 level.dat)。"
                                        + "\n§7Hypixel 等下载的地图压缩包中需包含 level.dat 文件。");
                        return;
                    }

                    // The folder was absent when importMap checked it, so creating it here means
                    // the copy starts from an empty directory.
                    if (!targetDir.exists() && !targetDir.mkdirs()) {
                        sendMessageLater(player, callback,
                                "§c无法创建世界目录: " + targetDir.getPath());
                        return;
                    }

                    // Only the contents of levelDir are copied, so a zip holding castle/level.dat
                    // yields world/level.dat rather than world/castle/level.dat.
                    copyDirectory(levelDir, targetDir);

                    // 交给主线程加载世界
                    plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            loadImportedWorld(player, finalWorldName, targetDir, callback);
                        }
                    });

                } catch (IOException | IllegalArgumentException e) {
                    // Removes a partial copy so a later retry does not fail the existing-folder
                    // check; IllegalArgumentException is what sanitizeEntryPath throws for an
                    // entry path containing "..".
                    deleteRecursively(targetDir);
                    sendMessageLater(player, callback, "§c导入失败: " + e.getMessage());
                } finally {
                    // The copy into targetDir is complete before the main-thread load is
                    // scheduled, so the extracted files can always be removed here. import_tmp
                    // itself goes only once no other import uses it.
                    deleteRecursively(tempDir);
                    tempDir.getParentFile().delete();
                }
            }
        });
    }

    private void loadImportedWorld(Player player, String worldName,
                                   File worldDir, ImportCallback callback) {
        World world = null;
        try {
            // Structure generation is turned off so that newly generated chunks beyond the map's
            // edges get no villages or other structures.
            world = Bukkit.createWorld(new WorldCreator(worldName).generateStructures(false));
        } catch (Exception e) {
            // 忽略，统一返回版本提示
        }

        // Any exception from createWorld is folded into this null case, and the copied folder is
        // left on disk for manual inspection.
        if (world == null) {
            callback.onError("§c世界加载失败。\n"
                    + "§7可能原因: 地图为高版本(1.9+)新格式，1.8.9 无法读取，请下载 1.8 版本的 Hypixel 地图。\n"
                    + "§7残留目录: §e" + worldDir.getPath() + " §7(确认无用后可手动删除)");
            return;
        }

        prepareWorld(world);
        callback.onSuccess(world.getName());
    }

    /** 世界准备: 禁用自动保存/天气/日夜循环/刷怪/火焰蔓延/生物破坏 */
    public static void prepareWorld(World world) {
        if (world == null) {
            return;
        }
        try {
            // Each setting has its own try so one failure does not stop the ones after it.
            world.setAutoSave(false);
        } catch (Exception ignored) {
        }
        try {
            world.setStorm(false);
            world.setThundering(false);
        } catch (Exception ignored) {
        }
        setGameRule(world, "doDaylightCycle", "false");
        setGameRule(world, "doWeatherCycle", "false");
        setGameRule(world, "doMobSpawning", "false");
        setGameRule(world, "doFireTick", "false");
        setGameRule(world, "mobGriefing", "false");
    }

    private static void setGameRule(World world, String rule, String value) {
        try {
            // Rules the running server does not know are skipped instead of raising an error.
            if (world.isGameRule(rule)) {
                world.setGameRuleValue(rule, value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 获取世界安全出生点(站在方块表面)。
     */
    public static Location getSafeSpawn(World world) {
        Location spawn = world.getSpawnLocation();
        if (spawn == null) {
            spawn = new Location(world, 0, 100, 0);
        }
        int x = spawn.getBlockX();
        int z = spawn.getBlockZ();
        // Uses the top solid block at the spawn column, so the player stands one block above it;
        // for a spawn at x 10, z -3 with the top block at y 70 the result is 10.5, 71, -2.5,
        // centred in the block.
        int y = world.getHighestBlockYAt(x, z);
        // Clamps a negative height to 0 so the result is never below y 1.
        if (y < 0) {
            y = 0;
        }
        return new Location(world, x + 0.5, y + 1, z + 0.5,
                spawn.getYaw(), spawn.getPitch());
    }

    // ===================== 内部工具 =====================

    private File findMapFile(File serverRoot, File importDir, String mapFileName) {
        if (mapFileName == null || mapFileName.trim().isEmpty()) {
            return null;
        }
        String name = mapFileName.trim();

        // 绝对路径
        File absolute = new File(name);
        // An absolute path is used as is and skips the search folders, but only when it exists.
        if (absolute.isAbsolute() && absolute.exists()) {
            return absolute;
        }

        List<File> candidates = new ArrayList<File>();
        candidates.add(importDir);
        candidates.add(new File(serverRoot, "import"));
        // Searched in this order: plugin import folder, server import folder, server root; the
        // first match wins.
        candidates.add(serverRoot);

        for (File dir : candidates) {
            if (dir == null || !dir.isDirectory()) {
                continue;
            }
            File file = new File(dir, name);
            if (file.exists()) {
                return file;
            }
            // Lets a bare name such as castle match castle.zip in the same folder after the exact
            // name fails.
            if (!name.toLowerCase().endsWith(".zip")) {
                File zip = new File(dir, name + ".zip");
                if (zip.exists()) {
                    return zip;
                }
            }
        }
        return null;
    }

    private String getMapName(File source) {
        String name = source.getName();
        if (name.toLowerCase().endsWith(".zip")) {
            // Strips the last four characters, so castle.ZIP gives castle.
            return name.substring(0, name.length() - 4);
        }
        return name;
    }

    /** 清理世界名，仅允许字母、数字、下划线和连字符 */
    private String sanitizeName(String name) {
        if (name == null) {
            name = "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        String result = sb.toString();
        // A name made only of underscores, such as "!!!" cleaned to "___", or an empty name falls
        // back to a timestamped name so a world name is always produced.
        if (result.isEmpty() || result.replace("_", "").isEmpty()) {
            result = "imported_map_" + System.currentTimeMillis();
        }
        return result;
    }

    /** 解析压缩包或目录中的世界目录(含 level.dat 的那一层) */
    private File resolveWorldDir(File source, File tempDir) throws IOException {
        // A directory source is searched in place and nothing is extracted, so tempDir stays
        // empty.
        if (source.isDirectory()) {
            return findLevelDirectory(source);
        }
        if (source.getName().toLowerCase().endsWith(".zip")) {
            extractZip(source, tempDir);
            return findLevelDirectory(tempDir);
        }
        return null;
    }

    private File findLevelDirectory(File base) {
        // Depth-first search that returns the first directory holding level.dat; sibling order
        // follows listFiles, which does not guarantee any order.
        if (new File(base, "level.dat").exists()) {
            return base;
        }
        File[] subs = base.listFiles();
        if (subs != null) {
            for (File sub : subs) {
                if (sub.isDirectory()) {
                    File found = findLevelDirectory(sub);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    private void extractZip(File zip, File targetDir) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry path is cleaned before any file is created, so a rejected path stops
                // extraction by throwing.
                String normalizedName = sanitizeEntryPath(entry.getName());
                if (normalizedName.isEmpty()
                        || normalizedName.startsWith("__MACOSX/")) {
                    continue;
                }
                File outFile = new File(targetDir, normalizedName);
                File parent = outFile.getParentFile();
                // Parent folders are created up front because a zip may list a file before its
                // directory entry, or omit the directory entry entirely.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                InputStream in = null;
                try {
                    in = zipFile.getInputStream(entry);
                    writeStream(in, outFile);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    private String sanitizeEntryPath(String name) {
        // Backslashes become slashes and one leading slash is removed, so \maps\castle\level.dat
        // becomes maps/castle/level.dat under the target folder.
        String normalized = name.replace('\\', '/');
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        // Any name containing "..", even inside a single file name, aborts the whole import.
        if (normalized.indexOf("..") >= 0) {
            throw new IllegalArgumentException("地图包包含非法路径: " + name);
        }
        // Replaces characters that Windows does not allow in file names; a name like C:/x becomes
        // C_/x.
        return normalized.replaceAll("[<>:\"|?*]", "_");
    }

    private void copyDirectory(File source, File target) throws IOException {
        File[] files = source.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Copies the children of source, not source itself, into target.
            copyEntry(file, new File(target, file.getName()));
        }
    }

    private void copyEntry(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // Throws instead of skipping so a failed folder reaches the catch in importMap and the
            // partial world is removed.
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("无法创建目录: " + target.getPath());
            }
            File[] files = source.listFiles();
            if (files != null) {
                for (File file : files) {
                    copyEntry(file, new File(target, file.getName()));
                }
            }
        } else {
            copyFile(source, target);
        }
    }

    private void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            writeStream(in, target);
        } finally {
            in.close();
        }
    }

    private void writeStream(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[8192];
            int len;
            // The loop ends when read returns -1 at end of stream; the 8192-byte buffer bounds
            // memory use no matter how large the file is.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }

    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because File.delete only removes an empty directory; failures
        // are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private void sendMessageLater(Player player, final ImportCallback callback,
                                  final String message) {
        // Moves the error onto the main thread so the async task never calls the callback
        // directly.
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                callback.onError(message);
            }
        });
    }
}
