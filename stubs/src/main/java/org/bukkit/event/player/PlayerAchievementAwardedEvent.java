// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player is about to be awarded an achievement. */
public class PlayerAchievementAwardedEvent extends PlayerEvent implements Cancellable {
    public PlayerAchievementAwardedEvent(Player player) {
        super(player);
    }
}
