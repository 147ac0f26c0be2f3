/*
 * Loads chat messages for the configured language from a YAML file in the plugin's config folder
 * and turns keys into colored, prefixed text. loadMessages() must run after the ConfigManager has
 * loaded, because it reads the language from it, and before any lookup, because every lookup reads
 * the file it parses. Lookups take the text under messages.<key>, turn literal \n escapes into
 * line breaks, replace {0}, {1} and so on with the arguments, and pass the result through
 * TextUtils.colorize.
 */
package com.galranix;

import java.io.File;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {

    private final BedWarsBO6 plugin;
    private File messageFile;
    private FileConfiguration messages;
    private String prefix;

    /**
     * Turns the two-character escapes \r\n, \n and \r into real newlines. \r\n is handled first so
     * it yields one break rather than two; for example, a\r\nb becomes a, a newline, then b. Null,
     * or text without a backslash, is returned unchanged.
     */
    private static String normalizeNewlines(String value) {
        if (value == null || value.indexOf('\\') < 0) {
            return value;
        }
        return value
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\r", "\n");
    }

    public MessageManager(BedWarsBO6 plugin) {
        this.plugin = plugin;
        this.prefix = "&6[&eBO6&6] &r";
    }

    /**
     * 按 config.yml 的 language 键加载对应语言文件。
     *   zh-cn → config/messages.yml（默认）
     *   其它  → config/messages_{lang}.yml
     * 指定语言文件无法释放时回退中文并记一条 warn 日志。
     */
    public void loadMessages() {
        ConfigManager cm = plugin.getConfigManager();
        // A null ConfigManager and a blank language both mean zh-cn.
        String lang = cm == null ? "zh-cn" : cm.getLanguage();
        if (lang == null || lang.trim().isEmpty()) {
            lang = "zh-cn";
        }
        lang = lang.trim().toLowerCase();

        File dir = new File(plugin.getDataFolder(), "config");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        File target;
        if ("zh-cn".equals(lang)) {
            target = new File(dir, "messages.yml");
            if (!target.exists()) {
                plugin.saveResource("config/messages.yml", false);
            }
        } else {
            target = new File(dir, "messages_" + lang + ".yml");
            if (!target.exists()) {
                // saveResource throws when the plugin has no such bundled file, which sends this
                // branch to the Chinese fallback. An existing file on disk skips the copy
                // entirely.
                try {
                    plugin.saveResource("config/messages_" + lang + ".yml", false);
                } catch (Exception e) {
                    plugin.getLogger().warning("[BO6] 语言包 config/messages_" + lang + ".yml 不存在，回退到中文默认。");
                    target = new File(dir, "messages.yml");
                    if (!target.exists()) {
                        plugin.saveResource("config/messages.yml", false);
                    }
                }
            }
        }
        this.messageFile = target;
        this.messages = YamlConfiguration.loadConfiguration(messageFile);
        // The file's prefix replaces the current one only when the key is present.
        this.prefix = messages.getString("prefix", this.prefix);
    }

    public String getRaw(String key) {
        String msg = messages.getString("messages." + key);
        // A missing key returns the key itself, so a gap shows up in chat as the key text.
        return msg == null ? key : normalizeNewlines(msg);
    }

    public String formatMessage(String key, Object... args) {
        String msg = getRaw(key);
        for (int i = 0; i < args.length; i++) {
            // Placeholders are replaced in order, so an argument that contains {1} is itself
            // substituted by the next argument.
            msg = msg.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return TextUtils.colorize(prefix + msg);
    }

    public String getPrefix() {
        return TextUtils.colorize(prefix);
    }

    public void sendTo(CommandSender player, String key, Object... args) {
        if (player == null) {
            return;
        }
        String msg = formatMessage(key, args);
        if (msg == null || msg.isEmpty()) {
            return;
        }
        // The -1 limit keeps trailing empty parts, so text ending in a newline sends a blank last
        // line. Only the first line carries the prefix.
        for (String line : msg.split("\n", -1)) {
            player.sendMessage(line);
        }
    }

    public String getNoArenaMessage(CommandSender viewer) {
        // Senders with the dratenex.admin permission get the no-arena text, and all others get
        // no-arena-player.
        if (viewer != null && viewer.hasPermission("dratenex.admin")) {
            return formatMessage("no-arena");
        }
        return formatMessage("no-arena-player");
    }

    public String getMessageOrDefault(String key, String def, Object... args) {
        String msg = messages.getString("messages." + key);
        // Unlike formatMessageOrDefault, no prefix is added here. The fallback text is colorized
        // but not newline-normalized.
        msg = msg == null ? def : normalizeNewlines(msg);
        for (int i = 0; i < args.length; i++) {
            msg = msg.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return TextUtils.colorize(msg);
    }

    public String formatMessageOrDefault(String key, String def, Object... args) {
        String msg = messages.getString("messages." + key);
        if (msg == null) {
            msg = def;
        } else {
            msg = normalizeNewlines(msg);
        }
        for (int i = 0; i < args.length; i++) {
            msg = msg.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return TextUtils.colorize(prefix + msg);
    }
}
