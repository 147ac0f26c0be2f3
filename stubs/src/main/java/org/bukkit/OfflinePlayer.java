// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit;

import java.util.UUID;

/** A player known by name, online or not. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
