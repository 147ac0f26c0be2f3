/*
 * Checks that a party enters matches as one unit: players form a party with invite and accept,
 * then the leader's /p join or /p warp puts every member in the same game room. roomOf asks the
 * game manager for a player's room, and sideOf reads the player's side from that room's player
 * data. Assertions compare rooms by identity and sides by equality. Each test builds a saved arena
 * first, because joining needs an arena of the requested mode. buildArena2v2 builds a second
 * arena, a2, in 2v2 mode at the same points as a1.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class PartyMatchTest extends PluginTest {
    /**
     * Returns null for a player in no room, which the refusal tests check with assertNull.
     */
    GameRoom roomOf(String name) {
        return plugin.getGameManager().getPlayerRoom(player(name).getUniqueId());
    }

    TeamColor sideOf(String name) {
        // Calls getPlayerData on the room without checking it, so this throws if the player has no
        // room; use it only after a successful join or warp.
        return roomOf(name).getPlayerData(player(name).getUniqueId()).getSide();
    }

    /**
     * The first name becomes the leader and each later name is invited and accepts in turn, so
     * party("alice", "bob", "carol") runs two invite/accept pairs. Invite is not preceded by /p
     * create, so the tests expect an invite alone to set up the party. Calling it again for a
     * leader who already has a party adds to that same party.
     */
    void party(String... members) {
        for (int i = 1; i < members.length; i++)
            run(members[0] + ": /p invite " + members[i], members[i] + ": /p accept");
    }

    /** A complete 2v2 arena "a2" with the same points as buildArena's a1. */
    void buildArena2v2() {
        // The admin joins as op so the arena commands are allowed, and quits at the end so only
        // the test's own players stay online.
        run("join admin op", "admin: /bwb arena create a2 2v2",
                "admin tp world 0 70 0", "admin: /bwb arena setwaitlobby a2", "admin: /bwb arena setsumo a2",
                "admin tp world -5 65 0", "admin: /bwb arena setsumo a2 red",
                "admin tp world 5 65 0", "admin: /bwb arena setsumo a2 blue",
                "admin tp world -20 65 0", "admin: /bwb arena setspawn a2 att",
                "admin tp world 20 65 0", "admin: /bwb arena setspawn a2 def",
                "setblock world 22 65 0 BED", "admin tp world 22 65 0", "admin: /bwb arena setbed a2 def",
                "admin tp world -18 65 2", "admin: /bwb arena addgen a2 iron", "admin: /bwb arena addgen a2 gold",
                "admin tp world 18 65 2", "admin: /bwb arena addgen a2 iron", "admin: /bwb arena addgen a2 gold",
                "admin: /bwb arena save", "quit admin");
    }

    @Test
    void leaderTakesPartyInto1v1() {
        buildArena();
        run("join alice", "join bob", "tick 2");
        party("alice", "bob");
        // A member's join is refused before anything else happens, so bob is left in no room.
        run("bob: /p join 1v1");
        assertSaid("bob", "只有队长才能带队进对局");
        assertNull(roomOf("bob"));
        run("alice: /p join 1v1");
        assertSaid("alice", "全队进 1v1 了（2 人）");
        assertSaid("bob", "全队进 1v1 了（2 人）");
        assertNotNull(roomOf("alice"));
        assertSame(roomOf("alice"), roomOf("bob"));
        // bob is moved to the wait-lobby point, which was set at 0 70 0.
        assertEquals(new Location(server.getDefaultWorld(), 0, 70, 0), player("bob").getLocation());
    }

    @Test
    void partyOfTwoPlays2v2OnOneTeam() {
        buildArena2v2();
        run("join alice", "join bob", "tick 2");
        party("alice", "bob");
        // No mode is given here; with two members online the expected reply names 2v2.
        run("alice: /party join");
        assertSaid("alice", "全队进 2v2 了（2 人）");
        assertSame(roomOf("alice"), roomOf("bob"));
        // Checked for null first, so the next equality cannot pass on two nulls.
        assertNotNull(sideOf("alice"));
        assertEquals(sideOf("alice"), sideOf("bob"));
    }

    @Test
    void joinRefusals() {
        buildArena();
        // bob enters a room on his own before the party forms, so he is busy when the leader tries
        // to join later.
        run("join alice", "join bob", "join carol", "tick 2", "bob: /bwb join 1v1");
        party("alice", "bob", "carol");
        // 5v5 is refused as an unknown mode; 1v1 is refused because three members cannot fit on
        // one side.
        run("alice: /p join 5v5", "alice: /p join 1v1");
        assertSaid("alice", "档位只有 1v1 / 2v2 / 3v3");
        assertSaid("alice", "3 人的组队进不了 1v1");
        // With carol kicked, the party size now fits 1v1, so the only remaining refusal is bob's
        // other room. alice is not placed either, which means the party joins all together or not
        // at all.
        run("alice: /p kick carol", "alice: /p join 1v1");
        assertSaid("alice", "bob 正在别的房间里");
        assertNull(roomOf("alice"));
    }

    @Test
    void warpPullsMembersIntoLeadersRoom() {
        buildArena();
        // alice is in the a1 room while bob stands far off at 50 70 50, so the warp has to move
        // him.
        run("join alice", "join bob", "tick 2", "alice: /bwb join 1v1", "bob tp world 50 70 50");
        run("alice: /p warp");
        assertSaid("alice", "你没在任何队伍里");
        run("alice: /p invite bob", "bob: /p accept", "bob: /p warp");
        assertSaid("bob", "只有队长");
        run("alice: /p warp");
        // The reply counts the members moved (1, bob) and the members already in the game.
        assertSaid("alice", "已把 1 名队员拉进你所在房间（1 人已入局）");
        assertSaid("bob", "队伍已传送到队长 alice 身边");
        assertSame(roomOf("alice"), roomOf("bob"));
        // The warp puts bob at alice's exact location, not just in her room.
        assertEquals(player("alice").getLocation(), player("bob").getLocation());
    }

    @Test
    void warpedMemberJoinsTheLeadersSideWhereMembersAlreadyStand() throws IOException {
        buildArena();
        // The arena is switched to 3v3 by editing arenas.yml and reloading, so a party of two can
        // join and still leave room for a third.
        editConfig("arenas.yml", "mode: 1v1", "mode: 3v3");
        run("join alice", "join bob", "join carol", "tick 2");
        party("alice", "bob");
        run("alice: /p join 3v3");
        // carol joins the party after the party is already in the room, so only the warp can bring
        // her in.
        party("alice", "carol");
        run("alice: /p warp");
        // The newcomer is placed on the side where the leader's members already stand.
        assertEquals(sideOf("alice"), sideOf("carol"));
        // bob, who is already in the room, must not be told he is in a room, so the warp leaves
        // such members alone.
        assertFalse(said("bob").contains("你已经在一个房间里了。"));
    }
}
