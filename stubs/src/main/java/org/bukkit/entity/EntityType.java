// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.entity;

public enum EntityType {
    VILLAGER, PRIMED_TNT
}
