/*
 * Tests /bwb help and the answer to an unknown subcommand, plus tab completion for /bwb, /party
 * and /chat, with admins seeing lines and suggestions that other players do not. complete passes a
 * typed line to the server's tab completion for the named player and returns its suggestions.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /bwb help and unknown subcommands; tab completion of /bwb, /party and /chat. */
class HelpCompletionTest extends PluginTest {

    List<String> complete(String name, String line) {
        return server.tabComplete(player(name), line);
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        // A bare /bwb from the admin shows the help too, the same as eve's /bwb help.
        run("join admin op", "join eve", "admin: /bwb", "eve: /bwb help");
        assertSaid("eve", "/bwb join <1v1|2v2|3v3>");
        assertFalse(said("eve").contains("/bwb reload"));
        assertSaid("admin", "/bwb join <1v1|2v2|3v3>");
        assertSaid("admin", "/bwb reload - 重载配置");
        assertSaid("admin", "/bwb check <玩家名>");
    }

    @Test
    void unknownSubcommandIsAnswered() {
        run("join eve", "eve: /bwb frobnicate");
        assertSaid("eve", "未知指令，输入 /bwb help 查看帮助。");
    }

    @Test
    void bwbCompletionListsStartAndDrawOnlyForAdmins() {
        run("join admin op", "join eve");
        assertTrue(complete("admin", "/bwb ").containsAll(List.of("start", "draw", "match", "check", "join")));
        List<String> eve = complete("eve", "/bwb ");
        assertTrue(eve.containsAll(List.of("join", "choose", "level", "db", "debug")));
        // start and draw are offered only to admins, while db and debug appear for every player.
        assertFalse(eve.contains("start") || eve.contains("draw"));
        // Suggestions are filtered by the typed prefix, so ma leaves only match.
        assertEquals(List.of("match"), complete("eve", "/bwb ma"));
        assertEquals(List.of("1v1", "2v2", "3v3"), complete("eve", "/bwb join "));
        assertEquals(List.of("list", "view", "player"), complete("admin", "/bwb match "));
        // Completion also works deeper in the line: after an arena name, setspawn offers the att
        // and def roles.
        assertTrue(complete("admin", "/bwb arena setspawn a1 ").containsAll(List.of("att", "def")));
    }

    @Test
    void partyAndChatCompletion() {
        run("join alice", "join bob");
        assertTrue(complete("alice", "/party ").containsAll(List.of("invite", "accept", "leave")));
        // Only bob is offered, since alice is the only other player online.
        assertEquals(List.of("bob"), complete("alice", "/party invite "));
        assertEquals(List.of("all", "party"), complete("alice", "/chat "));
        assertEquals(List.of("party"), complete("alice", "/chat p"));
    }
}
