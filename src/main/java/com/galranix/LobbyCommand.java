package com.galranix;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * 回到选图大厅；若在对局中则交给游戏管理器处理离开。
 */
public class LobbyCommand implements CommandExecutor {
    private final BedWarsBO6 plugin;

    public LobbyCommand(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        Player player = (Player) sender;
        // A player still in a match goes through leave so the match handles the departure.
        // Only players outside any match are sent straight to the lobby.
        if (plugin.getGameManager().getPlayerRoom(player.getUniqueId()) != null) {
            plugin.getGameManager().leave(player);
        } else {
            plugin.getGameManager().sendToLobby(player);
            player.sendMessage("§a你已回到选图大厅，右键指南针打开 §e菜单§a（个人数据 / 选择档位）。");
        }
        return true;
    }
}
