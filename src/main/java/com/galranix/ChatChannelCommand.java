/*
 * Redirects every player chat message through a per-player channel choice. onChat cancels the
 * asynchronous chat event and schedules delivery on the main thread. There, the stored choice
 * decides between party chat and the default routing. Default routing sends to the sender's own
 * team during a started game, and otherwise to every online player not in a started game. The
 * /chat command stores or clears that choice, or sends a single message on a named channel without
 * changing it. Tab completion offers each channel's first alias.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * /chat — 每个玩家自己选聊天频道，对着说话就走对应频道, 不选 = 走默认。
 *
 * 两档：
 *   - PARTY：只发给自己组队的人。前提：在组队里。
 *   - ALL（默认）：大厅里=所有大厅玩家; 对局中=同队 — 普通说话就走这个。
 */
public class ChatChannelCommand implements CommandExecutor, TabCompleter, Listener {

    /** 聊天频道。 */
    public enum ChatChannel {
        /** 默认：大厅对大厅、对局对本队。普通说话就走这个。 */
        ALL("all", new String[]{"all", "default", "auto", "全服", "全体", "默认", "自动", "全屏"}),
        /** 组队频道：只有同一个组队的人能看到。不在组队里用不了。 */
        PARTY("party", new String[]{"party", "p", "组队"});

        /**
         * label is the name shown in messages; keys are the accepted aliases, and keys[0] is the
         * only one tab completion suggests.
         */
        private final String label;
        private final String[] keys;

        ChatChannel(String label, String[] keys) {
            this.label = label;
            this.keys = keys;
        }

        public String getLabel() {
            return label;
        }

        /** 把玩家输入的别名（中文/英文都行）翻成频道。 */
        public static ChatChannel fromInput(String raw) {
            if (raw == null) {
                return null;
            }
            // Input is trimmed and lowercased before an exact alias match, so " P " becomes "p"
            // and maps to PARTY; an unmatched or null input yields null, which callers treat as an
            // unknown channel.
            String lower = raw.trim().toLowerCase();
            // Alias sets of the two channels do not overlap, so the declaration order of values()
            // never changes the result.
            for (ChatChannel c : values()) {
                for (String key : c.keys) {
                    if (key.equals(lower)) {
                        return c;
                    }
                }
            }
            return null;
        }
    }

    private final BedWarsBO6 plugin;
    /** 玩家选定的频道；没选的走默认。 */
    private final Map<UUID, ChatChannel> channelByPlayer = new HashMap<>();

    public ChatChannelCommand(BedWarsBO6 plugin) {
        this.plugin = plugin;
        // Without a "chat" entry in plugin.yml the command is left unwired and only a warning is
        // logged.
        PluginCommand command = plugin.getCommand("chat");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        } else {
            plugin.getLogger().warning("plugin.yml 中缺少指令: chat");
        }
    }

    /** 是否对局已开打（不在等人/倒计时里）。 */
    private boolean isGameStarted(GameRoom game) {
        // A null game (player not in any room) counts as not started, as do the WAITING and
        // COUNTDOWN states; every other state counts as started.
        return game != null
                && game.getState() != GameState.WAITING
                && game.getState() != GameState.COUNTDOWN;
    }

    /** 这个人是不是在组队里（组队功能开着才算数）。 */
    private boolean isInParty(Player player) {
        // Both conditions are required, so with the party feature disabled the PARTY channel is
        // refused even for players who still have party data.
        return plugin.getPartyManager().isPartyEnabled()
                && plugin.getPartyManager().hasParty(player.getUniqueId());
    }

    /** 拦下聊天，按自选频道（没选走默认）改发。默认频道对局中发本队、大厅发大厅，组队频道只给组队的人。 */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(final AsyncPlayerChatEvent event) {
        // Cancelled unconditionally so the normal chat broadcast never runs; ignoreCancelled
        // leaves alone messages that other listeners already cancelled.
        event.setCancelled(true);
        final Player player = event.getPlayer();
        final String message = event.getMessage();
        // Blank messages are swallowed without reaching anyone.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        // 回主线程再找队友/发消息
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                // The player may have quit between the async event and this tick.
                if (!player.isOnline()) {
                    return;
                }
                // The channel is read at delivery time, so a /chat switch made just before this
                // tick already applies.
                ChatChannel channel = channelByPlayer.get(player.getUniqueId());
                if (channel == null) {
                    routeMessage(player, message); // 没选 = 走默认频道
                } else {
                    // fallbackIfNoParty is true here, so a player who left their party still gets
                    // the message delivered by default routing.
                    sendChannelMessage(player, channel, message, true);
                }
            }
        });
    }

    /** 玩家当前选的频道（没选返回 null = 默认）。 */
    public ChatChannel getChannel(UUID uuid) {
        return channelByPlayer.get(uuid);
    }

    /** 给玩家看当前频道的人话描述。 */
    private String describeChannel(Player player) {
        if (getChannel(player.getUniqueId()) == ChatChannel.PARTY) {
            return "party（只有组队的人能看见）";
        }
        return "all（对局中=队友，大厅=大厅）";
    }

    /**
     * 往 channel 发一条。需要组队频道却不在队 → true=退回全体再发；false=只提示不发。
     */
    private boolean sendChannelMessage(Player player, ChatChannel channel, String message, boolean fallbackIfNoParty) {
        // Returns false only when PARTY is requested, the player has no party and fallback is off;
        // neither caller in this class uses the result.
        if (channel == ChatChannel.PARTY) {
            if (isInParty(player)) {
                return plugin.getPartyManager().sendPartyChat(player, message);
            }
            if (fallbackIfNoParty) {
                // Clearing the stored choice means later messages go by default routing without
                // repeating this notice.
                channelByPlayer.remove(player.getUniqueId());
                player.sendMessage(getMessage("chat-channel-no-party",
                        "&c你现在不在组队里，这条按默认发了。&7/party create 或 /party invite <玩家> 组上队。"));
                routeMessage(player, message);
                return true;
            }
            player.sendMessage(getMessage("chat-channel-no-party2",
                    "&c你现在不在组队里，组队聊天用不了。&7/party create 或 /party invite <玩家> 组上队。"));
            return false;
        }
        // ALL 频道 = 默认：对局中=队友，大厅=所有大厅玩家
        routeMessage(player, message);
        return true;
    }

    /** 按默认规则分发：对局中发本队 / 大厅发所有大厅玩家。 */
    private void routeMessage(Player player, String message) {
        // Resolution chain is room, then session only if the game has started, then team by the
        // session's side; a null at any step falls back to the lobby. Example: a player in a
        // COUNTDOWN room gets no session, so the message goes to the lobby.
        GameRoom game = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        PlayerSession session = isGameStarted(game)
                ? game.getPlayerData(player.getUniqueId())
                : null;
        TeamData team = session == null ? null : game.getTeam(session.getSide());
        if (team != null) {
            sendTeamMessage(team, player, message);
            return;
        }
        sendLobbyMessage(player, message);
    }

    /** 只发给自己队的人（队里的队友聊天用这个）。顺手也打到后台，管理员能看。 */
    private void sendTeamMessage(TeamData team, Player player, String message) {
        // 消息前挂等级前缀
        String levelPrefix = plugin.getLevelManager().getLevelPrefix(player.getUniqueId());
        // The display name is the level prefix, then the team's chat color, then the player name.
        String displayName = levelPrefix + team.getTeam().getChatColor() + player.getName();
        String text = plugin.getMessageManager().formatMessage("chat-team", displayName, message);
        // The sender receives a copy only through this member list; offline or unknown members are
        // skipped.
        for (UUID uuid : team.getMembers()) {
            Player teammate = Bukkit.getPlayer(uuid);
            if (teammate != null && teammate.isOnline()) {
                teammate.sendMessage(text);
            }
        }
        // The console gets a copy with color codes stripped.
        Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(text));
    }

    /** 全体大厅。对局中的玩家不收。聊天事件已取消，所以自己也要单独发一份。 */
    private void sendLobbyMessage(Player player, String message) {
        String text = plugin.getMessageManager().formatMessage("chat-lobby",
                plugin.getLevelManager().formatPlayerName(player), message);
        // 给自己也发一份
        player.sendMessage(text);
        // 给其他大厅玩家（对局中的不收）
        for (Player other : Bukkit.getOnlinePlayers()) {
            // The sender already got a copy above, so they are skipped here to avoid a duplicate.
            if (other.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            // Anyone in any started game is excluded, but players in waiting or countdown rooms
            // still receive lobby chat.
            if (isGameStarted(plugin.getGameManager().getPlayerRoom(other.getUniqueId()))) {
                continue;
            }
            other.sendMessage(text);
        }
        Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(text));
    }

    /** 指令：无参数看说明 / 单参数切频道 / 频道+消息直接发一条。 */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        Player player = (Player) sender;

        // /chat 不带参数 — 看说明
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // The first argument must name a channel, even when a message follows.
        ChatChannel target = ChatChannel.fromInput(args[0]);
        if (target == null) {
            player.sendMessage(getMessage("chat-channel-unknown",
                    "&c没有这个频道：&f{0}&c。可用：&fall&c 默认（对局=队友 / 大厅=大厅）· &fparty&c 组队",
                    args[0]));
            return true;
        }
        // The party check comes before both the one-off send and the channel switch, so this path
        // never falls back to default routing the way typed chat does.
        if (target == ChatChannel.PARTY && !isInParty(player)) {
            player.sendMessage(getMessage("chat-channel-no-party2",
                    "&c你现在不在组队里，组队聊天用不了。&7/party create 或 /party invite <玩家> 组上队。"));
            return true;
        }

        // /chat <频道> <消息> — 不改频道直接发一条
        if (args.length >= 2) {
            // Arguments after the channel are joined with single spaces. Example: "/chat p hi
            // there" sends "hi there" to the party and leaves the stored channel unchanged.
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < args.length; i++) {
                if (i > 1) sb.append(' ');
                sb.append(args[i]);
            }
            sendChannelMessage(player, target, sb.toString(), false);
            return true;
        }

        // /chat <频道> — 设为自己的聊天频道
        if (target == ChatChannel.ALL) {
            // ALL is stored as the absence of an entry.
            channelByPlayer.remove(player.getUniqueId()); // 回到默认
            player.sendMessage(getMessage("chat-channel-set-all",
                    "&a组队聊天已关掉，回到默认：&f对局中=队友说话&a，&f大厅=大厅说话&a。"));
        } else {
            channelByPlayer.put(player.getUniqueId(), target);
            player.sendMessage(getMessage("chat-channel-set",
                    "&a聊天频道已切到 &f{0}&a。&7直接打字就走这个频道，&f/chat &7不带参数看全部。", target.getLabel()));
        }
        return true;
    }

    /** /chat 说明。 */
    private void sendHelp(Player player) {
        player.sendMessage(getMessage("chat-help-header",
                "&8&m--------&r &6聊天频道 &8&m--------"));
        player.sendMessage(getMessage("chat-help-all",
                "&e/chat all &7- 默认：对局中发只有队友看到，大厅里发只有大厅的人看到"));
        player.sendMessage(getMessage("chat-help-party",
                "&e/chat party &7- 组队：只有自己组队的人能看到（不在组队里用不了）"));
        player.sendMessage(getMessage("chat-help-send",
                "&7也可以 &e/chat <频道> <消息> &7直接发一条，不改默认频道。"));
        player.sendMessage(getMessage("chat-help-current",
                "&7当前频道：&f{0}", describeChannel(player)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed; other positions get an empty list, so nothing is
        // suggested there.
        if (args.length != 1) {
            return new ArrayList<>();
        }
        // Matching is against each channel's first alias only. Example: "pa" suggests "party", an
        // empty prefix suggests both "all" and "party", and the Chinese aliases are never offered.
        String prefix = args[0] == null ? "" : args[0].toLowerCase();
        List<String> out = new ArrayList<>();
        for (ChatChannel c : ChatChannel.values()) {
            String first = c.keys[0];
            if (first.startsWith(prefix)) {
                out.add(first);
            }
        }
        return out;
    }

    /**
     * Passes a message key, a built-in default text and placeholder arguments filling {0} to the
     * message manager's formatMessageOrDefault.
     */
    private String getMessage(String key, String def, Object... args) {
        return plugin.getMessageManager().formatMessageOrDefault(key, def, args);
    }
}
