/*
 * Routes the admin subcommands of /bwb arena that build and edit arena maps, and supplies their
 * tab completions. handleCommand checks permission and argument count and serves the subcommands
 * any sender may use (help, list, create, remove, save, import). It then requires a player and
 * looks up the named arena, and the location-setting subcommands record the player's current
 * position on that arena. Edits go only to the Arena objects held by the plugin's arena manager,
 * and a separate save subcommand asks the manager to persist them. Map import is handed to a
 * WorldImporter whose callback creates or binds the arena and teleports the player, and npc
 * actions are forwarded to the plugin's NpcManager.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /bwb arena 指令处理。
 * create 仅在内存创建，set* 改动仅在内存，需 /bwb arena save 保存。
 */
public class ArenaCommand {

    /**
     * Owning plugin; the arena manager, message manager and NPC manager are fetched from it on
     * each call rather than kept in fields here.
     */
    private final BedWarsBO6 plugin;
    /**
     * One importer per command handler, shared by the import subcommand and by tab completion of
     * importable map names.
     */
    private final WorldImporter importer;

    public ArenaCommand(BedWarsBO6 plugin) {
        this.plugin = plugin;
        this.importer = new WorldImporter(plugin);
    }

    /** @return 命令是否被处理 */
    public boolean handleCommand(CommandSender sender, String[] args) {
        // Permission is checked before anything else, so even help, list and usage are withheld
        // from senders without it; true is still returned so the caller treats the command as
        // handled.
        if (!sender.hasPermission("dratenex.admin")) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("no-permission"));
            return true;
        }
        // args[0] is the arena keyword itself, so a subcommand exists only from length 2 up.
        if (args.length < 2) {
            showUsage(sender);
            return true;
        }
        // Lower-casing makes subcommand matching case-insensitive, while the arena names read from
        // args[2] keep their case.
        String sub = args[1].toLowerCase();

        if (sub.equals("help")) {
            showHelp(sender);
            return true;
        }

        if (sub.equals("list")) {
            // Maps are listed in whatever order the manager's collection yields them.
            Collection<Arena> all = plugin.getArenaManager().getArenas();
            sender.sendMessage("§6===== 地图列表（共 " + all.size() + " 张）=====");
            if (all.isEmpty()) {
                sender.sendMessage("§7（暂无地图，用 /bwb arena create 或 import 添加）");
                return true;
            }
            for (Arena a : all) {
                // Each line shows either a complete mark or the manager's reason text for what is
                // missing.
                String st = plugin.getArenaManager().isComplete(a)
                        ? "§a✔ 完整" : "§c✘ " + plugin.getArenaManager().getIncompleteReason(a);
                String wn = a.getWorld();
                sender.sendMessage("§e" + a.getName() + " §7档位:" + a.getTeamFilter() + " §8世界:"
                        + ((wn == null || wn.isEmpty()) ? "-" : wn) + "  " + st);
            }
            sender.sendMessage("§7提示：/bwb arena tp <名称> 传送过去，/bwb arena info <名称> 查看详细属性。");
            return true;
        }

        if (sub.equals("create")) {
            // create needs both the name and the mode, so fewer than four arguments only prints
            // its usage.
            if (args.length < 4) {
                sender.sendMessage("§c用法: /bwb arena create <名称> <1v1|2v2|3v3|ALL>");
                return true;
            }
            String name = args[2];
            // A null from fromKey is refused unless the text is ALL, so create with ALL passes a
            // null mode on to createArena.
            ArenaMode mode = ArenaMode.fromKey(args[3]);
            if (mode == null && !args[3].equalsIgnoreCase("ALL")) {
                sender.sendMessage("§c档位仅支持 1v1 / 2v2 / 3v3 / ALL");
                return true;
            }
            // An existing name is refused here, before createArena is reached.
            if (plugin.getArenaManager().hasArena(name)) {
                sender.sendMessage("§c该竞技场已存在。");
                return true;
            }
            plugin.getArenaManager().createArena(name, mode);
            sender.sendMessage("§a竞技场 §e" + name + " §a已创建（仅在内存，设置完成后用 /bwb arena save 保存）。");
            sender.sendMessage("§7接下来按 §e/bwb arena help §7 的顺序设置：等待大厅 / sumo 擂台 / 攻守出生 / 床点 / 生成器（图内菜单 NPC 可选，不影响保存）。");
            return true;
        }

        if (sub.equals("remove")) {
            if (args.length < 3) {
                sender.sendMessage("§c用法: /bwb arena remove <名称>");
                return true;
            }
            // The confirmation is sent whether or not an arena by that name existed.
            plugin.getArenaManager().removeArena(args[2]);
            sender.sendMessage("§a已删除竞技场 §e" + args[2]);
            return true;
        }

        if (sub.equals("save")) {
            // save returns the text to show, so the outcome message comes from the manager.
            sender.sendMessage(plugin.getArenaManager().save());
            return true;
        }

        // import 自行检查发送者是否为玩家
        if (sub.equals("import")) {
            // Import is dispatched ahead of the player check below because handleImport performs
            // its own.
            return handleImport(sender, args);
        }

        // Every subcommand after this point reads the sender's location or the sender as a Player,
        // so only players continue.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        Player player = (Player) sender;

        // === npc ===
        if (sub.equals("npc")) return handleNpc(player, args);

        // 以下子命令都需要第三个参数 <名称>
        if (args.length < 3) {
            showUsage(sender);
            return true;
        }
        // Every remaining subcommand works on this arena; an unknown name stops here with a
        // message.
        Arena arena = plugin.getArenaManager().getArena(args[2]);
        if (arena == null) {
            sender.sendMessage("§c竞技场不存在: " + args[2]);
            return true;
        }
        // The player's position, captured once and used by every set* and addgen branch below.
        Location hereLoc = player.getLocation();

        if (sub.equals("setspectator")) {
            // The spectator point is stored through setWaitSpawn, a separate field from the wait
            // lobby set by setwaitlobby.
            arena.setWaitSpawn(hereLoc);
            player.sendMessage("§a已设置观战点。§7（改动仅在内存，改完请用 /bwb arena save 保存生效）");
            return true;
        }

        // === sumo 选边擂台 ===
        if (sub.equals("setsumo")) {
            // The side is optional and compared in lower case; a missing argument or anything
            // other than red or blue takes the center branch.
            String tSumo = (args.length >= 4) ? args[3].toLowerCase() : "";
            boolean teamed = tSumo.equals("red") || tSumo.equals("blue");
            if (!teamed) {
                // 未指定红/蓝：设为擂台中心点，同时作为中心点
                arena.setSumoSpawn(hereLoc);
                arena.setSpawn(hereLoc);
                player.sendMessage("§a已设置选边擂台(sumo)中心点（同时作为拼刀中心点）。");
                player.sendMessage("§7若想两队分开站位，请继续在擂台两端执行：");
                player.sendMessage("§e/bwb arena setsumo " + arena.getName() + " red §7和 §e/bwb arena setsumo " + arena.getName() + " blue");
            } else {
                // With a side, only that team's standing point changes; the center and sumo point
                // keep their earlier values.
                if (tSumo.equals("red")) arena.setRedLocation(hereLoc);
                else arena.setBlueLocation(hereLoc);
                player.sendMessage("§a已设置" + (tSumo.equals("red") ? "红" : "蓝") + "方选边站位点：该队在拼刀/sumo 阶段从这里生成。");
            }
            player.sendMessage("§7（改动仅在内存，改完请用 /bwb arena save 保存生效）");
            return true;
        }

        // setbed and setspawn both need an att/def side and are handled after this block; every
        // other subcommand is resolved inside it, and an unknown one ends in the usage text.
        if (!sub.equals("setbed") && !sub.equals("setspawn")) {
            if (sub.equals("addgen")) {
                // The generator type defaults to IRON when omitted and is checked and stored
                // upper-cased, so iron and IRON are the same.
                String mat = (args.length >= 4) ? args[3] : "IRON";
                if (!mat.equalsIgnoreCase("IRON") && !mat.equalsIgnoreCase("GOLD")) {
                    sender.sendMessage("§c生成器类型仅支持 IRON / GOLD（本模式不刷钻石）");
                    return true;
                }
                // Generators accumulate: each addgen adds one more point, and only delgen removes
                // them, all at once.
                arena.addGenerator(mat.toUpperCase(), hereLoc);
                int gc = arena.getGenerators().size();
                // The hint counts toward a minimum of four: with gc = 1 it reports 3 still to add,
                // and from 4 on it reports the minimum met.
                player.sendMessage("§a已添加 " + mat.toUpperCase() + " 生成器，当前共 " + gc + " 个"
                        + (gc < 4 ? "（需 4 个，" + (4 - gc) + " 个待添加）" : "（已满足最低要求）"));
                player.sendMessage("§7（改动仅在内存，改完请用 /bwb arena save 保存生效）");
                return true;
            }
            if (sub.equals("delgen")) {
                arena.clearGenerators();
                player.sendMessage("§a已清空该竞技场的全部生成器。§7（改完请用 /bwb arena save 保存生效）");
                return true;
            }
            if (sub.equals("setwaitlobby")) {
                arena.setWaitLobby(hereLoc);
                player.sendMessage("§a已把竞技场 §e" + arena.getName() + " §a的等待大厅设为当前位置。§7（改完请用 /bwb arena save 保存生效）");
                return true;
            }
            if (sub.equals("tp")) {
                // 传送到该地图所在的世界（优先用绑定的 world，其次用中心点所在世界）
                String wname = arena.getWorld();
                if ((wname == null || wname.isEmpty())
                        && arena.getSpawn() != null && arena.getSpawn().getWorld() != null) {
                    wname = arena.getSpawn().getWorld().getName();
                }
                if (wname == null || wname.isEmpty()) {
                    player.sendMessage("§c该地图尚未绑定世界（请先用 /bwb arena setsumo 或导入地图设置世界）。");
                    return true;
                }
                // An unloaded world is asked to load through the arena manager and looked up once
                // more; if it is still missing the player is told.
                World w = Bukkit.getWorld(wname);
                if (w == null) {
                    plugin.getArenaManager().ensureWorldLoaded(wname);
                    w = Bukkit.getWorld(wname);
                }
                if (w == null) {
                    player.sendMessage("§c找不到该地图对应的世界: " + wname);
                    return true;
                }
                Location tpLoc;
                Location waitLobby = arena.getWaitLobby();
                // The lobby's coordinates and facing are rebuilt in the resolved world w, so the
                // lobby's own world is only checked to be non-null; with no usable lobby the
                // world's spawn is used.
                if (waitLobby != null && waitLobby.getWorld() != null) {
                    tpLoc = new Location(w, waitLobby.getX(), waitLobby.getY(), waitLobby.getZ(), waitLobby.getYaw(), waitLobby.getPitch());
                } else {
                    tpLoc = w.getSpawnLocation();
                }
                player.teleport(tpLoc);
                player.sendMessage("§a已传送到地图 §e" + arena.getName() + " §a的世界。");
                return true;
            }
            if (sub.equals("info")) {
                // Same world resolution as tp, used here only to count that world's NPCs.
                String worldName = arena.getWorld();
                if ((worldName == null || worldName.isEmpty())
                        && arena.getSpawn() != null && arena.getSpawn().getWorld() != null) {
                    worldName = arena.getSpawn().getWorld().getName();
                }
                // An empty reason string is shown as complete.
                String reason = plugin.getArenaManager().getIncompleteReason(arena);
                sender.sendMessage("§6===== " + arena.getName() + " =====");
                sender.sendMessage("§7档位: " + arena.getTeamFilter()
                        + " | 完整: " + (reason.isEmpty() ? "§a是" : "§c否 " + reason));
                sender.sendMessage("§7攻方出生: " + TextUtils.serializeLocation(arena.getAttackSpawn()) + "（无床）");
                sender.sendMessage("§7守方出生: " + TextUtils.serializeLocation(arena.getDefenseSpawn()));
                sender.sendMessage("§7守方床点: " + TextUtils.serializeLocation(arena.getBed()));
                sender.sendMessage("§7等待大厅: " + TextUtils.serializeLocation(arena.getWaitLobby())
                        + (arena.getWaitLobby() == null ? " §c(必配: /bwb arena setwaitlobby " + arena.getName() + ")" : ""));
                // The sumo point is shown only when hasSumoSpawn reports one; otherwise null is
                // passed to the serializer.
                sender.sendMessage("§7拼刀擂台(sumo): " + TextUtils.serializeLocation(arena.hasSumoSpawn() ? arena.getSumoSpawn() : null)
                        + " | 红方站位: " + TextUtils.serializeLocation(arena.getRedLocation())
                        + " | 蓝方站位: " + TextUtils.serializeLocation(arena.getBlueLocation())
                        + (arena.hasTeamLocations() ? "" : " §7(两队分开站: /bwb arena setsumo " + arena.getName() + " red|blue)"));
                sender.sendMessage("§7中心: " + TextUtils.serializeLocation(arena.getSpawn()));
                sender.sendMessage("§7生成器数量: " + arena.getGenerators().size()
                        + (arena.getGenerators().size() < 4 ? " §c(需 4 个)" : " §a(满足)"));
                // NPCs are counted by world name, so menu NPC counts can only be shown once a
                // world name is known.
                if (worldName != null && !worldName.isEmpty()) {
                    int shop = plugin.getNpcManager().countNpcs(worldName, "SHOP");
                    int upg = plugin.getNpcManager().countNpcs(worldName, "UPGRADE");
                    sender.sendMessage("§7图内菜单NPC: §e物品商店 x" + shop + " §7/ §e团队升级 x" + upg + " §7(可选，不影响保存)");
                } else {
                    sender.sendMessage("§7图内菜单NPC: §c(地图尚未绑定世界，无法检测)");
                }
                return true;
            }
            showUsage(sender);
            return true;
        }

        // === setspawn / setbed 需要第四参数 att | def ===
        if (args.length < 4) {
            sender.sendMessage("§c用法: /bwb arena " + sub + " <名称> <att|def>");
            return true;
        }
        boolean def;
        // Short and long forms are accepted in any case: att or attack picks the attackers, def or
        // defend the defenders.
        if ("att".equalsIgnoreCase(args[3]) || "attack".equalsIgnoreCase(args[3])) {
            def = false;
        } else if ("def".equalsIgnoreCase(args[3]) || "defend".equalsIgnoreCase(args[3])) {
            def = true;
        } else {
            sender.sendMessage("§c请用 att / def 指定边（att=攻方基地，def=守方基地）");
            return true;
        }

        // Each side has one spawn shared by the whole team; setting it again replaces the earlier
        // point.
        if (sub.equals("setspawn")) {
            if (def) {
                arena.setDefenseSpawn(hereLoc);
                player.sendMessage("§a已设置守方出生点（全队共用）");
            } else {
                arena.setAttackSpawn(hereLoc);
                player.sendMessage("§a已设置攻方出生点（全队共用，无床）");
            }
        } else { // setbed
            // Only the defending side has a bed, so setbed att is refused without changing
            // anything.
            if (!def) {
                player.sendMessage("§c攻方没有床，不需要设床点；床只需在守方基地设置 1 个。");
                return true;
            }
            arena.setBed(hereLoc);
            player.sendMessage("§a已设置守方床点（全图唯一床点）");
        }
        player.sendMessage("§7（改动仅在内存，改完请用 /bwb arena save 保存生效）");
        return true;
    }

    // ----------------------------------------------------------------
    // 详细帮助（已建的才检测，缺啥提示啥）
    // ----------------------------------------------------------------
    private void showHelp(CommandSender sender) {
        // Prints the recommended setup order, then runs the arena manager's completeness check on
        // every arena.
        sender.sendMessage("§6===== 竞技场配置（建议顺序）=====");
        sender.sendMessage("§e1. /bwb arena create <名称> <1v1|2v2|3v3|ALL> §7- 新建一张地图");
        sender.sendMessage("§e2. /bwb arena setwaitlobby <名称> §7- 站在本图里把当前位置设为本图等待大厅");
        sender.sendMessage("§e3. /bwb arena setsumo <名称> §7- 设选边拼刀擂台点（兼任中心点）");
        sender.sendMessage("§e4. /bwb arena setsumo <名称> red §7- 可选：红方拼刀站位点（蓝方同理用 blue）");
        sender.sendMessage("§e5. /bwb arena setspawn <名称> att §7- 站在攻方基地设出生点（无床）");
        sender.sendMessage("§e6. /bwb arena setspawn <名称> def §7- 站在守方基地设出生点");
        sender.sendMessage("§e7. /bwb arena setbed <名称> def §7- 在守方基地设床点（全图仅 1 个）");
        sender.sendMessage("§e8. /bwb arena addgen <名称> <iron|gold> §7- 资源生成点，需 §c4 个");
        sender.sendMessage("§e9. /bwb arena npc spawn <shop|upgrade> §7- 在图内放置菜单 NPC（基地旁即可）");
        sender.sendMessage("§e10. /bwb arena save §7- 保存（自动检测：坐标点+sumo+图内 shop/upgrade NPC 齐全才保存）");
        sender.sendMessage("§7其他：setspectator 观战点(可选) / info <名称> 查看属性 / list 列出地图 / delgen 清空生成点 / tp <名称> 传送过去 / remove <名称> 删除 / import 导入地图");
        sender.sendMessage("");
        sender.sendMessage("§6===== 当前各地图完整度检测 =====");
        if (plugin.getArenaManager().getArenas().size() == 0) {
            sender.sendMessage("§7（暂无地图，先用 create 或 import 添加）");
            return;
        }
        // Stays true only if no arena reports incomplete, and the closing line is printed only
        // then.
        boolean allDone = true;
        for (Arena a : plugin.getArenaManager().getArenas()) {
            boolean complete = plugin.getArenaManager().isComplete(a);
            if (complete) {
                sender.sendMessage("§a✔ " + a.getName() + " §7- 完整");
            } else {
                allDone = false;
                sender.sendMessage("§c✘ " + a.getName() + " §7- 缺：" + plugin.getArenaManager().getIncompleteReason(a));
            }
        }
        if (allDone) sender.sendMessage("§a所有地图均已配置完整。");
    }

    // ----------------------------------------------------------------
    // /bwb arena import  —— 导入地图文件夹到服务器
    // ----------------------------------------------------------------
    private boolean handleImport(CommandSender sender, String[] args) {
        // 必须由玩家在游戏内执行：导入成功后会自动创建竞技场并传送过去，方便接着设置各项属性。
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        final Player player = (Player) sender;

        // A missing map argument, or the word list, shows the import folder and the maps it
        // currently offers instead of importing.
        if (args.length < 3 || args[2].equalsIgnoreCase("list")) {
            sender.sendMessage("§6===== 地图导入 =====");
            sender.sendMessage("§e/bwb arena import <地图文件夹或zip> [世界名] [档位]");
            sender.sendMessage("§7把地图（文件夹或 .zip）放到: §e" + importer.getImportFolder().getPath());
            sender.sendMessage("§7然后 import 后面直接接文件夹名即可导入（zip 会自动解压）");
            sender.sendMessage("§7可用地图:");
            List<String> maps = importer.listImportableMaps();
            if (maps.isEmpty()) sender.sendMessage("§7  (无，请先把地图文件夹放进上面的目录)");
            else for (String m : maps) sender.sendMessage("§e  " + m);
            return true;
        }

        String mapFolderName = args[2];
        // The world name and mode are optional; without them the world name reaches the importer
        // as null and the mode defaults to ALL.
        String worldNameArg = (args.length >= 4) ? args[3] : null;
        String modeStr = (args.length >= 5) ? args[4] : "ALL";

        // The mode is checked before importMap is called, so a bad mode stops the command before
        // any import work starts.
        if (!modeStr.equalsIgnoreCase("ALL") && ArenaMode.fromKey(modeStr) == null) {
            sender.sendMessage("§c档位仅支持 1v1 / 2v2 / 3v3 / ALL");
            return true;
        }

        // The outcome is reported only through the callback; handleImport does not wait for it and
        // returns true right after this call.
        importer.importMap(player, mapFolderName, worldNameArg, new WorldImporter.ImportCallback() {
            @Override
            public void onSuccess(final String importedWorldName) {
                // 1) 自动创建竞技场（档位按命令里填的，默认 ALL），绑定刚导入的世界
                Arena a = plugin.getArenaManager().getArena(importedWorldName);
                if (a == null) {
                    // For ALL, fromKey gives null and that null is the mode passed in, as with
                    // create.
                    a = plugin.getArenaManager().createArena(importedWorldName,
                            ArenaMode.fromKey(modeStr));
                }
                a.setWorld(importedWorldName);

                // 2) 把玩家传送到该世界，方便直接接着设置各项数值
                World w = Bukkit.getWorld(importedWorldName);
                // The player may have left while the import ran, so the teleport needs them online
                // and the world loaded; the messages below are sent either way.
                if (w != null && player.isOnline()) {
                    player.teleport(WorldImporter.getSafeSpawn(w));
                }

                player.sendMessage("§a✔ 地图导入完成，竞技场 §e" + importedWorldName + " §a已创建/绑定该世界（仅在内存）。");
                player.sendMessage("§a已把你传送到地图出生点，接下来请依次设置：");
                player.sendMessage("§e/bwb arena setwaitlobby " + importedWorldName + " §7- 站在这张图里把当前位置设为该图等待大厅（必配）");
                player.sendMessage("§e/bwb arena setsumo " + importedWorldName + " §7- 选边拼刀擂台点（中心点）");
                player.sendMessage("§e/bwb arena setspectator " + importedWorldName + " §7- 观战点(可选)");
                player.sendMessage("§e/bwb arena setspawn " + importedWorldName + " att §7- 站在攻方基地设出生点(全队共用,无床)");
                player.sendMessage("§e/bwb arena setspawn " + importedWorldName + " def §7- 站在守方基地设出生点(全队共用)");
                player.sendMessage("§e/bwb arena setbed " + importedWorldName + " def §7- 在守方基地设床点(全图仅此1个)");
                player.sendMessage("§e/bwb arena addgen " + importedWorldName + " <iron|gold> §7- 资源生成器(需4个)");
                player.sendMessage("§e/bwb arena npc spawn shop §7- 站到基地旁放置物品商店 NPC（每个基地都要放）");
                player.sendMessage("§e/bwb arena npc spawn upgrade §7- 放置团队升级 NPC（shop 同理）");
                player.sendMessage("§7设置完成后用 §e/bwb arena save §7保存（自动检测：坐标 + sumo + 图内 shop/upgrade NPC 齐全才会保存）。");
            }

            @Override
            public void onError(String reason) {
                // The importer's reason text is relayed unchanged.
                player.sendMessage(reason);
            }
        });
        return true;
    }

    // ----------------------------------------------------------------
    // 简要用法
    // ----------------------------------------------------------------
    private void showUsage(CommandSender sender) {
        // Short command list shown for a missing or unknown subcommand; the longer walkthrough
        // with completeness checks is showHelp.
        sender.sendMessage("§6===== 竞技场配置 =====");
        sender.sendMessage("§e/bwb arena help §7- 显示创建顺序与各地图完整度检测");
        sender.sendMessage("§e/bwb arena import <地图文件夹或zip> [世界名] [1v1|2v2|3v3|ALL] §7- 导入地图");
        sender.sendMessage("§e/bwb arena create <名称> <1v1|2v2|3v3|ALL> §7- 新建一张地图");
        sender.sendMessage("§e/bwb arena setwaitlobby <名称> §7- 设本图等待大厅");
        sender.sendMessage("§e/bwb arena setsumo <名称> [red|blue] §7- 选边拼刀擂台点 / 红蓝站位");
        sender.sendMessage("§e/bwb arena setspawn <名称> <att|def> §7- att=攻方出生(无床) / def=守方出生");
        sender.sendMessage("§e/bwb arena setbed <名称> def §7- 守方床点（攻方无需床）");
        sender.sendMessage("§e/bwb arena addgen <名称> <iron|gold> §7- 资源生成点(需4个)");
        sender.sendMessage("§e/bwb arena delgen <名称> §7- 清空生成点");
        sender.sendMessage("§e/bwb arena setspectator <名称> §7- 观战点(可选)");
        sender.sendMessage("§e/bwb arena npc spawn|type|remove|list <...> §7- 菜单 NPC 管理（图内必放 shop+upgrade）");
        sender.sendMessage("§e/bwb arena info <名称> §7- 查看地图属性");
        sender.sendMessage("§e/bwb arena list §7- 列出全部地图");
        sender.sendMessage("§e/bwb arena tp <名称> §7- 传送到该地图世界");
        sender.sendMessage("§e/bwb arena save §7- 保存（自动检测缺项，完整才会保存）");
        sender.sendMessage("§e/bwb arena remove <名称> §7- 删除地图");
    }

    // ----------------------------------------------------------------
    // Tab 补全：给 /bwb arena ... 提供自动补全候选
    // 第1参=子命令, 第2参=地图名(或 npc 的动作), 多层嵌套按参数位置给候选
    // ----------------------------------------------------------------
    public List<String> completeArguments(String[] args) {
        // /bwb arena <1:子命令>
        if (args.length == 2) {
            // args.length counts the word still being typed, so length 2 means the subcommand
            // itself is being completed.
            return filterByPrefix(Arrays.asList(
                    "help", "import", "create", "setwaitlobby", "setsumo",
                    "setspawn", "setbed", "addgen", "delgen",
                    "setspectator", "npc", "info", "list", "tp", "save", "remove"), args[1]);
        }
        // /bwb arena <子命令> <2:地图名 / import 时是地图文件夹 / npc 的 action>
        if (args.length == 3) {
            // Lower-cased so completion follows the same case-insensitive subcommand matching as
            // handleCommand.
            String sub = args[1].toLowerCase();
            if (sub.equals("import")) {
                // 可导入的地图文件夹
                return filterByPrefix(importer.listImportableMaps(), args[2]);
            }
            if (sub.equals("npc")) {
                // npc 的动作
                return filterByPrefix(Arrays.asList("spawn", "type", "remove", "list"), args[2]);
            }
            if (sub.equals("create")) {
                // 新建地图：第3参是新名称，不补全
                return new ArrayList<String>();
            }
            // 其他子命令第3参是已存在的地图名
            List<String> names = new ArrayList<String>();
            // Names of every arena the manager holds, including ones not yet saved.
            for (Arena a : plugin.getArenaManager().getArenas()) names.add(a.getName());
            return filterByPrefix(names, args[2]);
        }
        // /bwb arena <子命令> <地图> <4:att|def / iron|gold / 档位 / NPC类型>
        if (args.length == 4) {
            String sub = args[1].toLowerCase();
            if (sub.equals("create")) {
                // The ALL entry keeps its upper case but still matches a lower-case prefix, since
                // filtering ignores case.
                return filterByPrefix(Arrays.asList("1v1", "2v2", "3v3", "ALL"), args[3]);
            }
            if (sub.equals("setspawn") || sub.equals("setbed")) {
                return filterByPrefix(Arrays.asList("att", "def", "attack", "defend"), args[3]);
            }
            if (sub.equals("addgen")) {
                return filterByPrefix(Arrays.asList("iron", "gold"), args[3]);
            }
            if (sub.equals("setsumo")) {
                return filterByPrefix(Arrays.asList("red", "blue"), args[3]);
            }
            if (sub.equals("npc")) {
                // NPC 类型（spawn/type 的第二个参数是 action，这里是 type）
                return filterByPrefix(Arrays.asList("shop", "upgrade", "rejoin", "leave"), args[3]);
            }
        }
        // Any other position, such as a fifth argument, gets no suggestions.
        return new ArrayList<String>();
    }

    /**
     * Case-insensitive prefix filter that keeps each match's spelling and the source order; a null
     * input acts as an empty prefix and returns everything, and input "se" on the subcommand list
     * yields setwaitlobby, setsumo, setspawn, setbed and setspectator.
     */
    private List<String> filterByPrefix(List<String> source, String input) {
        List<String> result = new ArrayList<String>();
        String prefix = input == null ? "" : input.toLowerCase();
        for (String s : source) {
            if (s.toLowerCase().startsWith(prefix)) result.add(s);
        }
        return result;
    }

    // ----------------------------------------------------------------
    // NPC 子命令分发  —— /bwb arena npc <spawn|type|remove|list> ...
    // ----------------------------------------------------------------
    private boolean handleNpc(Player player, String[] args) {
        // args[1]=npc, args[2]=动作
        if (args.length < 3) {
            // With no action given, only the NPC help text is shown.
            showNpcHelp(player);
            return true;
        }
        String action = args[2].toLowerCase();
        NpcManager npc = plugin.getNpcManager();

        // list / remove 不需要类型
        if (action.equals("list")) {
            // list and remove take no type; removeNearestNpc is given the player, whose position
            // decides which NPC goes.
            npc.listNpcs(player);
            return true;
        }
        if (action.equals("remove")) {
            npc.removeNearestNpc(player);
            return true;
        }

        // spawn / type 需要类型 + 名字
        if (action.equals("spawn") || action.equals("type")) {
            // spawn and type both need a type as the fourth argument; without it only the usage
            // line is sent.
            if (args.length < 4) {
                player.sendMessage("§c用法: /bwb arena npc " + action + " <shop|upgrade|rejoin|leave> [名字...]");
                return true;
            }
            // Upper-cased so that shop, Shop and SHOP all match the upper-case names isNpcType
            // compares against.
            String typeStr = args[3].toUpperCase();
            if (!isNpcType(typeStr)) {
                player.sendMessage("§cNPC 类型仅支持 shop / upgrade / rejoin / leave");
                return true;
            }
            // 名字可选，取第 5 个参数起的剩余部分拼成一个名字
            String customName = null;
            if (args.length >= 5) {
                // Every argument from the fifth on is joined with single spaces, so "npc spawn
                // shop Item Shop" gives the name "Item Shop"; with no extra words the name stays
                // null.
                StringBuilder sb = new StringBuilder();
                for (int i = 4; i < args.length; i++) {
                    if (sb.length() > 0) sb.append(" ");
                    sb.append(args[i]);
                }
                customName = sb.toString();
            }
            if (action.equals("spawn")) {
                // spawn hands the type and name to createNpc, and type hands the same pair to
                // editNpc.
                npc.createNpc(player, typeStr, customName);
            } else {
                npc.editNpc(player, typeStr, customName);
            }
            return true;
        }

        // Any other action falls back to the NPC help text.
        showNpcHelp(player);
        return true;
    }

    /**
     * Lists the four NPC actions and what each of the four types opens.
     */
    private void showNpcHelp(Player player) {
        player.sendMessage("§6===== 菜单 NPC 管理（/bwb arena npc）=====");
        player.sendMessage("§e/bwb arena npc spawn <shop|upgrade|rejoin|leave> [名字] §7- 生成对应菜单的 NPC");
        player.sendMessage("§e/bwb arena npc type <shop|upgrade|rejoin|leave> [名字] §7- 改变最近 NPC 的菜单");
        player.sendMessage("§e/bwb arena npc remove §7- 删除最近的 NPC");
        player.sendMessage("§e/bwb arena npc list §7- 列出全部 NPC");
        player.sendMessage("§7shop=物品商店  upgrade=团队升级商人  rejoin=重新加入  leave=回大厅");
    }

    /**
     * Exact, case-sensitive match against the four upper-case type names; the caller upper-cases
     * its input first.
     */
    private boolean isNpcType(String s) {
        // spawn/type 可用的类型：含 rejoin + leave
        return s.equals("SHOP") || s.equals("UPGRADE") || s.equals("REJOIN") || s.equals("LEAVE");
    }
}
