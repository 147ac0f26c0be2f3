package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.host.ConsoleHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with BedWarsBO6 enabled from its shipped resources in a temporary
 * folder, and drives it with the console host's lines.
 */
abstract class PluginTest {
    @TempDir
    File work;
    Server server;
    BedWarsBO6 plugin;

    @BeforeEach
    void startServer() {
        server = Server.start(BedWarsBO6.class, work);
        plugin = (BedWarsBO6) server.getPlugin();
    }

    @AfterEach
    void stopServer() {
        server.stop();
        assertTrue(server.errors().isEmpty(), () -> "errors: " + server.errors());
    }

    /** Runs console-host lines, e.g. "alice: /bwb join 1v1" or "tick 20". */
    void run(String... lines) {
        for (String line : lines) ConsoleHost.run(server, line);
    }

    Player player(String name) {
        return server.player(name);
    }

    /** Everything the player was sent since joining (or the last clear), colours stripped. */
    String said(String name) {
        return player(name).getMessages().stream().collect(Collectors.joining("\n"));
    }

    void assertSaid(String name, String text) {
        String all = said(name);
        if (!all.contains(text)) fail(name + " was not sent \"" + text + "\" but:\n" + all);
    }

    /** A complete 1v1 arena "a1" in the default world, saved; the admin leaves afterwards. */
    void buildArena() {
        run("join admin op",
                "admin: /bwb arena create a1 1v1",
                "admin tp world 0 70 0", "admin: /bwb arena setwaitlobby a1",
                "admin: /bwb arena setsumo a1",
                "admin tp world -5 65 0", "admin: /bwb arena setsumo a1 red",
                "admin tp world 5 65 0", "admin: /bwb arena setsumo a1 blue",
                "admin tp world -20 65 0", "admin: /bwb arena setspawn a1 att",
                "admin tp world 20 65 0", "admin: /bwb arena setspawn a1 def",
                "setblock world 22 65 0 BED", "admin tp world 22 65 0", "admin: /bwb arena setbed a1 def",
                "admin tp world -18 65 2", "admin: /bwb arena addgen a1 iron", "admin: /bwb arena addgen a1 gold",
                "admin tp world 18 65 2", "admin: /bwb arena addgen a1 iron", "admin: /bwb arena addgen a1 gold",
                "admin: /bwb arena save", "quit admin");
    }

    /** Arena, two players joined 1v1, the lobby countdown run out: the side phase has begun. */
    GameRoom startMatch() {
        buildArena();
        run("join alice", "join bob", "alice: /bwb join 1v1", "bob: /bwb join 1v1", "tick 240");
        return plugin.getGameManager().getPlayerRoom(player("alice").getUniqueId());
    }

    /** Arena a1 as 2v2, p1-p4 joined, the lobby countdown run out: the side phase has begun. */
    GameRoom startMatch2v2() throws IOException {
        buildArena();
        editConfig("arenas.yml", "mode: 1v1", "mode: 2v2");
        String[] names = {"p1", "p2", "p3", "p4"};
        for (String n : names) run("join " + n);
        run("tick 5");
        for (String n : names) run(n + ": /bwb join 2v2");
        run("tick 240");
        return plugin.getGameManager().getPlayerRoom(player("p1").getUniqueId());
    }

    /** startMatch, then bob dies in the sumo and alice's team votes attack: round 1 is running. */
    GameRoom round() {
        GameRoom room = startMatch();
        run("bob die alice", "alice: /bwb choose attack", "tick 320");
        assertEquals(GameState.ROUND_RUNNING, room.getState());
        return room;
    }

    /** Replaces text in a file of the data folder's config/, then reloads the plug-in. */
    void editConfig(String file, String... fromTo) throws IOException {
        Path path = new File(plugin.getDataFolder(), "config/" + file).toPath();
        String text = Files.readString(path);
        for (int i = 0; i < fromTo.length; i += 2) {
            assertTrue(text.contains(fromTo[i]), fromTo[i]);
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.writeString(path, text);
        run("bwb reload");
    }

    List<String> output() {
        return server.output();
    }
}
