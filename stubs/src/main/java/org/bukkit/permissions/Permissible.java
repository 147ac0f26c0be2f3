// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.permissions;

/** Something that holds permissions (plugin.yml defaults and op). */
public interface Permissible {
    boolean hasPermission(String name);
}
