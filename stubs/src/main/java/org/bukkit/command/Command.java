// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.command;

/** A command (the plug-in's executors receive it; plugin.yml commands are PluginCommands). */
public abstract class Command {
}
