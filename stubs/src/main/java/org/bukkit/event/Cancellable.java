// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event;

/** An event a handler can cancel; implemented only by events, whose flag it keeps. */
public interface Cancellable {
    default boolean isCancelled() {
        return ((Event) this).cancelled;
    }

    default void setCancelled(boolean cancel) {
        ((Event) this).cancelled = cancel;
    }
}
