/*
 * Checks the plugin's start, reload and stop behaviour against files in its data folder: the
 * config files written on enable, rooms emptied on reload, stats and the party cache written on
 * stop, and the periodic stats sync. It also restarts the server with a changed server.properties
 * to check for the spawn-protection warning, and runs ticks to drive the party cleanup and NPC
 * velocity tasks. Stats are read back from stats/stats.yml rather than from memory, so a test can
 * tell whether a write has happened.
 */
package com.galranix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/** Enable, reload and disable, the spawn-protection warning, background tasks. */
class LifecycleTest extends PluginTest {

    File data(String path) {
        // Resolves a path inside the plugin's data folder; callers check that it exists or read
        // it.
        return new File(plugin.getDataFolder(), path);
    }

    int statsKills(String name) {
        // Loads stats.yml from disk on every call and reads players.<uuid>.kills. The result is 0
        // when the key is absent, so it reflects only what has been written to the file.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(data("stats/stats.yml"));
        return y.getInt("players." + player(name).getUniqueId() + ".kills");
    }

    @Test
    void enableWritesTheSevenConfigFiles() {
        for (String f : new String[] {"config", "arenas", "scoreboard", "shop", "messages", "menus", "enchant"}) {
            assertTrue(data("config/" + f + ".yml").isFile(), f);
        }
    }

    @Test
    void reloadAnswersAndResetsTheRooms() {
        GameRoom room = startMatch();
        run("bwb reload");
        assertTrue(server.getConsoleSender().getMessages().contains("[BO6] 配置已重新加载。"));
        assertNull(plugin.getGameManager().getPlayerRoom(player("alice").getUniqueId()));
        assertEquals(GameState.WAITING, room.getState());
        assertTrue(room.getPlayers().isEmpty());
    }

    @Test
    void disableFlushesStatsAndSavesParties() throws Exception {
        run("join carol", "join dave", "carol: /party invite dave", "dave: /party accept");
        MatchHistoryTest.play(this, false);
        File parties = data("cache/partycache.yml");
        // Deleting the cache first proves that the stop writes the file again and that it is not
        // left over from an earlier save.
        assertTrue(parties.delete());
        // The kill from the played round is still only in memory before the stop.
        assertEquals(0, statsKills("alice"));
        server.stop();
        assertEquals(1, statsKills("alice"));
        assertTrue(Files.readString(parties.toPath()).contains("leader: " + player("carol").getUniqueId()));
    }

    @Test
    void storageSyncWritesDirtyStats() {
        MatchHistoryTest.play(this, false);
        assertEquals(0, statsKills("alice"));
        // After 200 ticks the background sync has run and written the changed record.
        run("tick 200");
        assertEquals(1, statsKills("alice"));
    }

    @Test
    void spawnProtectionIsWarnedAboutAtEnable() throws Exception {
        assertFalse(output().stream().anyMatch(l -> l.contains("spawn-protection=")));
        server.stop();
        // Writes server.properties in the work folder while the server is down, so the next start
        // reads spawn-protection=16.
        Files.writeString(new File(work, "server.properties").toPath(), "spawn-protection=16\n");
        server = Server.start(BedWarsBO6.class, work);
        assertTrue(output().stream().anyMatch(l -> l.startsWith("[WARNING]") && l.contains("spawn-protection=16")),
                () -> String.join("\n", output()));
    }

    @Test
    void offlinePartyMemberIsKickedByTheCleanupTask() throws Exception {
        File cfg = data("config/config.yml");
        // Cuts the offline kick time to one second; the reload below makes the new value take
        // effect.
        Files.writeString(cfg.toPath(), Files.readString(cfg.toPath())
                .replace("offline_kick_seconds: 300", "offline_kick_seconds: 1"));
        run("bwb reload", "join carol", "join dave", "carol: /party invite dave", "dave: /party accept", "quit dave");
        // The limit is measured in real time, so the test sleeps past one second before ticking
        // the cleanup task.
        Thread.sleep(1100);
        run("tick 600");
        assertSaid("carol", "dave 离线超过");
        // Only carol is left in the party once dave is removed.
        assertEquals(1, plugin.getPartyManager().getParty(player("carol").getUniqueId()).getMembers().size());
    }

    @Test
    void npcVelocityIsZeroedEverySecond() {
        run("join admin op", "admin: /bwb arena npc spawn shop");
        Entity npc = server.getDefaultWorld().getEntities().stream()
                .filter(e -> e instanceof Villager).findFirst().orElseThrow();
        npc.setVelocity(new Vector(1, 0.5, 0));
        // A full second of ticks lets the zeroing task run at least once.
        run("tick 20");
        assertEquals(0.0, npc.getVelocity().length());
    }
}
