/*
 * Text helpers for chat and scoreboards: '&' color translation and stripping, mm:ss time
 * formatting, and the "world;x;y;z;yaw;pitch" location format that arenas.yml uses in both
 * directions. Titles are sent through a reflective sendTitle(String, String) call. Sidebar text is
 * split into two parts of at most 16 characters, with the color carried over into the second part.
 */
package com.galranix;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class TextUtils {

    public static String colorize(String s) {
        if (s == null) return null;
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    public static java.util.List<String> colorizeList(java.util.List<String> source) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (source == null) return out;
        for (String line : source) {
            out.add(colorize(line));
        }
        return out;
    }

    /**
     * Translates '&' codes first, so both '&' and '§' codes are removed. Null gives an empty
     * string.
     */
    public static String stripColors(String s) {
        if (s == null) return "";
        return ChatColor.stripColor(colorize(s));
    }

    /** 将秒数格式化为 mm:ss */
    public static String formatTime(int totalSeconds) {
        // Negative input shows as 00:00. For example, 125 gives "02:05". Minutes are not capped,
        // so 6000 gives "100:00".
        if (totalSeconds < 0) totalSeconds = 0;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /** 把 Location 序列化成可存入 YAML 的字符串 */
    public static String serializeLocation(Location loc) {
        if (loc == null) return "";
        // A location without a world is written under the name "world".
        String worldName = loc.getWorld() == null ? "world" : loc.getWorld().getName();
        return worldName + ";" + loc.getX() + ";" + loc.getY() + ";" + loc.getZ()
                + ";" + loc.getYaw() + ";" + loc.getPitch();
    }

    /** 从字符串读回 Location */
    public static Location parseLocation(String raw) {
        // Returns null for empty text, fewer than six fields, a world that is not loaded, or any
        // number that fails to parse. "world;1.5;64;-3;90;0" gives a location in world "world"
        // with yaw 90.
        if (raw == null || raw.isEmpty()) return null;
        String[] parts = raw.split(";");
        if (parts.length < 6) return null;
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        try {
            return new Location(world,
                    Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]),
                    Float.parseFloat(parts[4]),
                    Float.parseFloat(parts[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 统一发送 title（通过反射调用 sendTitle） */
    public static void sendTitle(Player p, String title, String subtitle) {
        if (p == null || !p.isOnline()) return;
        try {
            // Calls the two-String sendTitle by reflection, and null title or subtitle is sent as
            // an empty string.
            p.getClass().getMethod("sendTitle", String.class, String.class)
                    .invoke(p, title == null ? "" : title, subtitle == null ? "" : subtitle);
        } catch (Throwable ignored) {
            // 不支持 sendTitle 时静默忽略
        }
    }

    /**
     * 把文本拆成两段，每段不超过 16 个字符；第二段沿用第一段最后的颜色码。
     */
    public static String[] splitSidebarLine(String raw) {
        if (raw == null) raw = "";
        if (raw.length() <= 16) {
            return new String[]{raw, ""};
        }
        String first = raw.substring(0, 16);
        String rest = raw.substring(16);
        String carry = "";
        // A '§' cut off at position 16 is moved to the second part. There it joins the code letter
        // at the start of the rest, so the code is not broken in two.
        if (first.charAt(first.length() - 1) == '\u00a7') {
            first = first.substring(0, first.length() - 1);
            carry = String.valueOf('\u00a7');
        }
        String prefix = lastColorCode(first);
        // The second part's text is cut to what remains of 16 characters after the carried color
        // and '§'. Anything beyond that is dropped.
        int maxRest = 16 - prefix.length() - carry.length();
        if (maxRest < 0) maxRest = 0;
        String secondBody = rest.length() <= maxRest ? rest : rest.substring(0, maxRest);
        return new String[]{first, prefix + carry + secondBody};
    }

    /** 取字符串中最后一个颜色码（如 "§a"）；无则空串 */
    public static String lastColorCode(String s) {
        if (s == null) return "";
        // Returns the last '§' with the character after it, so "§aHi§c" gives "§c". A '§' at the
        // very end gives an empty string.
        int idx = s.lastIndexOf(ChatColor.COLOR_CHAR);
        if (idx < 0 || idx + 1 >= s.length()) return "";
        return s.substring(idx, idx + 2);
    }
}
