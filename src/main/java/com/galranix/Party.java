/*
 * Holds one party's membership in insertion order, its leader, a per-member mute set, a party-wide
 * chat mute flag and nicknames. The constructor and setLeader only make a member the leader, and
 * removeMember passes leadership to the earliest-added remaining member. The getters for members,
 * mutes and nicknames return the live collections, so callers' changes write directly into the
 * party.
 */
package com.galranix;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 队伍数据模型：队长、成员、禁言名单、全队静音状态与昵称。
 */
public class Party {
    private final String name;
    private UUID leader;
    /**
     * Insertion order matters: removeMember takes the first remaining member as the new leader.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Set<UUID> muted = new LinkedHashSet<>();
    /** true = 全队静音，除队长外不可发言 */
    private boolean chatMuted;
    /** 自定义昵称，没设则显示 UUID 字符串 */
    private final Map<UUID, String> nicknames = new LinkedHashMap<>();
    /**
     * Creation time in epoch milliseconds, fixed when the party is constructed.
     */
    private final long createdAt = System.currentTimeMillis();

    public Party(String name, UUID leader) {
        this.name = name;
        this.leader = leader;
        if (leader != null) {
            members.add(leader);
        }
    }

    public String getName() {
        return name;
    }

    public UUID getLeader() {
        return leader;
    }

    public boolean isLeader(UUID uuid) {
        return leader != null && leader.equals(uuid);
    }

    /**
     * A null or non-member UUID is refused; the method returns false and the leader stays the
     * same.
     */
    public boolean setLeader(UUID leader) {
        if (leader != null && members.contains(leader)) {
            this.leader = leader;
            return true;
        }
        return false;
    }

    public String getLeaderName() {
        // getNickname falls back to the UUID text, so this shows either the nickname or the
        // leader's UUID string.
        final String nick = getNickname(leader);
        return nick == null ? "?" : nick;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    public int memberCount() {
        return members.size();
    }

    public boolean hasMember(UUID uuid) {
        return uuid != null && members.contains(uuid);
    }

    public void addMember(UUID uuid) {
        if (uuid != null) {
            members.add(uuid);
        }
    }

    /**
     * Removing a member also clears their mute entry; their nickname stays. False means no
     * members remain, and the caller should delete the party.
     */
    public boolean removeMember(UUID uuid) {
        members.remove(uuid);
        muted.remove(uuid);
        if (members.isEmpty()) {
            return false; // 队伍空了，应删除
        }
        // isLeader only compares the leader field, so it still matches after the removal above;
        // for example, with members A (leader), B, C, removing A makes B the leader.
        if (isLeader(uuid)) {
            leader = members.iterator().next();
        }
        return true;
    }

    public boolean isChatMuted() {
        return chatMuted;
    }

    public void setChatMuted(boolean chatMuted) {
        this.chatMuted = chatMuted;
    }

    public Set<UUID> getMuted() {
        return muted;
    }

    public boolean isMuted(UUID uuid) {
        return uuid != null && muted.contains(uuid);
    }

    public void setMuted(UUID uuid, boolean muted) {
        if (uuid == null) {
            return;
        }
        if (muted) {
            this.muted.add(uuid);
        } else {
            this.muted.remove(uuid);
        }
    }

    /**
     * The leader can always chat. Anyone else needs the party chat unmuted and must not be muted.
     */
    public boolean canChat(UUID uuid) {
        return isLeader(uuid) || (!chatMuted && !muted.contains(uuid));
    }

    public Map<UUID, String> getNicknames() {
        return nicknames;
    }

    public void setNickname(UUID uuid, String nickname) {
        if (uuid != null && nickname != null) {
            nicknames.put(uuid, nickname);
        }
    }

    public String getNickname(UUID uuid) {
        final String nick = uuid == null ? null : nicknames.get(uuid);
        // A null uuid yields the text "null".
        return nick == null ? String.valueOf(uuid) : nick;
    }
}
