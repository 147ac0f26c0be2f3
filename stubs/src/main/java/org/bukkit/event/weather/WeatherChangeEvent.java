// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

/** A world's rain starts or stops. */
public class WeatherChangeEvent extends WeatherEvent implements Cancellable {
    private final boolean to;

    public WeatherChangeEvent(World world, boolean to) {
        super(world);
        this.to = to;
    }

    public boolean toWeatherState() {
        return to;
    }
}
