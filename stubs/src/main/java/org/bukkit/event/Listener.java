// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event;

/** Marker for classes holding @EventHandler methods. */
public interface Listener {
}
