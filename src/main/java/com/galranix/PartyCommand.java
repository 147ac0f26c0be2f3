/*
 * Handles the party command for players. It rejects consoles and stops when the party feature is
 * off, shows help for no argument, "help" or "?", then maps each subcommand and its aliases onto a
 * party-manager or game-manager call. A first word that matches nothing is sent as party chat.
 * Helpers resolve online targets by name and fetch text from the message manager with built-in
 * defaults. Tab completion offers subcommands first, then mode keys for join or player and member
 * names for targeted subcommands.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /party —— 组队（队长带队进同一场）。
 */
public class PartyCommand implements CommandExecutor, TabCompleter {

    /**
     * Only these names are offered by tab completion; aliases such as add, yes, quit or tp still
     * work when typed but are never suggested.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "create", "invite", "accept", "deny", "join", "warp", "list", "kick", "transfer",
            "mute", "unmute", "chat", "leave", "disband", "help");
    private final BedWarsBO6 plugin;

    public PartyCommand(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        Player player = (Player) sender;
        if (!plugin.getPartyManager().isPartyEnabled()) {
            player.sendMessage(message("party-disabled", "&c本服没有开启内置组队。（管理员可在 config.yml 的 party.enabled 打开）"));
            return true;
        }

        // Help is matched case-insensitively here before the subcommand is lowercased below.
        if (args.length == 0 || "help".equalsIgnoreCase(args[0]) || "?".equals(args[0])) {
            showHelp(player);
            return true;
        }

        // Lowercased so every alias comparison below is case-insensitive, e.g. "/p INVITE" behaves
        // like "/p invite".
        String sub = args[0].toLowerCase();
        if ("create".equals(sub)) {
            plugin.getPartyManager().createParty(player);
        } else if ("invite".equals(sub) || "add".equals(sub) || "pull".equals(sub)) {
            invite(player, args);
        } else if ("accept".equals(sub) || "yes".equals(sub)) {
            plugin.getPartyManager().acceptInvite(player);
        } else if ("deny".equals(sub) || "decline".equals(sub) || "refuse".equals(sub)) {
            plugin.getPartyManager().denyInvite(player);
        } else if ("leave".equals(sub) || "quit".equals(sub)) {
            plugin.getPartyManager().leaveParty(player);
        } else if ("disband".equals(sub) || "delete".equals(sub)) {
            plugin.getPartyManager().disbandParty(player);
        } else if ("kick".equals(sub)) {
            kick(player, args);
        } else if ("transfer".equals(sub) || "promote".equals(sub) || "leader".equals(sub)) {
            transfer(player, args);
        } else if ("mute".equals(sub) || "unmute".equals(sub)) {
            // Both words share one handler; the flag is true only for unmute.
            mute(player, args, "unmute".equals(sub));
        } else if ("chat".equals(sub) || "say".equals(sub) || "msg".equals(sub) || "c".equals(sub)) {
            // Starting at index 1 drops the subcommand word itself from the message.
            chat(player, args, 1);
        } else if ("list".equals(sub) || "info".equals(sub)) {
            info(player);
        } else if ("join".equals(sub) || "play".equals(sub) || "start".equals(sub)) {
            join(player, args);
        } else if ("warp".equals(sub) || "tp".equals(sub) || "summon".equals(sub)) {
            plugin.getPartyManager().warpParty(player);
        } else {
            // 快捷聊天：/p <消息> 等同组队频道
            chat(player, args, 0);
        }
        return true;
    }

    private void invite(Player player, String[] args) {
        // A missing name and a name with no online match both end in the same usage message.
        Player target = args.length >= 2 ? findPlayer(args[1]) : null;
        if (target == null) {
            player.sendMessage(message("party-usage-invite", "&c用法：/p invite <在线玩家>"));
            return;
        }
        plugin.getPartyManager().invitePlayer(player, target);
    }

    private void kick(Player player, String[] args) {
        Player target = args.length >= 2 ? findPlayer(args[1]) : null;
        if (target == null) {
            player.sendMessage(message("party-usage-kick", "&c用法：/p kick <队员>"));
            return;
        }
        plugin.getPartyManager().kickMember(player, target);
    }

    private void transfer(Player player, String[] args) {
        Player target = args.length >= 2 ? findPlayer(args[1]) : null;
        if (target == null) {
            player.sendMessage(message("party-usage-transfer", "&c用法：/p transfer <队员>"));
            return;
        }
        plugin.getPartyManager().transferLeadership(player, target);
    }

    private void mute(Player player, String[] args, boolean unmute) {
        // With a name, only that member is muted or unmuted; without one, the whole party channel
        // is toggled.
        if (args.length >= 2) {
            Player target = findPlayer(args[1]);
            // An unknown or offline name stops here instead of falling back to a party-wide mute.
            if (target == null) {
                player.sendMessage(message("party-usage-mute", "&c用法：/p mute [在线队员]"));
                return;
            }
            plugin.getPartyManager().setMemberMute(player, target, unmute);
        } else {
            plugin.getPartyManager().setPartyMute(player, unmute);
        }
    }

    /**
     * Joins the arguments from start onward with single spaces, e.g. "/p hi all" with start 0
     * sends "hi all"; "/p chat" alone passes an empty string on.
     */
    private void chat(Player player, String[] args, int start) {
        StringBuilder b = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (b.length() > 0) b.append(' ');
            b.append(args[i]);
        }
        plugin.getPartyManager().sendPartyChat(player, b.toString());
    }

    private void join(Player player, String[] args) {
        ArenaMode requestedMode = null;
        if (args.length >= 2) {
            // An unrecognised key rejects the whole command instead of falling back to automatic
            // mode choice.
            requestedMode = ArenaMode.fromKey(args[1]);
            if (requestedMode == null) {
                player.sendMessage(message("party-mode-invalid", "&c档位只有 &f1v1 &7/ &f2v2 &7/ &f3v3&c。"));
                return;
            }
        }
        // 不写档位时传 null，由游戏管理器按人数自动选
        plugin.getGameManager().joinParty(player, requestedMode);
    }

    private void info(Player player) {
        // Lists members with role, online state, mute tag and offline countdown, then the mode the
        // current online count would play.
        Party party = plugin.getPartyManager().getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(message("party-not-in", "&c你没在任何队伍里。&7/party create 开一队，或让队长 /party invite 你。"));
            return;
        }
        player.sendMessage(message("party-info-header", "&8&m------&r &6我的组队 &8» &f{0} 人 &8&m------", party.memberCount()));
        for (UUID uuid : party.getMembers()) {
            Player member = Bukkit.getPlayer(uuid);
            boolean online = member != null && member.isOnline();
            // Offline members have no Player object, so the stored nickname is shown instead.
            String name = online ? member.getName() : party.getNickname(uuid);
            String role = party.isLeader(uuid) ? "&6[队长] " : "&7";
            String state = online ? "&a在线" : "&c离线";
            // The leader is never shown as muted. Others are muted when the whole party chat is muted
            // or they are individually muted.
            String muted = (!party.isLeader(uuid) && (party.isChatMuted() || party.isMuted(uuid))) ? " &8[静音]" : "";
            long secondsLeft = plugin.getPartyManager().getOfflineSecondsLeft(uuid);
            // Seconds are rounded up to whole minutes: 61 seconds gives (61 + 59) / 60 = 2, and 60
            // gives 1. Zero or less shows no countdown.
            String drop = secondsLeft > 0
                    ? message("party-info-offline-countdown", " &8(&e{0} 分钟后自动退队&8)", (secondsLeft + 59L) / 60L)
                    : "";
            player.sendMessage(message("party-info-member", " &7· {0}{1} &8- {2}{3}{4}", role, name, state, muted, drop));
        }
        if (party.isChatMuted()) {
            player.sendMessage(message("party-info-muted-all", "&c队伍频道：全队静音（只有队长能发言）。"));
        }
        // Mode is chosen from online members only, so offline members do not count toward filling
        // a mode.
        int online     = plugin.getPartyManager().getOnlineMembers(party).size();
        // A null mode means the online count fits no supported size, which triggers the size hint
        // below.
        ArenaMode mode = plugin.getPartyManager().modeForSize(online);
        player.sendMessage(message("party-info-mode", "&7在线 {0} 人 → &f{1}", online,
                mode == null ? "凑不齐（2人→1v1包场/2v2 · 3人→3v3 · 4人→2v2包场 · 6人→3v3包场）" : "整队打 " + mode.getKey()));
        player.sendMessage(message("party-info-tip", "&7同一支组队开局一定在同一边；满编包场时自己人两边对打。"));
    }

    private void showHelp(Player player) {
        player.sendMessage(message("party-help-header", "&8&m--------&r &6组队指令 &7(/p) &8&m--------"));
        player.sendMessage(message("party-help-create", "&e/p create &7- 创建组队（你当队长，人数无视上限）"));
        player.sendMessage(message("party-help-invite", "&e/p invite <玩家> &7- 邀请玩家（对方需 /p accept 才进）"));
        player.sendMessage(message("party-help-accept", "&e/p accept &7- 同意最近一条组队邀请（60 秒内有效）"));
        player.sendMessage(message("party-help-deny", "&e/p deny &7- 拒绝最近一条组队邀请"));
        player.sendMessage(message("party-help-join", "&e/p join [1v1|2v2|3v3] &7- 带队进同一场（不写档位按人数自动选）"));
        player.sendMessage(message("party-help-warp", "&e/p warp &7- 把全队在线成员传送到你身边；若你已在某个房间里，队员会一并入局（队长）"));
        player.sendMessage(message("party-help-list", "&e/p list &7- 看队员 / 组队状态"));
        player.sendMessage(message("party-help-kick", "&e/p kick <玩家> &7- 踢人（队长）"));
        player.sendMessage(message("party-help-transfer", "&e/p transfer <玩家> &7- 转移队长（队长）"));
        player.sendMessage(message("party-help-mute", "&e/p mute [玩家] &7- 静音全队 / 某个队员（队长）"));
        player.sendMessage(message("party-help-chat", "&e/p chat <消息> &7- 组队频道说话（也可 /p <消息> · /chat party）"));
        player.sendMessage(message("party-help-leave", "&e/p leave &7- 退队 &8| &e/p disband &7- 解散（队长）"));
    }

    /**
     * Tries the exact name first, then the looser name lookup; the result is returned only if that
     * player is online, otherwise null.
     */
    private Player findPlayer(String name) {
        if (name == null) return null;
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) p = Bukkit.getPlayer(name);
        return (p != null && p.isOnline()) ? p : null;
    }

    /**
     * Looks up text by key and falls back to the given default; extra arguments fill the {0}, {1}
     * placeholders.
     */
    private String message(String key, String def, Object... args) {
        return plugin.getMessageManager().getMessageOrDefault(key, def, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();
        // First word: prefix-match against the subcommand list, case-insensitively.
        if (args.length == 1) {
            String p = args[0].toLowerCase();
            for (String s : SUBCOMMANDS) if (s.startsWith(p)) out.add(s);
            return out;
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            String partial = args[1].toLowerCase();
            // Join and its aliases complete to the three mode keys accepted by ArenaMode.fromKey
            // above.
            if ("join".equals(sub) || "play".equals(sub) || "start".equals(sub)) {
                for (String key : new String[]{"1v1", "2v2", "3v3"}) {
                    if (key.startsWith(partial)) out.add(key);
                }
                return out;
            }
            List<String> pool = new ArrayList<>();
            if ("invite".equals(sub) || "add".equals(sub) || "pull".equals(sub)) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Invite offers every online player except the sender; a console sender sees
                    // everyone.
                    if (!(sender instanceof Player) || !p.getUniqueId().equals(((Player) sender).getUniqueId())) {
                        pool.add(p.getName());
                    }
                }
            } else if (("kick".equals(sub) || "transfer".equals(sub) || "promote".equals(sub) || "leader".equals(sub)
                    || "mute".equals(sub) || "unmute".equals(sub)) && plugin.getPartyManager().isPartyEnabled() && sender instanceof Player) {
                // Member names come from stored nicknames, so offline members are offered too; the
                // sender's own entry is skipped.
                Party party = plugin.getPartyManager().getParty(((Player) sender).getUniqueId());
                if (party != null) {
                    for (UUID u : party.getMembers()) {
                        if (sender instanceof Player && u.equals(((Player) sender).getUniqueId())) continue;
                        pool.add(party.getNickname(u));
                    }
                }
            }
            // Shared prefix filter for whichever pool was built; subcommands with no pool get an
            // empty list.
            for (String s : pool) if (s.toLowerCase().startsWith(partial)) out.add(s);
            return out;
        }
        // Three or more arguments get no suggestions.
        return out;
    }
}
