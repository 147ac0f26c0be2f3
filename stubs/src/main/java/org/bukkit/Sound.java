// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit;

/** Sounds (1.8 names); playing one is only recorded. */
public enum Sound {
    AMBIENCE_THUNDER, LEVEL_UP
}
