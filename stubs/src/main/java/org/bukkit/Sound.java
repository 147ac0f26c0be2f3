// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit;

/** Sounds (1.8 names); playing one is only recorded. */
public enum Sound {
    AMBIENCE_THUNDER, LEVEL_UP, NOTE_PLING, NOTE_BASS, NOTE_STICKS, ORB_PICKUP, CLICK, ITEM_PICKUP,
    VILLAGER_YES, VILLAGER_NO, VILLAGER_HAGGLE, ENDERMAN_TELEPORT, ENDERDRAGON_GROWL, WITHER_DEATH,
    WITHER_SPAWN, ANVIL_USE, ANVIL_LAND, EXPLODE, CHICKEN_EGG_POP, SUCCESSFUL_HIT, FIREWORK_LAUNCH,
    HURT_FLESH, DIG_WOOL, CHEST_OPEN, CHEST_CLOSE, FIZZ, PORTAL_TRAVEL, BURP, DOOR_OPEN
}
