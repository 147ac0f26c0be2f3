// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

/** A world's thunder starts or stops. */
public class ThunderChangeEvent extends WeatherEvent implements Cancellable {
    private final boolean to;

    public ThunderChangeEvent(World world, boolean to) {
        super(world);
        this.to = to;
    }

    public boolean toThunderState() {
        return to;
    }
}
