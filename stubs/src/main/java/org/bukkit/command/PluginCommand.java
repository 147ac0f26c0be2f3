// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.command;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;

/** A command from plugin.yml; runs its executor, sends the usage when the executor returns false. */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Server side: made from the plugin.yml commands section. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean testPermission(CommandSender target) {
        if (getPermission() == null || getPermission().isEmpty()) return true;
        for (String p : getPermission().split(";")) {
            if (target.hasPermission(p)) return true;
        }
        String msg = getPermissionMessage();
        if (msg == null) {
            target.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this "
                    + "command. Please contact the server administrators if you believe that this is in error.");
        } else if (!msg.isEmpty()) {
            for (String line : msg.replace("<permission>", getPermission()).split("\n")) target.sendMessage(line);
        }
        return false;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || !testPermission(sender)) return true;
        if (executor == null) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    /** What the tab completer offers (null when there is none or it returns null). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? null : completer.onTabComplete(sender, this, alias, args);
    }
}
