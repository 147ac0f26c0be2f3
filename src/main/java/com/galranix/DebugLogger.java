/*
 * Writes tagged messages to the plugin logger, rereading the config flags on every call so changed
 * debug settings apply without recreating this object; warnings and errors always print, while
 * debug, function and data lines need the matching flags.
 */
package com.galranix;

public class DebugLogger
{
    private final BedWarsBO6 plugin;

    public DebugLogger(BedWarsBO6 plugin)
    {
        this.plugin = plugin;
    }

    public boolean isDebugEnabled()
    {
        return plugin.getConfigManager().isDebugEnabled();
    }

    public void debug(String message)
    {
        if (isDebugEnabled())
        {
            plugin.getLogger().info("[DEBUG] " + message);
        }
    }

    public void warn(String message)
    {
        plugin.getLogger().warning("[DEBUG] " + message);
    }

    public void error(String message, Throwable error)
    {
        // The throwable must be non-null, since its class name and message are read.
        plugin.getLogger().severe("[DEBUG] " + message + " -> " + error.getClass().getSimpleName() + ": " + error.getMessage());
    }

    public void logFunc(String func, String detail)
    {
        if (isDebugEnabled() && plugin.getConfigManager().isFuncDebugEnabled())
        {
            plugin.getLogger().info("[FUNC] " + func + " | " + detail);
        }
    }

    public void logData(String message)
    {
        if (isDebugEnabled() && plugin.getConfigManager().isDataDebugEnabled())
        {
            plugin.getLogger().info("[DATA] " + message);
        }
    }

    /**
     * Shares the data flag rather than having one of its own; nanos are divided into milliseconds,
     * so 2_500_000 prints as 2.5ms.
     */
    public void timing(String label, long nanos)
    {
        if (isDebugEnabled() && plugin.getConfigManager().isDataDebugEnabled())
        {
            plugin.getLogger().info("[DATA] " + label + " | " + (nanos / 1_000_000.0D) + "ms");
        }
    }
}
