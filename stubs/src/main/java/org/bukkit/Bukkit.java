// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static access to the one running Server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Server side: the server a new Server instance installs itself as. */
    public static void setServer(Server s) {
        // Unlike Bukkit, which throws UnsupportedOperationException when a server is already set,
        // this stub simply replaces it.
        server = s;
    }

    public static Logger getLogger() {
        // With no server set, this stub falls back to the logger named Minecraft, where Bukkit
        // itself would fail on the null server.
        return server == null ? Logger.getLogger("Minecraft") : server.getLogger();
    }

    public static Collection<? extends org.bukkit.entity.Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static org.bukkit.entity.Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static org.bukkit.entity.Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static org.bukkit.entity.Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static World createWorld(WorldCreator creator) {
        return server.createWorld(creator);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static int getSpawnRadius() {
        return server.getSpawnRadius();
    }
}
