/*
 * Shows a player's bed-wars level progress in chat. It first checks that the level system is on,
 * then picks the target: the sender, or a named player if the sender holds dratenex.admin. It then
 * reads total XP, progress, per-match cap, quest reward and daily quest counts from the level
 * manager and prints them as one block of lines. Tab completion offers online player names for the
 * single argument.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /level [玩家] —— 查看起床等级：等级 / 升级进度 / 每场上限 / 每日任务进度。
 * 看自己不必权限；看别人需 dratenex.admin。
 */
public class LevelCommand implements CommandExecutor, TabCompleter {

    /**
     * Owning plugin; the level manager is fetched from it on every command rather than cached.
     */
    private final BedWarsBO6 plugin;

    public LevelCommand(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        LevelManager lm = plugin.getLevelManager();
        // Checked first, so a disabled system prints nothing else, not even a target lookup or
        // usage hint.
        if (!lm.isEnabled()) {
            sender.sendMessage("§c本服未开启等级系统。");
            return true;
        }

        UUID targetId;
        String name;
        // Any non-empty first argument counts as looking someone up, even the sender's own name,
        // so it requires dratenex.admin.
        if (args.length >= 1 && !args[0].isEmpty()) {
            if (!sender.hasPermission("dratenex.admin")) {
                sender.sendMessage("§c普通玩家只能查看自己的等级进度。");
                return true;
            }
            OfflinePlayer off = Bukkit.getOfflinePlayer(args[0]);
            // A looked-up player with no known name is treated as unknown, so only players the
            // server has a name for can be inspected.
            if (off == null || off.getName() == null) {
                sender.sendMessage("§c未找到玩家：§e" + args[0]);
                return true;
            }
            targetId = off.getUniqueId();
            name = off.getName();
        } else if (sender instanceof Player) {
            Player p = (Player) sender;
            targetId = p.getUniqueId();
            name = p.getName();
        } else {
            sender.sendMessage("§c控制台用法: /level <玩家名>");
            return true;
        }

        long xp = lm.getTotalXp(targetId);
        // The percent toward the next level feeds both the bar and the % text.
        int progress = lm.levelProgressPercent(xp);
        int killP = lm.getKillQuestCount(targetId);
        int bedP = lm.getBedQuestCount(targetId);

        int matchCap = lm.getMatchXpCap();
        sender.sendMessage("§6===== 起床等级: §e" + name + " §6=====");
        sender.sendMessage("§7等级: " + lm.formatLevelWithColor(xp));
        sender.sendMessage("§7累计经验: §e" + xp);
        sender.sendMessage("§7升级进度: " + lm.progressBar(progress) + " §a" + progress + "% §7(距下一级还需 §e" + lm.xpToNextLevel(xp) + " §7经验)");
        // A cap of zero or less hides this line entirely; the label switches between per-round and
        // per-match wording by scope.
        if (matchCap > 0) {
            sender.sendMessage("§7每" + (lm.isRoundScope() ? "小局" : "场") + "经验上限: §e" + matchCap + " §7| 本局已得: §e" + lm.getXpAwarded(targetId));
        }
        int questXp = lm.getQuestXp(targetId);
        // Only shown once some quest XP was earned; a zero reward leaves the line out.
        if (questXp > 0) {
            sender.sendMessage("§7本场任务奖励: §b" + questXp + " §7(不占上限) §7| 本场到手: §e" + lm.getTotalMatchXp(targetId));
        }
        if (lm.isQuestsEnabled()) {
            // Counts are clamped to the target, so 7 kills against a target of 5 shows 5/5 with
            // the completed marker.
            sender.sendMessage("§7每日任务: 击杀 §e" + Math.min(killP, lm.getKillQuestTarget()) + "/" + lm.getKillQuestTarget() + (killP >= lm.getKillQuestTarget() ? " §a已完成" : "") + " §7| 拆床 §e" + Math.min(bedP, lm.getBedQuestTarget()) + "/" + lm.getBedQuestTarget() + (bedP >= lm.getBedQuestTarget() ? " §a已完成" : ""));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();
        // Only the first argument is completed; any later argument gets an empty list.
        if (args.length != 1) return out;
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // Case-insensitive prefix match, so "st" offers "Steve"; offline players are never
            // offered even though the command accepts them.
            if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) out.add(p.getName());
        }
        return out;
    }
}
