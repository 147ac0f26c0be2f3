// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player is about to be kicked (the stand-in kicks no one). */
public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    public PlayerKickEvent(Player playerKicked) {
        super(playerKicked);
    }
}
