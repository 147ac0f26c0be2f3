/*
 * Tests chat routing: lobby chat, team-only chat once a match has started, the party channel
 * chosen with /chat, one-off channel messages and /shout. Each test runs scripted joins and
 * messages, then checks which players and the console received which lines. consoleGot and
 * assertNotSaid add checks on the console log and on lines a player must not get.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChatChannelTest extends PluginTest {
    /**
     * A console line only needs to contain the text, so prefixes such as the team tag do not break
     * the match.
     */
    boolean consoleGot(String text) {
        return server.getConsoleSender().getMessages().stream().anyMatch(m -> m.contains(text));
    }

    void assertNotSaid(String name, String text) {
        assertFalse(said(name).contains(text), () -> name + " was sent \"" + text + "\":\n" + said(name));
    }

    @Test
    void lobbyChatReachesLobbyPlayers() {
        run("join alice", "join bob", "tick 2", "alice: hello lobby", "tick 1");
        assertSaid("alice", "alice: hello lobby");
        assertSaid("bob", "alice: hello lobby");
        assertTrue(consoleGot("alice: hello lobby"));
    }

    @Test
    void startedMatchChatStaysInOwnTeam() {
        startMatch();
        // carol joins after the match has started and stays in the lobby, so her chat and alice's
        // team chat must stay apart.
        run("join carol", "tick 2", "alice: team talk", "carol: lobby talk", "tick 1");
        // Team chat carries the team tag and the sender's level star before the name.
        assertSaid("alice", "[队伍] [1★] alice: team talk");
        assertTrue(consoleGot("alice: team talk"));
        assertNotSaid("bob", "team talk");
        assertNotSaid("carol", "team talk");
        assertSaid("carol", "carol: lobby talk");
        assertNotSaid("alice", "lobby talk");
        assertNotSaid("bob", "lobby talk");
    }

    @Test
    void pickPartyChannelAndBack() {
        run("join alice", "join bob", "join carol", "tick 2", "bob: /chat party");
        assertSaid("bob", "你现在不在组队里，组队聊天用不了");
        // The Chinese channel name is accepted as well as party, and the line after it is sent in
        // the chosen channel.
        run("alice: /p invite bob", "bob: /p accept", "bob: /chat 组队", "bob: secret", "tick 1");
        assertSaid("bob", "聊天频道已切到 party");
        assertSaid("alice", "[组队] [1★] bob: secret");
        assertNotSaid("carol", "secret");
        run("bob: /chat all", "bob: public", "tick 1");
        assertSaid("bob", "回到默认");
        assertSaid("carol", "bob: public");
    }

    @Test
    void partyChoiceDroppedWhenPartyEnds() {
        // bob picks the party channel with the short name p and then leaves the party, so his next
        // line is sent in the default channel with a notice.
        run("join alice", "join bob", "tick 2", "alice: /p invite bob", "bob: /p accept",
                "bob: /chat p", "bob: /p leave", "bob: still here", "tick 1");
        assertSaid("bob", "你现在不在组队里，这条按默认发了");
        assertSaid("alice", "bob: still here");
        assertNotSaid("alice", "[组队] [1★] bob: still here");
    }

    @Test
    void oneOffChannelMessage() {
        run("join alice", "join bob", "join carol", "tick 2", "alice: /p invite bob", "bob: /p accept",
                "bob: /chat party just us", "bob: /chat nowhere x", "bob: out loud", "tick 1");
        assertSaid("alice", "[组队] [1★] bob: just us");
        assertNotSaid("carol", "just us");
        assertSaid("bob", "没有这个频道：nowhere");
        assertSaid("carol", "bob: out loud");
        // carol is in no party, so even a one-off party line is refused.
        run("carol: /chat party hi");
        assertSaid("carol", "组队聊天用不了");
    }

    @Test
    void help() {
        run("join alice", "alice: /chat");
        assertSaid("alice", "聊天频道");
        assertSaid("alice", "/chat party");
        assertSaid("alice", "当前频道：all");
    }

    @Test
    void shoutReachesBothTeamsOnlyInMatch() {
        // Shouting before a match is refused, and a bare /shout gets the usage line.
        run("join carol", "carol: /shout hi", "carol: /shout");
        assertSaid("carol", "只有对局开始后才能喊话");
        assertSaid("carol", "用法: /shout <消息>");
        startMatch();
        run("alice: /shout over here");
        assertSaid("alice", "[喊话] [1★] alice: over here");
        assertSaid("bob", "[喊话] [1★] alice: over here");
        // carol stays in the lobby, so a shout reaches both teams of the match and the console but
        // not lobby players.
        assertNotSaid("carol", "over here");
        assertTrue(consoleGot("[喊话] [1★] alice: over here"));
    }
}
