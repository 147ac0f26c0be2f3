// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Server side (not Bukkit API): constructs a plug-in's main class and switches it on and off. */
public final class StandInLoader {
    record Setup(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
    }

    static final ThreadLocal<Setup> PENDING = new ThreadLocal<>();

    /** Constructs the main class with the server, description, data folder and class loader set. */
    public static JavaPlugin construct(Server server, Class<? extends JavaPlugin> mainClass,
            PluginDescriptionFile description, File dataFolder) throws ReflectiveOperationException {
        PENDING.set(new Setup(server, description, dataFolder, mainClass.getClassLoader()));
        try {
            return mainClass.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
