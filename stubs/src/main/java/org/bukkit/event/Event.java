// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event;

/** Base of all events; delivered by the plugin manager to handlers whose parameter type matches. */
public abstract class Event {
    /** The state behind Cancellable's methods (only Cancellable events offer them). */
    boolean cancelled;

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
