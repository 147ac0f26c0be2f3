/*
 * Keeps player parties for the game plugin in memory, persists them to a YAML cache, and drives
 * every party action: create, invite, accept or deny, leave, kick, disband, leader transfer, mute,
 * party chat and warping members to the leader. A single index from each member UUID to its shared
 * Party object is the only registry of parties, so every change ends by re-indexing or un-indexing
 * members and then calling saveParties, which rebuilds the whole file from that index. Pending
 * invites are kept per target and expire lazily after a fixed timeout. Offline members are timed
 * from quit, checked by a repeating scheduler task, and removed once the configured limit passes,
 * with the leader handed on first.
 */
package com.galranix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class PartyManager {
    /**
     * Invite lifetime of 60 seconds, matching the "60 秒" shown to players; checked when an invite
     * is looked up and in purgeExpiredInvites.
     */
    private static final long INVITE_TIMEOUT_MS = 60000L;
    private final BedWarsBO6 plugin;
    /**
     * Every member of a party has its own entry here, and all of them point to the same Party
     * instance; getAllParties, saveParties and checkOfflineTimeouts all walk this map, so a party
     * with no indexed member is gone.
     */
    private final Map<UUID, Party> playerParties = new HashMap<>();
    /**
     * Keyed by the invited player, so each target holds at most one pending invite and a newer
     * invite replaces an older one.
     */
    private final Map<UUID, Invite> invites = new HashMap<>(); // target → invite
    /**
     * Counter appended to new party ids so two parties created in the same millisecond still get
     * different names.
     */
    private int partySeq = 1;
    // 离线计时：成员uuid → 离线起始时间戳。
    private final Map<UUID, Long> offlineSince = new HashMap<>();
    // 因离线剔除的成员uuid → 剔除时间戳（用于重连时提示一次）。
    private final Map<UUID, Long> offlineKicked = new HashMap<>();
    /**
     * Handle of the repeating offline scan; kept so startCleanupTask can cancel a previous run
     * before scheduling a new one.
     */
    private BukkitTask cleanupTask;

    /**
     * One pending invite: who sent it, the id (name) of the party it was sent for, and when it was
     * created.
     */
    private static final class Invite {
        final UUID inviter;
        final String partyId;
        final long sentAt;

        Invite(UUID inviter, String partyId) {
            this.inviter = inviter;
            this.partyId = partyId;
            // The send time is stamped here, so an invite's age is measured from the moment it is
            // constructed in invitePlayer.
            this.sentAt = System.currentTimeMillis();
        }
    }

    public PartyManager(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    public boolean isPartyEnabled() {
        return plugin.getConfigManager().isPartyEnabled();
    }

    public Party getParty(UUID uuid) {
        // A null UUID returns null instead of reaching the map.
        return uuid == null ? null : playerParties.get(uuid);
    }

    public boolean hasParty(UUID uuid) {
        return uuid != null && playerParties.containsKey(uuid);
    }

    public List<Player> getOnlineMembers(Party party) {
        List<Player> online = new ArrayList<>();
        if (party == null) {
            return online;
        }
        // Besides collecting online members, this loop refreshes each online member's stored
        // nickname, which is how names in the saved file stay current.
        for (UUID uuid : party.getMembers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                party.setNickname(uuid, player.getName());
                online.add(player);
            }
        }
        return online;
    }

    public void broadcast(Party party, String message) {
        if (party == null || message == null) {
            return;
        }
        for (Player player : getOnlineMembers(party)) {
            player.sendMessage(message);
        }
    }

    /**
     * Splits a player list into lists that should stay together: members of the same party share
     * one list, and each player without a party gets a list of one. For example, with A and C in
     * party p1 and B alone, the result is [[A, C], [B]].
     */
    public List<List<UUID>> groupByParty(Collection<UUID> players) {
        List<List<UUID>> grouped = new ArrayList<>();
        if (players == null) {
            return grouped;
        }
        Map<String, List<UUID>> byParty = new HashMap<>();
        List<List<UUID>> solos = new ArrayList<>();
        for (UUID uuid : players) {
            Party party = getParty(uuid);
            if (party == null) {
                List<UUID> solo = new ArrayList<>();
                solo.add(uuid);
                solos.add(solo);
            } else {
                // Groups are keyed by party name, which is also the party id written to the cache
                // file.
                List<UUID> group = byParty.get(party.getName());
                if (group == null) {
                    group = new ArrayList<>();
                    byParty.put(party.getName(), group);
                }
                group.add(uuid);
            }
        }
        // Party groups come first and solo players after them; the order among the party groups
        // follows HashMap iteration and is not fixed.
        grouped.addAll(byParty.values());
        grouped.addAll(solos);
        return grouped;
    }

    // 队伍人数对应的对局模式：2、4人对应2v2，3、6人对应3v3。
    public ArenaMode modeForSize(int size) {
        // Sizes 1, 5 and anything above 6 return null, so callers must treat null as "no matching
        // mode".
        if (size == 2) {
            return ArenaMode.TWO_V_TWO;
        }
        if (size == 3) {
            return ArenaMode.THREE_V_THREE;
        }
        if (size == 4) {
            return ArenaMode.TWO_V_TWO;
        }
        if (size == 6) {
            return ArenaMode.THREE_V_THREE;
        }
        return null;
    }

    // 组队人数能被一场对局容纳：不超过单队人数，或刚好两队人数。
    public boolean fitsMode(int memberCount, ArenaMode mode) {
        if (mode == null || memberCount <= 0) {
            return false;
        }
        // For a team size of 2, counts 1 and 2 fit on one side and 4 fills both sides, while 3 is
        // rejected because it is neither at most one team nor exactly two.
        int teamSize = mode.getTeamSize();
        return memberCount <= teamSize || memberCount == teamSize * 2;
    }

    public Party createParty(Player leader) {
        return createPartyInternal(leader, true);
    }

    /**
     * The greet flag lets invitePlayer create a party silently when the leader has none yet. If
     * the player already belongs to a party, that party is returned unchanged after a notice, so
     * callers cannot tell the two cases apart from the return value.
     */
    private Party createPartyInternal(Player leader, boolean greet) {
        if (leader == null) {
            return null;
        }
        Party existing = getParty(leader.getUniqueId());
        if (existing != null) {
            leader.sendMessage(translate("party-already-in", "&e你已经在队伍里了 &7(/p list 看队员)。"));
            return existing;
        }
        Party party = new Party(nextPartyId(), leader.getUniqueId());
        party.setNickname(leader.getUniqueId(), leader.getName());
        // The party must be indexed before saveParties, because the file is built only from
        // indexed parties.
        indexParty(party);
        saveParties();
        if (greet) {
            leader.sendMessage(translate("party-created",
                    "&a队伍建好了，你是队长。&7/party invite <玩家> 拉人 · /party join [1v1|2v2|3v3] 带队进对局。"));
        }
        return party;
    }

    public boolean invitePlayer(Player leader, Player target) {
        if (leader == null || target == null) {
            return false;
        }
        if (leader.getUniqueId().equals(target.getUniqueId())) {
            leader.sendMessage(translate("party-invite-self", "&c不能邀请自己。"));
            return false;
        }
        Party party = getParty(leader.getUniqueId());
        if (party == null) {
            // Inviting without a party creates one on the spot, without the creation greeting, and
            // makes the inviter its leader.
            party = createPartyInternal(leader, false);
            if (party == null) {
                return false;
            }
        }
        if (!party.isLeader(leader.getUniqueId())) {
            leader.sendMessage(translate("party-leader-only", "&c只有队长能拉人。"));
            return false;
        }
        // Membership in the leader's own party is checked before membership elsewhere, so the two
        // cases give different messages.
        if (party.hasMember(target.getUniqueId())) {
            leader.sendMessage(translate("party-target-already", "&e{0} 已经在队里了。", target.getName()));
            return false;
        }
        if (getParty(target.getUniqueId()) != null) {
            leader.sendMessage(translate("party-target-in-party", "&c{0} 已经在别的队伍里了，先让他 /party leave。",
                    target.getName()));
            return false;
        }
        // Expired invites are purged first so an old, timed-out invite from this leader cannot
        // block a fresh one below.
        purgeExpiredInvites();
        Invite existing = invites.get(target.getUniqueId());
        // Resending to the same target while the earlier invite is still live is refused instead
        // of resetting its timer.
        if (existing != null && existing.inviter.equals(leader.getUniqueId())
                && System.currentTimeMillis() - existing.sentAt < INVITE_TIMEOUT_MS) {
            leader.sendMessage(translate("party-invite-already",
                    "&e已向 &f{0} &e发过邀请，等对方回复中（60 秒内有效）。", target.getName()));
            return false;
        }
        // An invite from a different leader is overwritten by the put below; that leader is told
        // only if they are online and the old invite had not yet timed out.
        if (existing != null) {
            Player oldLeader = Bukkit.getPlayer(existing.inviter);
            if (oldLeader != null && oldLeader.isOnline()
                    && System.currentTimeMillis() - existing.sentAt < INVITE_TIMEOUT_MS) {
                oldLeader.sendMessage(translate("party-invite-replaced",
                        "&7你之前发给 {0} 的邀请已被新邀请顶掉，自动过期。", target.getName()));
            }
        }
        invites.put(target.getUniqueId(), new Invite(leader.getUniqueId(), party.getName()));
        leader.sendMessage(translate("party-invited",
                "&a已向 &f{0} &a发出组队邀请，等对方 &f/p accept &a确认（60 秒内有效）。", target.getName()));
        // The target's notice goes through the message manager by key alone, unlike the other
        // messages here, which pass an inline fallback text.
        plugin.getMessageManager().sendTo(target, "party-invited-target", leader.getName());
        return true;
    }

    public boolean acceptInvite(Player player) {
        if (player == null) {
            return false;
        }
        purgeExpiredInvites();
        // The invite is removed before any check, so a failed accept still uses up the invite and
        // the player needs a new one.
        Invite invite = invites.remove(player.getUniqueId());
        if (invite == null) {
            player.sendMessage(translate("party-no-pending", "&c没有待处理的组队邀请。"));
            return false;
        }
        if (hasParty(player.getUniqueId())) {
            player.sendMessage(translate("party-target-in-party", "&c你已经在别的队伍里了，先 /p leave。"));
            return false;
        }
        Player leader = Bukkit.getPlayer(invite.inviter);
        if (leader == null || !leader.isOnline()) {
            player.sendMessage(translate("party-invite-leader-offline", "&c邀请你的人已离线，无法加入。"));
            return false;
        }
        Party party = getParty(leader.getUniqueId());
        // The leader's current party must still carry the id recorded in the invite; if the leader
        // has since left and made another party, the old invite no longer applies.
        if (party == null || !party.getName().equals(invite.partyId)) {
            player.sendMessage(translate("party-invite-party-gone", "&c邀请你的队伍已解散。"));
            return false;
        }
        // An invite stays valid only while its sender still leads that party; after a leader
        // transfer it is rejected here.
        if (!party.isLeader(leader.getUniqueId())) {
            player.sendMessage(translate("party-invite-leader-changed", "&c{0} 已不是队长，邀请失效。", leader.getName()));
            return false;
        }
        if (party.hasMember(player.getUniqueId())) {
            player.sendMessage(translate("party-target-already", "&e你已经在该队伍里了。"));
            return true;
        }
        // Both nicknames are refreshed so the saved file lists current names for the newcomer and
        // the leader.
        party.addMember(player.getUniqueId());
        party.setNickname(player.getUniqueId(), player.getName());
        party.setNickname(leader.getUniqueId(), leader.getName());
        // Re-indexing every member adds the entry for the new member; existing entries are simply
        // overwritten with the same party.
        indexParty(party);
        saveParties();
        player.sendMessage(translate("party-accept-ok",
                "&a你加入了 &f{0} &a的组队。&7/p list 看队员 · /p leave 退队。", leader.getName()));
        leader.sendMessage(translate("party-accept-leader", "&a{0} &a接受了你的邀请，加入了组队。", player.getName()));
        // The broadcast reaches all online members, so the new player and the leader also get it
        // on top of their personal messages.
        broadcast(party, translate("party-joined-broadcast", "&e{0} 加入了组队", player.getName()));
        return true;
    }

    public boolean denyInvite(Player player) {
        if (player == null) {
            return false;
        }
        purgeExpiredInvites();
        // Denying also removes the invite, so the same leader may invite this player again right
        // away.
        Invite invite = invites.remove(player.getUniqueId());
        if (invite == null) {
            player.sendMessage(translate("party-no-pending", "&c没有待处理的组队邀请。"));
            return false;
        }
        player.sendMessage(translate("party-deny-self", "&7你已拒绝 {0} 的组队邀请。",
                Bukkit.getPlayer(invite.inviter) != null ? Bukkit.getPlayer(invite.inviter).getName() : invite.inviter.toString().substring(0, 8)));
        Player leader = Bukkit.getPlayer(invite.inviter);
        if (leader != null && leader.isOnline()) {
            leader.sendMessage(translate("party-deny-leader", "&e{0} &e拒绝了你的组队邀请。", player.getName()));
        }
        return true;
    }

    // 惰性清理过期邀请（目标不接/不拒也会自然失效）。
    private void purgeExpiredInvites() {
        if (invites.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Invite>> it = invites.entrySet().iterator();
        while (it.hasNext()) {
            // Only invites older than the timeout are removed. At exactly 60000 ms an invite is
            // kept here and also no longer counts as live in invitePlayer's resend check.
            if (now - it.next().getValue().sentAt > INVITE_TIMEOUT_MS) {
                it.remove();
            }
        }
    }

    public void removeInvite(UUID player) {
        if (player == null) {
            return;
        }
        invites.remove(player);
    }

    // 离线踢出过期时间（毫秒）。配置写 0=禁用。
    public long getOfflineTimeoutMillis() {
        long seconds = plugin.getConfigManager().getPartyOfflineKickSeconds();
        // For example, a setting of 300 seconds gives 300000 ms; zero or a negative value turns
        // offline kicking off everywhere this method is consulted.
        return seconds <= 0L ? 0L : seconds * 1000L;
    }

    // 玩家离线后还剩多少秒被踢出；在线/未在记录返回 0。
    public long getOfflineSecondsLeft(UUID player) {
        long timeout = getOfflineTimeoutMillis();
        if (timeout <= 0L || player == null) {
            return 0L;
        }
        // Online players always report 0, even if a stale start time is still recorded for them.
        Player online = Bukkit.getPlayer(player);
        if (online != null && online.isOnline()) {
            return 0L;
        }
        Long start = offlineSince.get(player);
        if (start == null) {
            return 0L;
        }
        long left = timeout - (System.currentTimeMillis() - start);
        // Rounds up to whole seconds: with a 300000 ms timeout and 1500 ms elapsed, 298500 ms are
        // left and (298500 + 999) / 1000 gives 299.
        return left <= 0L ? 0L : (left + 999L) / 1000L;
    }

    // 启动离线清理任务：30 秒扫一次（禁用时不启动）。
    public void startCleanupTask() {
        // Any earlier task is cancelled first, so calling this again after a config reload does
        // not leave two scans running.
        stopCleanupTask();
        if (getOfflineTimeoutMillis() <= 0L) {
            return;
        }
        // The delay and period of 20 * 30 ticks are 30 seconds each at the normal 20 ticks per
        // second. The task runs on the main thread, so it can use the maps and the Bukkit API
        // without extra locking.
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                checkOfflineTimeouts();
            }
        }, 20L * 30L, 20L * 30L);
    }

    public void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    // 玩家重连：清空离线计时，重连提示（若之前被踢出过）。
    public void onPlayerRejoin(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // Clearing the start time here means a quick reconnect fully resets the timer; a later
        // quit starts counting from zero again.
        offlineSince.remove(uuid);
        Long kickedAt = offlineKicked.remove(uuid);
        // The removal notice is shown only if the kick happened within the last 600000 ms (10
        // minutes); older records are dropped without a message.
        if (kickedAt != null && System.currentTimeMillis() - kickedAt < 600000L) {
            player.sendMessage(translate("party-offline-kick-self",
                    "&7你因离线超过 {0} 分钟，已被移出原组队。", formatMinutes(getOfflineTimeoutMillis())));
        }
        Party party = getParty(uuid);
        if (party != null) {
            broadcast(party, translate("party-offline-back", "&a{0} 回来了。", player.getName()));
        }
    }

    // 玩家退出：登记离线起始时间（离线计时从此刻开始），并通知队内。
    public void onPlayerQuit(Player player) {
        if (player == null) {
            return;
        }
        long timeout = getOfflineTimeoutMillis();
        UUID uuid = player.getUniqueId();
        Party party = getParty(uuid);
        if (party == null) {
            // A player without a party has any leftover timer cleared and gets no broadcast.
            offlineSince.remove(uuid);
            return;
        }
        // With kicking disabled no timer is recorded, so a member who quits then is first picked
        // up by checkOfflineTimeouts once kicking is turned on.
        if (timeout <= 0L) {
            return;
        }
        offlineSince.put(uuid, System.currentTimeMillis());
        broadcast(party, translate("party-offline-quit",
                "&7{0} 掉线了，{1} 分钟内未回来将自动退队。", player.getName(), formatMinutes(timeout)));
        // Saving keeps the offline start time across restarts, so loadParties can resume the
        // countdown instead of starting it over.
        saveParties();
    }

    // 扫描所有队伍：离线超过阈值的成员踢出。离线但未被记录的补录起始时间，在线的清除记录。
    public void checkOfflineTimeouts() {
        // The timeout is re-read on every run, so disabling it in config stops kicks even while
        // the task is still scheduled.
        long timeout = getOfflineTimeoutMillis();
        if (timeout <= 0L) {
            return;
        }
        purgeExpiredInvites();
        long now = System.currentTimeMillis();
        boolean dirty = false;
        // 清理很久前的"上次被踢记录"（超过30分钟的不再提示）
        Iterator<Map.Entry<UUID, Long>> ki = offlineKicked.entrySet().iterator();
        while (ki.hasNext()) {
            // Records older than 1800000 ms (30 minutes) are removed; onPlayerRejoin already
            // ignores records older than 10 minutes.
            if (now - ki.next().getValue() > 1800000L) {
                ki.remove();
            }
        }
        String minutesText = formatMinutes(timeout);
        // The party list is built before the loop, so removing index entries for kicked members
        // below does not disturb this iteration.
        for (Party party : getAllParties()) {
            List<UUID> expired = new ArrayList<>();
            for (UUID uuid : new ArrayList<>(party.getMembers())) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    if (offlineSince.remove(uuid) != null) {
                        dirty = true;
                    }
                    continue;
                }
                // 离线：有起始时间判断是否超时，否则记录起始时间
                Long since = offlineSince.get(uuid);
                if (since == null) {
                    // An offline member with no start time (for example after quitting while
                    // kicking was off) starts counting from this scan, so the earliest kick is one
                    // full timeout later.
                    offlineSince.put(uuid, now);
                    dirty = true;
                    continue;
                }
                // A member counts as expired once the elapsed time reaches the timeout; with
                // 300000 ms and a start 300000 ms ago, the member is removed in this scan.
                if (now - since >= timeout) {
                    expired.add(uuid);
                }
            }
            if (expired.isEmpty()) {
                continue;
            }
            // 队长即将被踢：先把队长转给首位未超时的成员
            UUID expiringLeader = expired.contains(party.getLeader()) ? party.getLeader() : null;
            UUID newLeader = null;
            if (expiringLeader != null) {
                // The new leader is the first member in getMembers order who is not expiring; if
                // every member expired, no one is promoted and the party ends up disbanded in the
                // loop below.
                for (UUID member : party.getMembers()) {
                    if (!expired.contains(member)) {
                        newLeader = member;
                        break;
                    }
                }
                if (newLeader != null) {
                    party.setLeader(newLeader);
                }
            }
            for (UUID uuid : expired) {
                // The nickname is read before removal so the broadcast can still name the member.
                String name = party.getNickname(uuid);
                boolean stillExists = party.removeMember(uuid);
                playerParties.remove(uuid);
                offlineSince.remove(uuid);
                // The kick time is recorded so onPlayerRejoin can tell the member why they are no
                // longer in the party.
                offlineKicked.put(uuid, now);
                dirty = true;
                // A false result from removeMember is treated as the party being empty; its
                // remaining index entries are cleared and the loop stops, since there is no one
                // left to notify.
                if (!stillExists) {
                    // 队伍已空（全员离线超时）
                    unindexParty(party);
                    plugin.debug().debug("[Party] 全队离线超时，队伍 " + party.getName() + " 已解散");
                    break;
                }
                // Re-indexing after each removal keeps the remaining members pointed at this
                // party; the removed member's entry was already dropped above.
                indexParty(party);
                broadcast(party, translate("party-offline-kick",
                        "&e{0} 离线超过 {1} 分钟，已自动退队。", name, minutesText));
                if (uuid.equals(expiringLeader)) {
                    broadcast(party, translate("party-offline-leader",
                            "&6队长 {0} 离线超时，队长已转给 &f{1}&6。", name, party.getLeaderName()));
                }
            }
        }
        // The file is rewritten only if a timer was added or cleared or a member was removed, so
        // idle scans do not touch the disk.
        if (dirty) {
            saveParties();
        }
    }

    private String formatMinutes(long millis) {
        if (millis <= 0L) {
            return "0";
        }
        // Milliseconds are rounded to whole seconds first. 120000 gives "2", while 90000 gives 90
        // seconds, which is not a whole minute, so it prints "1.5" using the root locale and
        // always a dot.
        long seconds = Math.round(millis / 1000.0);
        if (seconds % 60L == 0L) {
            return String.valueOf(seconds / 60L);
        }
        return String.format(Locale.ROOT, "%.1f", seconds / 60.0);
    }

    public void leaveParty(Player player) {
        if (player == null) {
            return;
        }
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(translate("party-not-in", "&c你没在任何队伍里。&7/party create 开一队，或让队长 /party invite 你。"));
            return;
        }
        // The name is stored before removal; the leave broadcast below reads it back through
        // getNickname after the member is gone.
        party.setNickname(player.getUniqueId(), player.getName());
        // Leadership is captured before removal, because afterwards the leaver no longer leads and
        // the announcement of the new leader would never be sent.
        boolean leaderLeft = party.isLeader(player.getUniqueId());
        boolean stillExists = party.removeMember(player.getUniqueId());
        playerParties.remove(player.getUniqueId());
        // When the leaver was the last member, the party is dropped from the index and the file
        // and no broadcast is sent.
        if (!stillExists) {
            unindexParty(party);
            saveParties();
            player.sendMessage(translate("party-disbanded", "&7你是最后一个人，队伍已解散。"));
            return;
        }
        indexParty(party);
        saveParties();
        player.sendMessage(translate("party-left", "&7你退出了队伍。"));
        broadcast(party, translate("party-left-broadcast", "&e{0} 退出了队伍", party.getNickname(player.getUniqueId())));
        if (leaderLeft) {
            // getLeaderName is read after removal, so it names whoever Party now holds as leader.
            broadcast(party, translate("party-leader-changed", "&6队长自动转给了 &f{0}&6。", party.getLeaderName()));
        }
    }

    public void disbandParty(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(translate("party-not-in", "&c你没在任何队伍里。"));
            return;
        }
        if (!party.isLeader(player.getUniqueId())) {
            player.sendMessage(translate("party-leader-only", "&c只有队长能解散队伍。"));
            return;
        }
        // The broadcast goes out before the party leaves the index; removeParty only clears index
        // entries, so after it the party no longer appears in getParty, getAllParties or the saved
        // file.
        broadcast(party, translate("party-disbanded-broadcast", "&e队伍已由队长解散。"));
        // Pending invites for this party are cancelled too, otherwise a target could still try to
        // accept them and would only be rejected later.
        removeInvitesFrom(party.getName());
        removeParty(party);
        player.sendMessage(translate("party-disbanded", "&7队伍已解散。"));
    }

    // 队伍被解散时，撤掉它发出的所有未决邀请，并通知邀请人作废。
    private void removeInvitesFrom(String partyId) {
        if (partyId == null || invites.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Invite>> it = invites.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Invite> entry = it.next();
            Invite invite = entry.getValue();
            // Invites are matched by party id, so only invites sent for this party are removed;
            // invites from other parties stay.
            if (!partyId.equals(invite.partyId)) {
                continue;
            }
            Player leader = Bukkit.getPlayer(invite.inviter);
            if (leader != null && leader.isOnline()) {
                leader.sendMessage(translate("party-invite-party-gone-self",
                        "&7你发给 &f{0} &7的组队邀请因队伍解散作废。",
                        entry.getKey().toString().substring(0, 8)));
            }
            it.remove();
        }
    }

    // 队长召唤队员：把队内所有其他在线成员拉到队长身边（teleport），
    // 若队长所在房间可加入，顺手把队员拉进该房间并分到队长那一边。
    public boolean warpParty(Player player) {
        if (player == null) {
            return false;
        }
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(translate("party-not-in", "&c你没在任何队伍里。"));
            return false;
        }
        if (!party.isLeader(player.getUniqueId())) {
            player.sendMessage(translate("party-leader-only", "&c只有队长能这么做。"));
            return false;
        }
        // The leader's location, room and team side are read once, before any member is moved, so
        // every member goes to the same spot and side.
        Location anchor = player.getLocation();
        GameRoom leaderRoom = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        TeamColor leaderSide = null;
        if (leaderRoom != null) {
            PlayerSession pd = leaderRoom.getPlayerData(player.getUniqueId());
            if (pd != null) {
                leaderSide = pd.getSide();
            }
        }

        int warped = 0;
        int joinedRoom = 0;
        int skipped = 0;
        // The loop works on a copy of the member list, so changes made by leaving or joining rooms
        // do not disturb it.
        for (UUID uuid : new ArrayList<UUID>(party.getMembers())) {
            if (uuid.equals(player.getUniqueId())) {
                continue;
            }
            Player member = Bukkit.getPlayer(uuid);
            if (member == null || !member.isOnline()) {
                skipped++;
                continue;
            }
            GameRoom memberRoom = plugin.getGameManager().getPlayerRoom(uuid);
            // A member in a different room leaves it before the teleport, so they are not moved
            // while still playing another match.
            if (memberRoom != null && memberRoom != leaderRoom) {
                plugin.getGameManager().leave(member);
            }
            member.teleport(anchor);
            warped++;
            // Members already in the leader's room are only teleported. Others join only while the
            // room accepts players, and get the leader's side only when the join really added them
            // to the room.
            if (leaderRoom != null && memberRoom != leaderRoom && leaderRoom.canJoin()) {
                if (leaderRoom.joinPlayer(member)) {
                    joinedRoom++;
                    if (leaderSide != null && leaderRoom.containsPlayer(uuid)) {
                        leaderRoom.selectTeam(member, leaderSide);
                    }
                }
            }
        }
        // The result is false only when no member was online; members who were teleported but
        // could not join the room still count as warped.
        if (warped == 0) {
            player.sendMessage(translate("party-warp-none", "&e队伍里没有其他在线成员可传送。"));
            return false;
        }
        broadcast(party, translate("party-warp-broadcast",
                "&e队伍已传送到队长 &f{0} &e身边，并加入队长所在的对局。", player.getName()));
        if (joinedRoom > 0) {
            player.sendMessage(translate("party-warp-ok-with-room",
                    "&a已把 &f{0} &a名队员拉进你所在房间（{1} 人已入局）。", warped, joinedRoom));
        } else {
            player.sendMessage(translate("party-warp-ok",
                    "&a已把 &f{0} &a名队员传送到你身边。", warped));
            if (leaderRoom != null && !leaderRoom.canJoin()) {
                player.sendMessage(translate("party-warp-room-locked",
                        "&7（队长所在房间已满或已开始对局，队员仅传送未入局）"));
            }
        }
        if (skipped > 0) {
            player.sendMessage(translate("party-warp-skip", "&7（{0} 名离线成员已跳过）", skipped));
        }
        return true;
    }

    public boolean kickMember(Player leader, Player target) {
        if (leader == null || target == null) {
            return false;
        }
        Party party = getParty(leader.getUniqueId());
        if (party == null) {
            leader.sendMessage(translate("party-not-in", "&c你没在任何队伍里。"));
            return false;
        }
        if (!party.isLeader(leader.getUniqueId())) {
            leader.sendMessage(translate("party-leader-only", "&c只有队长能踢人。"));
            return false;
        }
        // The self-check comes after the leadership check, so a non-leader trying to kick
        // themselves gets the leader-only message.
        if (leader.getUniqueId().equals(target.getUniqueId())) {
            leader.sendMessage(translate("party-kick-self", "&c不能踢自己，想散队用 /party disband。"));
            return false;
        }
        if (!party.hasMember(target.getUniqueId())) {
            leader.sendMessage(translate("party-target-not-in", "&c{0} 不在你的队伍里。", target.getName()));
            return false;
        }
        // The target's name is stored before removal, so the saved nickname is current even if the
        // party stays.
        party.setNickname(target.getUniqueId(), target.getName());
        boolean stillExists = party.removeMember(target.getUniqueId());
        playerParties.remove(target.getUniqueId());
        // Kicking the last other member can leave the party empty in Party's view; in that case
        // the whole party is dropped from the index.
        if (!stillExists) {
            unindexParty(party);
        } else {
            indexParty(party);
        }
        saveParties();
        target.sendMessage(translate("party-kicked-target", "&c你被 {0} 踢出队伍了。", leader.getName()));
        leader.sendMessage(translate("party-kicked", "&a已把 &f{0} &a踢出队伍。", target.getName()));
        // The broadcast runs after removal, so it goes to the members who remain; the target was
        // told separately just above.
        broadcast(party, translate("party-kicked-broadcast", "&e{0} 被踢出队伍", target.getName()));
        return true;
    }

    public boolean transferLeadership(Player player, Player target) {
        if (player == null || target == null) {
            return false;
        }
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(translate("party-not-in", "&c你没在任何队伍里。"));
            return false;
        }
        if (!party.isLeader(player.getUniqueId())) {
            player.sendMessage(translate("party-leader-only", "&c只有队长能转移队长。"));
            return false;
        }
        // The membership check comes before the self-check; since the leader is always a member,
        // transferring to oneself reaches the "already leader" message.
        if (!party.hasMember(target.getUniqueId())) {
            player.sendMessage(translate("party-target-not-in", "&c{0} 不在你的队伍里。", target.getName()));
            return false;
        }
        if (player.getUniqueId().equals(target.getUniqueId())) {
            player.sendMessage(translate("party-transfer-self", "&e你本来就是队长。"));
            return false;
        }
        // Only the leader changes; the index needs no update because the membership is the same.
        party.setLeader(target.getUniqueId());
        party.setNickname(target.getUniqueId(), target.getName());
        saveParties();
        broadcast(party, translate("party-transfer-broadcast", "&6队长已转给 &f{0}&6。", target.getName()));
        return true;
    }

    // unmute 为 true 时解除全队静音，否则静音全队。
    public void setPartyMute(Player player, boolean unmute) {
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(translate("party-not-in", "&c你没在任何队伍里。"));
            return;
        }
        if (!party.isLeader(player.getUniqueId())) {
            player.sendMessage(translate("party-leader-only", "&c只有队长能静音全队。"));
            return;
        }
        // The caller passes unmute and this method stores the opposite. setMemberMute
        // works the same way.
        boolean muted = !unmute;
        party.setChatMuted(muted);
        saveParties();
        // Both branches send a broadcast to all online members, including the leader who made the
        // change.
        if (muted) {
            broadcast(party, translate("party-mute-on", "&c队伍频道已静音：现在只有队长能发言。"));
        } else {
            broadcast(party, translate("party-mute-off", "&a队伍频道解除静音：全队都能发言了。"));
        }
    }

    // unmute 为 true 时解除该队员的静音，否则静音该队员。
    public boolean setMemberMute(Player leader, Player target, boolean unmute) {
        Party party = getParty(leader.getUniqueId());
        if (party == null) {
            leader.sendMessage(translate("party-not-in", "&c你没在任何队伍里。"));
            return false;
        }
        if (!party.isLeader(leader.getUniqueId())) {
            leader.sendMessage(translate("party-leader-only", "&c只有队长能静音队员。"));
            return false;
        }
        if (!party.hasMember(target.getUniqueId())) {
            leader.sendMessage(translate("party-target-not-in", "&c{0} 不在你的队伍里。", target.getName()));
            return false;
        }
        boolean muted = !unmute;
        // Mutes are stored per member on the Party and saved with it, so they survive a restart;
        // sendPartyChat enforces them through canChat.
        party.setMuted(target.getUniqueId(), muted);
        party.setNickname(target.getUniqueId(), target.getName());
        saveParties();
        target.sendMessage(translate("party-muted-target", "&7你的队伍频道被{0}了。", muted ? "静音" : "解除静音"));
        leader.sendMessage(muted
                ? translate("party-member-muted", "&e已把 {0} 在队伍频道静音。", target.getName())
                : translate("party-member-unmuted", "&a已解除 {0} 的队伍频道静音。", target.getName()));
        return true;
    }

    public boolean sendPartyChat(Player player, String message) {
        if (player == null) {
            return false;
        }
        Party party = getParty(player.getUniqueId());
        if (party == null) {
            player.sendMessage(translate("party-not-in", "&c你没在任何队伍里。&7/party create 开一队，或让队长 /party invite 你。"));
            return false;
        }
        // Empty or whitespace-only messages are rejected before the mute checks, so a muted member
        // with a blank message sees the usage hint.
        if (message == null || message.trim().isEmpty()) {
            player.sendMessage(translate("party-chat-usage", "&c用法：/p chat <要说的话>"));
            return false;
        }
        // The two messages show that canChat is false here when the channel is muted for everyone
        // but the leader, or when this member is muted.
        if (!party.canChat(player.getUniqueId())) {
            player.sendMessage(party.isChatMuted()
                    ? translate("party-muted-self-all", "&c队伍频道现在是静音状态，只有队长能说话。")
                    : translate("party-muted-self", "&c你被队长禁言了，不能在队伍频道说话。"));
            return false;
        }
        party.setNickname(player.getUniqueId(), player.getName());
        // The prefix is the level prefix, then a leader tag if the sender leads the party, then
        // the player name; message placeholder {0} gets the prefix and {1} the text.
        String prefix = plugin.getLevelManager().getLevelPrefix(player.getUniqueId())
                + (party.isLeader(player.getUniqueId()) ? "&6[队长]&r" : "") + player.getName();
        String line = plugin.getMessageManager().formatMessage("chat-party", new Object[]{prefix, message});
        broadcast(party, line);
        // The console gets a copy with color codes removed, so party chat shows in the server log.
        Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(line));
        return true;
    }

    private File getPartyFile() {
        String relative = plugin.getConfigManager().getPartyCacheFile();
        // A blank or missing setting falls back to cache/partycache.yml inside the plugin's data
        // folder.
        if (relative == null || relative.trim().isEmpty()) {
            relative = "cache/partycache.yml";
        }
        File file = new File(plugin.getDataFolder(), relative.trim());
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            // Parent folders are created here, so both load and save can assume the directory
            // exists; the result of mkdirs is not checked.
            parent.mkdirs();
        }
        return file;
    }

    public void loadParties() {
        // All in-memory party state is cleared before reading, so a reload replaces parties
        // instead of merging them. Pending invites and the id counter are left as they are.
        playerParties.clear();
        offlineSince.clear();
        offlineKicked.clear();
        File file = getPartyFile();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("parties");
        if (root == null) {
            return;
        }
        int count = 0;
        for (String name : root.getKeys(false)) {
            try {
                String leaderText = root.getString(name + ".leader");
                // An entry without a leader is skipped entirely, since a Party cannot be built
                // without one.
                if (leaderText == null) {
                    continue;
                }
                Party party = new Party(name, UUID.fromString(leaderText));
                for (String memberText : root.getStringList(name + ".members")) {
                    try {
                        // Each bad UUID is skipped on its own, so one bad entry drops only that
                        // member, not the party.
                        party.addMember(UUID.fromString(memberText));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                // The leader is added as a member if the stored list left them out, so the index
                // always covers the leader.
                if (!party.hasMember(party.getLeader())) {
                    party.addMember(party.getLeader());
                }
                for (String mutedText : root.getStringList(name + ".muted")) {
                    try {
                        party.setMuted(UUID.fromString(mutedText), true);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                party.setChatMuted(root.getBoolean(name + ".chat-muted", false));
                ConfigurationSection names = root.getConfigurationSection(name + ".names");
                if (names != null) {
                    for (String uuidText : names.getKeys(false)) {
                        try {
                            party.setNickname(UUID.fromString(uuidText), names.getString(uuidText));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
                ConfigurationSection offline = root.getConfigurationSection(name + ".offline-since");
                if (offline != null) {
                    for (String uuidText : offline.getKeys(false)) {
                        try {
                            offlineSince.put(UUID.fromString(uuidText), offline.getLong(uuidText));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
                // If a UUID appears under two parties, the party indexed later takes its index
                // entry.
                indexParty(party);
                count++;
            } catch (Throwable t) {
                plugin.getLogger().warning("[Party] 跳过一条损坏的队伍数据: " + name);
            }
        }
        // Offline timers for players who ended up in no loaded party are discarded.
        offlineSince.keySet().retainAll(playerParties.keySet());
        plugin.debug().debug("[Party] 读回队伍 " + count + " 支");
    }

    public void saveParties() {
        // Timers for players no longer in any party are discarded before writing, so the file and
        // the map stay in step.
        offlineSince.keySet().retainAll(playerParties.keySet());
        YamlConfiguration yaml = new YamlConfiguration();
        for (Party party : getAllParties()) {
            // The party name doubles as its YAML key, so names must stay unique; nextPartyId
            // provides that for new parties.
            String base = "parties." + party.getName();
            if (party.getLeader() != null) {
                yaml.set(base + ".leader", party.getLeader().toString());
            }
            List<String> members = new ArrayList<>();
            for (UUID member : party.getMembers()) {
                members.add(member.toString());
                Long since = offlineSince.get(member);
                if (since != null) {
                    yaml.set(base + ".offline-since." + member, since);
                }
            }
            yaml.set(base + ".members", members);
            // The muted list is omitted when empty; loadParties then reads an empty list, which
            // gives the same result.
            if (!party.getMuted().isEmpty()) {
                List<String> muted = new ArrayList<>();
                for (UUID uuid : party.getMuted()) {
                    muted.add(uuid.toString());
                }
                yaml.set(base + ".muted", muted);
            }
            yaml.set(base + ".chat-muted", party.isChatMuted());
            for (Map.Entry<UUID, String> entry : party.getNicknames().entrySet()) {
                yaml.set(base + ".names." + entry.getKey(), entry.getValue());
            }
        }
        try {
            yaml.save(getPartyFile());
        } catch (IOException e) {
            plugin.getLogger().warning("[Party] 保存 partycache.yml 失败: " + e.getMessage());
        }
    }

    /**
     * Only adds or overwrites entries. Former members are not removed here, so callers drop
     * removed members from playerParties themselves.
     */
    private void indexParty(Party party) {
        if (party == null) {
            return;
        }
        for (UUID member : party.getMembers()) {
            playerParties.put(member, party);
        }
    }

    private void unindexParty(Party party) {
        if (party == null) {
            return;
        }
        // A copy of the member list is iterated, so the index is cleared from a fixed snapshot.
        for (UUID member : new ArrayList<UUID>(party.getMembers())) {
            playerParties.remove(member);
        }
    }

    private void removeParty(Party party) {
        if (party == null) {
            return;
        }
        unindexParty(party);
        saveParties();
    }

    /**
     * Parties are collected from the index and de-duplicated by identity, since every member maps
     * to the same instance. Order follows HashMap iteration.
     */
    private List<Party> getAllParties() {
        List<Party> parties = new ArrayList<>();
        for (Party party : playerParties.values()) {
            boolean contains = false;
            for (Party existing : parties) {
                if (existing == party) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                parties.add(party);
            }
        }
        return parties;
    }

    private String nextPartyId() {
        // Builds an id from "p", the current time in hexadecimal and the counter; a clock of 255
        // ms with counter 1 would give "pff1".
        return "p" + Long.toHexString(System.currentTimeMillis()) + (partySeq++);
    }

    private String translate(String path, String fallback, Object... placeholders) {
        // The fallback text is used when the message manager has no text for the key; placeholders
        // fill {0}, {1} and so on in whichever text is used.
        return plugin.getMessageManager().formatMessageOrDefault(path, fallback, placeholders);
    }
}
