/*
 * Tests the party commands, /party and its alias /p, by running player commands and reading back
 * what each player was sent. Membership is read through PartyManager by player id; two players
 * share a party when getParty returns the same object. The tests cover invites, deny, leaving and
 * leadership, disband, kick, transfer, mute, party chat, the info listing, the offline timer, and
 * the cache file that keeps parties across a server restart. aliceAndBob sets up the common start:
 * alice leads, bob is a member, and carol is online but in no party.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

class PartyTest extends PluginTest {
    PartyManager pm() {
        return plugin.getPartyManager();
    }

    Party partyOf(String name) {
        // Returns null for a player outside any party; many tests assert exactly that.
        return pm().getParty(player(name).getUniqueId());
    }

    /** alice leads a party with bob; carol is online and alone. */
    void aliceAndBob() {
        // The party is created explicitly before the invite, so alice is the leader by creation
        // rather than by invite.
        run("join alice", "join bob", "join carol", "tick 2", "alice: /party create", "alice: /party invite bob",
                "bob: /party accept");
    }

    @Test
    void helpUnderPartyAndAlias() {
        // A bare /party with no subcommand prints the help text.
        run("join alice", "alice: /party");
        assertSaid("alice", "组队指令");
        assertSaid("alice", "/p invite <玩家>");
        run("join bob", "bob: /p help");
        assertSaid("bob", "/p leave");
    }

    @Test
    void createInviteAccept() {
        // The second create is refused because alice already belongs to a party.
        run("join alice", "join bob", "alice: /party create", "alice: /party create");
        assertSaid("alice", "队伍建好了，你是队长");
        assertSaid("alice", "你已经在队伍里了");
        // bob's accept comes before any invite and is refused. The repeat invite through the add
        // alias is then refused as already sent.
        run("bob: /p accept", "alice: /p invite bob", "alice: /p add bob");
        assertSaid("bob", "没有待处理的组队邀请");
        assertSaid("alice", "已向 bob 发出组队邀请");
        assertSaid("alice", "已向 bob 发过邀请");
        assertSaid("bob", "alice 邀请你加入组队");
        run("bob: /p accept");
        assertSaid("bob", "你加入了 alice 的组队");
        assertSaid("alice", "bob 接受了你的邀请");
        assertSaid("alice", "bob 加入了组队");
        assertSame(partyOf("alice"), partyOf("bob"));
        assertTrue(partyOf("alice").isLeader(player("alice").getUniqueId()));
    }

    @Test
    void inviteRefusedForPlayerInAnotherParty() {
        aliceAndBob();
        // carol, in no party, invites bob, who is already taken. "nobody" is not an online player,
        // so the usage line is shown instead.
        run("carol: /p invite bob", "carol: /p invite nobody");
        assertSaid("carol", "bob 已经在别的队伍里了");
        assertSaid("carol", "用法：/p invite <在线玩家>");
        assertSame(partyOf("alice"), partyOf("bob"));
        // A refused invite is never delivered to bob.
        assertFalse(player("bob").getMessages().stream().anyMatch(m -> m.contains("carol 邀请你")));
    }

    @Test
    void deny() {
        run("join alice", "join bob", "alice: /p invite bob", "bob: /p deny");
        assertSaid("bob", "你已拒绝 alice 的组队邀请");
        assertSaid("alice", "bob 拒绝了你的组队邀请");
        // The deny uses up the invite, so a later accept finds nothing pending and bob stays in no
        // party.
        run("bob: /p accept");
        assertSaid("bob", "没有待处理的组队邀请");
        assertNull(partyOf("bob"));
    }

    @Test
    void leaveMovesLeadershipAndLastOneDisbands() {
        aliceAndBob();
        // When the leader leaves, leadership passes to a remaining member; with only bob left, he
        // becomes leader.
        run("alice: /p leave");
        assertSaid("alice", "你退出了队伍");
        assertSaid("bob", "alice 退出了队伍");
        assertSaid("bob", "队长自动转给了 bob");
        assertNull(partyOf("alice"));
        assertTrue(partyOf("bob").isLeader(player("bob").getUniqueId()));
        // quit works as an alias of leave; the last member leaving disbands the party.
        run("bob: /p quit");
        assertSaid("bob", "队伍已解散");
        assertNull(partyOf("bob"));
    }

    @Test
    void disbandIsLeaderOnly() {
        aliceAndBob();
        // A member's disband is refused and the party stays intact.
        run("bob: /p disband");
        assertSaid("bob", "只有队长");
        assertNotNull(partyOf("bob"));
        run("alice: /p disband");
        assertSaid("bob", "队伍已由队长解散");
        assertSaid("alice", "队伍已解散");
        assertNull(partyOf("alice"));
        assertNull(partyOf("bob"));
    }

    @Test
    void kick() {
        aliceAndBob();
        // A member cannot kick anyone, and the leader cannot kick themself.
        run("bob: /p kick alice", "alice: /p kick alice");
        assertSaid("bob", "只有队长");
        assertSaid("alice", "不能踢自己");
        run("alice: /p kick bob");
        assertSaid("bob", "你被 alice 踢出队伍了");
        assertSaid("alice", "已把 bob 踢出队伍");
        assertNull(partyOf("bob"));
        assertNotNull(partyOf("alice"));
    }

    @Test
    void transfer() {
        aliceAndBob();
        // Transferring to a non-member is refused. After transferring to bob, alice is no longer
        // leader, which is why her later kick is refused.
        run("alice: /p transfer carol", "alice: /p transfer bob");
        assertSaid("alice", "carol 不在你的队伍里");
        assertSaid("alice", "队长已转给 bob");
        assertSaid("bob", "队长已转给 bob");
        assertTrue(partyOf("alice").isLeader(player("bob").getUniqueId()));
        run("alice: /p kick bob");
        assertSaid("alice", "只有队长");
        assertNotNull(partyOf("bob"));
    }

    @Test
    void muteWholePartyAndOneMember() {
        aliceAndBob();
        // Only the leader may mute. A whole-party mute lets only the leader speak, so bob's "one"
        // is blocked.
        run("bob: /p mute", "alice: /p mute", "bob: /p chat one");
        assertSaid("bob", "只有队长");
        assertSaid("bob", "队伍频道已静音");
        assertSaid("bob", "只有队长能说话");
        run("alice: /p unmute", "bob: /p chat two");
        assertSaid("bob", "队伍频道解除静音");
        assertSaid("alice", "bob: two");
        // Muting one member blocks only bob, and unmuting him restores his chat.
        run("alice: /p mute bob", "bob: /p chat three");
        assertSaid("alice", "已把 bob 在队伍频道静音");
        assertSaid("bob", "你被队长禁言了");
        run("alice: /p unmute bob", "bob: /p chat four");
        assertSaid("alice", "已解除 bob 的队伍频道静音");
        assertSaid("alice", "bob: four");
        // Neither blocked line ever reaches alice.
        assertFalse(said("alice").contains("one") || said("alice").contains("three"));
    }

    @Test
    void partyChatReachesMembersOnly() {
        aliceAndBob();
        // "/p hi there" is not a known subcommand and is sent as party chat. "/p chat" with no
        // text shows the usage line.
        run("bob: /p chat hello team", "alice: /p hi there", "alice: /p chat");
        // Party lines show a prefix, the sender's star level and, for the leader only, a leader
        // tag.
        assertSaid("alice", "[组队] [1★] bob: hello team");
        assertSaid("bob", "[组队] [1★] [队长]alice: hi there");
        assertSaid("alice", "用法：/p chat <要说的话>");
        assertFalse(said("carol").contains("hello team"));
        // Party chat is also copied to the server console.
        assertTrue(server.getConsoleSender().getMessages().stream().anyMatch(m -> m.contains("bob: hello team")));
        run("carol: /p chat x");
        assertSaid("carol", "你没在任何队伍里");
    }

    @Test
    void info() {
        aliceAndBob();
        // list works as an alias of info; bob is muted first so the listing shows the mute flag.
        run("carol: /p list", "alice: /p mute bob", "alice: /p info");
        assertSaid("carol", "你没在任何队伍里");
        assertSaid("alice", "我的组队 » 2 人");
        assertSaid("alice", "[队长] alice - 在线");
        assertSaid("alice", "bob - 在线 [静音]");
        // With two members online, the listing says the whole party plays 2v2.
        assertSaid("alice", "在线 2 人 → 整队打 2v2");
        run("quit bob", "alice: /p list");
        // After bob quits, he is listed as offline with the five-minute auto-leave notice, and one
        // online member cannot fill any mode.
        assertSaid("alice", "bob - 离线 [静音] (5 分钟后自动退队)");
        assertSaid("alice", "在线 1 人 → 凑不齐");
    }

    @Test
    void offlineMessagesAndPersistenceAcrossRestart() throws Exception {
        aliceAndBob();
        String bobId = player("bob").getUniqueId().toString();
        // bob's quit starts his offline timer and writes the party cache, which the next lines
        // read.
        run("alice: /p mute bob", "quit bob");
        assertSaid("alice", "bob 掉线了，5 分钟内未回来将自动退队");
        File cache = new File(work, "plugins/BedWarsBO6/cache/partycache.yml");
        String yml = Files.readString(cache.toPath());
        assertTrue(yml.contains("leader: " + player("alice").getUniqueId()), yml);
        // The cache records an offline-since entry for bob's id alongside the leader's id.
        assertTrue(yml.contains("offline-since:") && yml.contains(bobId), yml);
        run("join bob");
        assertSaid("alice", "bob 回来了");

        // The first server is stopped and checked for errors here, because the @AfterEach check
        // only sees the server running at the end.
        server.stop();
        assertTrue(server.errors().isEmpty(), () -> "errors: " + server.errors());
        // Starting again on the same work folder makes the plug-in reload the cached party.
        server = Server.start(BedWarsBO6.class, work);
        plugin = (BedWarsBO6) server.getPlugin();
        // Leadership, membership and bob's mute all have to survive the restart.
        run("join alice", "join bob", "tick 2", "alice: /p list", "bob: /p chat again");
        assertSaid("alice", "[队长] alice - 在线");
        assertSaid("alice", "bob - 在线 [静音]");
        assertSaid("bob", "你被队长禁言了");
        assertSame(partyOf("alice"), partyOf("bob"));
    }
}
