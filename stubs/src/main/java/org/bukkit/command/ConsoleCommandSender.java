// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.command;

import org.bukkit.Server;

/** The server console: has every permission; what it is sent is printed with colours stripped. */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final java.util.List<String> messages = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** Server side. */
    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.deliver(message, messages, "");
    }

    /** Host/test: what the console was sent, colour codes stripped. */
    public java.util.List<String> getMessages() {
        return new java.util.ArrayList<>(messages);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
