/*
 * Tracks player experience and levels, caps how much XP one match or round may grant, formats
 * colored level tags, and runs two daily quests. reloadConfig must run first to pull settings and
 * build the color lists, and until then the field defaults apply. Award paths (addXp,
 * addXpUncapped, grantQuestXp) write into the player's stats object and share notifyLevelUp for
 * the level-up message. Three per-player maps hold in-match tallies: the cap counter, the capped
 * match total that revokeMatchXp takes back, and quest XP. Quest counters live in the stats object
 * and reset when their stored date differs from today.
 */
package com.galranix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class LevelManager {

    private final BedWarsBO6 plugin;

    private boolean enabled = true;
    private String starSymbol = "\u2605";
    private String levelFormat = "&f[{level}&f] ";
    private int xpPerLevel = 5000;
    private int matchXpCap = 2000;
    private int killXp = 10;
    private int bedXp = 50;
    private int winXp = 250;
    private int lossXp = 50;
    private int drawXp = 50;

    private boolean questsEnabled = true;
    private int killQuestTarget = 30;
    private int killQuestReward = 5000;
    private int bedQuestTarget = 6;
    private int bedQuestReward = 5000;
    /**
     * Each entry is a pair of an Integer threshold level and an already colorized color string,
     * read in list order by colorForLevel.
     */
    private final List<Object[]> levelColors = new ArrayList<>();
    private int rainbowStartLevel = 1000;
    private final List<String> rainbowColors = new ArrayList<>();

    private String levelScope = "MATCH";
    /**
     * Running XP counted against matchXpCap. In ROUND scope resetRoundXp clears it so the cap
     * restarts, while matchXp keeps growing.
     */
    private final Map<UUID, Integer> xpAwardedThisGame = new HashMap<>();
    /**
     * Capped XP granted during the current match, the amount revokeMatchXp subtracts; quest and
     * uncapped XP are never added here.
     */
    private final Map<UUID, Integer> matchXp = new HashMap<>();
    private final Map<UUID, Integer> questXpThisMatch = new HashMap<>();

    public LevelManager(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /**
     * Values are clamped where other code divides or compares by them: xpPerLevel and both quest
     * targets are at least 1 and the cap is at least 0. Empty or missing color lists fall back to
     * built-in defaults, so colorForLevel always has entries.
     */
    public void reloadConfig() {
        this.enabled = plugin.getConfigManager().isLevelEnabled();
        this.starSymbol = plugin.getConfigManager().getStarSymbol();
        this.levelFormat = plugin.getConfigManager().getPrefixFormat();
        this.xpPerLevel = Math.max(1, plugin.getConfigManager().getXpPerLevel());
        this.matchXpCap = Math.max(0, plugin.getConfigManager().getXpCapPerMatch());
        this.killXp = plugin.getConfigManager().getXpPerKill();
        this.bedXp = plugin.getConfigManager().getXpPerBed();
        this.winXp = plugin.getConfigManager().getXpPerWin();
        this.lossXp = plugin.getConfigManager().getXpPerLoss();
        this.drawXp = plugin.getConfigManager().getXpPerDraw();

        this.questsEnabled = plugin.getConfigManager().isQuestsEnabled();
        this.killQuestTarget = Math.max(1, plugin.getConfigManager().getKillQuestTarget());
        this.killQuestReward = plugin.getConfigManager().getKillQuestXp();
        this.bedQuestTarget = Math.max(1, plugin.getConfigManager().getBedQuestTarget());
        this.bedQuestReward = plugin.getConfigManager().getBedQuestXp();

        this.levelScope = plugin.getConfigManager().getXpCapScope();

        this.rainbowStartLevel = plugin.getConfigManager().getRainbowAfterLevel();
        rainbowColors.clear();
        List<?> rainbowRaw = plugin.getConfigManager().getRainbowColors();
        if (rainbowRaw != null) {
            for (String s : (List<String>) rainbowRaw) {
                if (s != null && !s.isEmpty()) rainbowColors.add(TextUtils.colorize(s));
            }
        }
        if (rainbowColors.isEmpty()) {
            for (String c : new String[]{"&c", "&6", "&e", "&a", "&b", "&9", "&d"}) {
                rainbowColors.add(TextUtils.colorize(c));
            }
        }

        levelColors.clear();
        List<?> raw = plugin.getConfigManager().getStarColors();
        if (raw != null) {
            // Entries keep config order, and colorForLevel stops at the first threshold above the
            // level, so thresholds are expected in ascending order.
            for (Map<?, ?> m : (List<Map<?, ?>>) raw) {
                if (m == null) continue;
                // A missing or unparsable level falls back to 1.
                int lv = parseLevel(m.get("level"), 1);
                String color = TextUtils.colorize(String.valueOf(m.get("color")));
                levelColors.add(new Object[]{lv, color});
            }
        }
        if (levelColors.isEmpty()) {
            levelColors.addAll(defaultLevelColors());
        }

        plugin.debug().debug("[Level] 每级 " + xpPerLevel + " 经验 | 每"
                + (isRoundScope() ? "小局" : "场") + "上限 " + matchXpCap + " (scope="
                + levelScope + ") | 彩色星起始等级 " + rainbowStartLevel
                + " | 任务: 击杀 " + killQuestTarget + " -> " + killQuestReward + " / 拆床 " + bedQuestTarget + " -> " + bedQuestReward);
    }

    private List<Object[]> defaultLevelColors() {
        List<Object[]> list = new ArrayList<>();
        list.add(new Object[]{1, TextUtils.colorize("&7")});
        list.add(new Object[]{100, TextUtils.colorize("&f")});
        list.add(new Object[]{200, TextUtils.colorize("&6")});
        list.add(new Object[]{300, TextUtils.colorize("&b")});
        list.add(new Object[]{400, TextUtils.colorize("&2")});
        list.add(new Object[]{500, TextUtils.colorize("&a")});
        list.add(new Object[]{600, TextUtils.colorize("&c")});
        list.add(new Object[]{700, TextUtils.colorize("&4")});
        list.add(new Object[]{800, TextUtils.colorize("&d")});
        list.add(new Object[]{900, TextUtils.colorize("&5")});
        list.add(new Object[]{1000, TextUtils.colorize("&9")});
        list.add(new Object[]{1100, TextUtils.colorize("&3")});
        list.add(new Object[]{1200, TextUtils.colorize("&e")});
        return list;
    }

    /**
     * A Number is truncated with intValue; anything else goes through its string form. A null
     * value becomes "null", fails parsing and yields the default.
     */
    private int parseLevel(Object value, int defaultValue) {
        if (value instanceof Number) return ((Number) value).intValue();
        try { return Integer.parseInt(String.valueOf(value)); }
        catch (NumberFormatException e) { return defaultValue; }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getKillXp() { return killXp; }
    public int getBedXp() { return bedXp; }
    public int getWinXp() { return winXp; }
    public int getLossXp() { return lossXp; }
    public int getDrawXp() { return drawXp; }

    public int getMatchXpCap() { return matchXpCap; }

    /**
     * Any scope other than ROUND, case ignored, counts the cap over the whole match.
     */
    public boolean isRoundScope() { return "ROUND".equalsIgnoreCase(levelScope); }

    public boolean isQuestsEnabled() { return questsEnabled; }
    public int getKillQuestTarget() { return killQuestTarget; }
    public int getKillQuestReward() { return killQuestReward; }
    public int getBedQuestTarget() { return bedQuestTarget; }
    public int getBedQuestReward() { return bedQuestReward; }


    /**
     * Minimum total XP for a level. With 5000 per level, level 3 starts at 10000.
     */
    public long xpForLevel(int level) {
        return (long) (level - 1) * xpPerLevel;
    }

    /**
     * Integer division plus one, capped at 3000. With 5000 per level, 12000 XP gives 12000/5000 +
     * 1 = 3, and zero or negative XP is level 1.
     */
    public int levelForXp(long xp) {
        if (xp <= 0) return 1;
        long lv = xp / xpPerLevel + 1;
        if (lv > 3000) lv = 3000;
        return (int) lv;
    }

    public long getTotalXp(UUID playerId) {
        PlayerStats s = plugin.getStatsManager().getStats(playerId);
        return s == null ? 0 : s.getExperience();
    }

    /**
     * Distance to the next level's threshold, or 0 at the 3000 cap. For 12000 XP: xpForLevel(4) =
     * 15000, so 3000 remain.
     */
    public long xpToNextLevel(long currentXp) {
        int lv = levelForXp(currentXp);
        if (lv >= 3000) return 0;
        long needed = xpForLevel(lv + 1) - currentXp;
        return needed > 0 ? needed : 0;
    }

    /**
     * Share of the current level already earned, clamped to 0..100. For 12000 XP at 5000 per
     * level: 2000 into level 3, so 2000*100/5000 = 40.
     */
    public int levelProgressPercent(long currentXp) {
        long per = xpPerLevel;
        if (per <= 0) return 100;
        int lv = levelForXp(currentXp);
        if (lv >= 3000) return 100;
        long intoLevel = currentXp - xpForLevel(lv);
        int pct = (int) (intoLevel * 100 / per);
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;
        return pct;
    }


    public String colorForLevel(int level) {
        // From the rainbow start level on, the color cycles through the rainbow list
        if (rainbowStartLevel > 0 && level >= rainbowStartLevel && !rainbowColors.isEmpty()) {
            // Offset from the rainbow start picks the color. With start 1000 and seven colors,
            // level 1009 gives 9 % 7 = 2.
            int idx = Math.abs(level - rainbowStartLevel) % rainbowColors.size();
            return rainbowColors.get(idx);
        }
        String current = null;
        // Keeps the last threshold not above the level. With the defaults, level 250 stops at the
        // 300 entry and keeps the 200 color.
        for (Object[] entry : levelColors) {
            int lv = (Integer) entry[0];
            if (level >= lv) {
                current = (String) entry[1];
            } else {
                break;
            }
        }
        // Reached only when the level is below every threshold.
        return current == null ? TextUtils.colorize("&7") : current;
    }

    public String formatLevelWithColor(long xp) {
        int level = levelForXp(xp);
        if (rainbowStartLevel > 0 && level >= rainbowStartLevel && !rainbowColors.isEmpty()) {
            // Each digit gets the next rainbow color after the level's own offset. Level 1009 with
            // start 1000 and seven colors colors its digits with indexes 2, 3, 4 and 5, and the
            // star with index 2 from colorForLevel.
            int start = Math.abs(level - rainbowStartLevel) % rainbowColors.size();
            String s = String.valueOf(level);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                int idx = (start + i) % rainbowColors.size();
                sb.append(rainbowColors.get(idx)).append(s.charAt(i));
            }
            sb.append(colorForLevel(level)).append(starSymbol);
            return sb.toString();
        }
        return colorForLevel(level) + level + starSymbol;
    }

    public String formatPlayerLevel(UUID playerId) {
        return formatLevelWithColor(getTotalXp(playerId));
    }

    /**
     * Always uses the single color from colorForLevel, without the per-digit rainbow of
     * formatLevelWithColor.
     */
    public String levelTagFor(long xp) {
        int level = levelForXp(xp);
        return colorForLevel(level) + level + starSymbol;
    }

    public String getLevelPrefix(UUID playerId) {
        if (!enabled) return "";
        String format = levelFormat == null ? "" : levelFormat;
        // Removes every '&' not followed by a valid color or format code character, so stray
        // ampersands are not left in the output after colorizing.
        format = format.replaceAll("&(?![0-9A-FK-ORa-fk-orxX])", "");
        // The level text is already colorized before insertion; colorizing the whole format
        // afterwards translates the format's own codes.
        return TextUtils.colorize(format.replace("{level}", formatPlayerLevel(playerId)));
    }

    public String formatPlayerName(Player player) {
        return getLevelPrefix(player.getUniqueId()) + "&f" + player.getName();
    }


    public void removePlayerState(UUID playerId) {
        matchXp.remove(playerId);
        questXpThisMatch.remove(playerId);
        xpAwardedThisGame.remove(playerId);
    }

    /**
     * Called between rounds; in MATCH scope it does nothing, so the cap keeps counting across
     * rounds.
     */
    public void resetRoundXp(UUID playerId) {
        if (isRoundScope()) xpAwardedThisGame.remove(playerId);
    }

    public void clearMatchXp(UUID playerId) {
        matchXp.remove(playerId);
        questXpThisMatch.remove(playerId);
        xpAwardedThisGame.remove(playerId);
    }

    /**
     * State is cleared before the zero check, so the match tallies are dropped even when nothing
     * is taken back. Only capped match XP is subtracted, so quest rewards and uncapped grants
     * stay. The total floors at 0 and is saved at once.
     */
    public int revokeMatchXp(UUID playerId) {
        int lost = getMatchXp(playerId);
        clearMatchXp(playerId);
        if (lost <= 0) return 0;
        PlayerStats s = plugin.getStatsManager().getStats(playerId);
        if (s == null) return 0;
        long newXp = s.getExperience() - lost;
        if (newXp < 0) newXp = 0;
        s.setExperience(newXp);
        plugin.getStatsManager().saveStats(playerId);
        plugin.debug().logFunc("revokeMatchXp()",
                playerId + " 弃赛收回 " + lost + " 经验 | 剩余累计 " + s.getExperience()
                        + " (等级 " + levelForXp(s.getExperience()) + ")");
        return lost;
    }

    public int getMatchXp(UUID playerId) {
        Integer v = matchXp.get(playerId);
        return v == null ? 0 : v;
    }

    public int getQuestXp(UUID playerId) {
        Integer v = questXpThisMatch.get(playerId);
        return v == null ? 0 : v;
    }

    public int getTotalMatchXp(UUID playerId) {
        return getMatchXp(playerId) + getQuestXp(playerId);
    }

    public int getXpAwarded(UUID playerId) {
        Integer v = xpAwardedThisGame.get(playerId);
        return v == null ? 0 : v;
    }

    /**
     * Negative values are stored as 0.
     */
    public void setXpAwarded(UUID playerId, int xp) {
        xpAwardedThisGame.put(playerId, xp < 0 ? 0 : xp);
    }

    public long xpForLevelClamped(int level) {
        return xpForLevel(Math.max(1, Math.min(3000, level)));
    }

    /**
     * Sets experience to the exact start of the clamped level, so progress within that level is
     * lost. Returns the level applied, or 0 when the player has no stats.
     */
    public int setLevel(UUID playerId, int targetLevel) {
        int lv = Math.max(1, Math.min(3000, targetLevel));
        PlayerStats s = plugin.getStatsManager().getStats(playerId);
        if (s == null) return 0;
        s.setExperience(xpForLevelClamped(lv));
        plugin.getStatsManager().saveStats(playerId);
        return lv;
    }

    /**
     * Ten cells, green for done and gray for the rest. 47 percent gives 470/100 = 4 green and 6
     * gray.
     */
    public String progressBar(int percent) {
        int width = 10;
        int done = Math.max(0, Math.min(width, percent * width / 100));
        StringBuilder sb = new StringBuilder();
        sb.append("\u00A7a");
        for (int i = 0; i < done; i++) sb.append('\u2588');
        sb.append("\u00A77");
        for (int i = done; i < width; i++) sb.append('\u2588');
        return sb.toString();
    }

    /**
     * Skips the cap and the per-match maps, so this XP is neither limited nor revoked. Like addXp
     * it calls no saveStats.
     */
    public boolean addXpUncapped(UUID playerId, long amount) {
        if (!enabled || amount <= 0) return false;
        PlayerStats s = plugin.getStatsManager().getStats(playerId);
        if (s == null) return false;
        int oldLevel = levelForXp(s.getExperience());
        s.addExperience(amount);
        plugin.debug().logFunc("addXpUncapped()",
                playerId + " 调试加 " + amount + " | 累计 " + s.getExperience()
                        + " (等级 " + levelForXp(s.getExperience()) + ")");
        return notifyLevelUp(playerId, oldLevel, s.getExperience());
    }

    public boolean addXp(UUID playerId, int amount) {
        if (!enabled || amount <= 0) return false;
        // Example with a cap of 2000: 1950 already awarded and a request of 250 gives allowed =
        // 50, so only 50 is granted; at 2000 or more nothing is granted and false is returned.
        int beforeAwarded = xpAwardedThisGame.containsKey(playerId)
                ? xpAwardedThisGame.get(playerId) : 0;
        int allowed = matchXpCap - beforeAwarded;
        // A cap of 0 means unlimited
        if (matchXpCap > 0 && allowed <= 0) {
            return false;
        }
        int granted = amount;
        if (matchXpCap > 0 && granted > allowed) granted = allowed;

        PlayerStats s = plugin.getStatsManager().getStats(playerId);
        if (s == null) return false;
        int oldLevel = levelForXp(s.getExperience());
        s.addExperience(granted);
        // Both the cap counter and the match total grow by the granted amount, not the requested
        // one, so revokeMatchXp takes back exactly what was given.
        xpAwardedThisGame.put(playerId, beforeAwarded + granted);
        matchXp.put(playerId, getMatchXp(playerId) + granted);
        plugin.debug().logFunc("addXp()",
                playerId + " 申请 " + amount + " -> 实发 " + granted
                        + " | 本" + (isRoundScope() ? "小局" : "场")
                        + "已得 " + (beforeAwarded + granted) + "/" + matchXpCap
                        + " | 累计 " + s.getExperience()
                        + " (等级 " + levelForXp(s.getExperience()) + ")");
        return notifyLevelUp(playerId, oldLevel, s.getExperience());
    }

    /**
     * Quest rewards bypass the cap and are tallied separately, so they do not use up room under
     * matchXpCap.
     */
    public void grantQuestXp(UUID playerId, int amount) {
        if (!enabled || amount <= 0) return;
        PlayerStats s = plugin.getStatsManager().getStats(playerId);
        if (s == null) return;
        int oldLevel = levelForXp(s.getExperience());
        s.addExperience(amount);
        questXpThisMatch.put(playerId, getQuestXp(playerId) + amount);
        plugin.debug().logFunc("grantQuestXp()",
                playerId + " 任务奖励 " + amount + " | 本场任务累计 " + getQuestXp(playerId)
                        + " | 本场到手 " + getTotalMatchXp(playerId));
        notifyLevelUp(playerId, oldLevel, s.getExperience());
    }

    private boolean notifyLevelUp(UUID playerId, int oldLevel, long newXp) {
        int newLevel = levelForXp(newXp);
        // Returns true on a level rise even when the player is offline and gets no message;
        // callers learn of the level-up either way.
        if (newLevel > oldLevel) {
            Player p = Bukkit.getPlayer(playerId);
            if (p != null && p.isOnline()) {
                p.sendMessage("\u00A76等级提升！\u00A77你现在是 "
                        + formatLevelWithColor(newXp) + " \u00A77级。");
                try {
                    // Any error from playing the sound is swallowed so the message and return
                    // value stand.
                    p.playSound(p.getLocation(), Sound.LEVEL_UP, 1f, 1f);
                } catch (Throwable ignored) {}
            }
            return true;
        }
        return false;
    }


    private String today() {
        // Date string in the JVM's default time zone; the daily reset compares this text for
        // equality.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    // Resets the daily quest counters when the stored date is not today
    private PlayerStats resetDailyIfNeeded(PlayerStats s) {
        if (s == null) return null;
        String td = today();
        // The stored day lives in questDate, while questKills and questBeds hold the kill
        // and bed counters.
        if (!td.equals(s.getQuestDate())) {
            s.setQuestDate(td);
            s.setQuestKills(0);
            s.setQuestBeds(0);
        }
        return s;
    }

    /**
     * Once the counter reaches the target, further kills return early, so the reward comes at most
     * once per day. Only the increment that completes the quest triggers a save, through
     * notifyQuestComplete.
     */
    public void incrementKillQuest(UUID playerId) {
        if (!enabled || !questsEnabled) return;
        PlayerStats s = resetDailyIfNeeded(plugin.getStatsManager().getStats(playerId));
        if (s == null) return;
        if (s.getQuestKills() >= killQuestTarget) return;
        int now = s.getQuestKills() + 1;
        s.setQuestKills(now);
        if (now >= killQuestTarget) {
            notifyQuestComplete(playerId, "§c击杀任务", "§7累计击杀 " + killQuestTarget + " 个",
                    killQuestReward);
        }
    }

    /**
     * Same flow as the kill quest, using the bed counter, target and reward.
     */
    public void incrementBedQuest(UUID playerId) {
        if (!enabled || !questsEnabled) return;
        PlayerStats s = resetDailyIfNeeded(plugin.getStatsManager().getStats(playerId));
        if (s == null) return;
        if (s.getQuestBeds() >= bedQuestTarget) return;
        int now = s.getQuestBeds() + 1;
        s.setQuestBeds(now);
        if (now >= bedQuestTarget) {
            notifyQuestComplete(playerId, "§a拆床任务", "§7累计拆床 " + bedQuestTarget + " 张",
                    bedQuestReward);
        }
    }

    /**
     * Grants through grantQuestXp, which runs its own level-up check, then saves stats whether or
     * not the player is online.
     */
    private void notifyQuestComplete(UUID playerId, String name, String desc, int reward) {
        grantQuestXp(playerId, reward);
        plugin.getStatsManager().saveStats(playerId);
        Player p = Bukkit.getPlayer(playerId);
        if (p != null && p.isOnline()) {
            p.sendMessage("\u00A76[每日任务] " + name + " \u00A77已完成！");
            p.sendMessage("\u00A77" + desc + " \u00A77| 奖励 \u00A7e" + reward + " \u00A77经验");
            try { p.playSound(p.getLocation(), Sound.LEVEL_UP, 1f, 1f); } catch (Throwable ignored) {}
        }
    }

    /**
     * Read-only: a stale date reports 0 without resetting the stored counters, which are reset on
     * the next increment.
     */
    public int getKillQuestCount(UUID playerId) {
        PlayerStats s = plugin.getStatsManager().getStats(playerId);
        if (s == null) return 0;
        return today().equals(s.getQuestDate()) ? s.getQuestKills() : 0;
    }

    /**
     * Same date check as getKillQuestCount, for the bed counter.
     */
    public int getBedQuestCount(UUID playerId) {
        PlayerStats s = plugin.getStatsManager().getStats(playerId);
        if (s == null) return 0;
        return today().equals(s.getQuestDate()) ? s.getQuestBeds() : 0;
    }
}
