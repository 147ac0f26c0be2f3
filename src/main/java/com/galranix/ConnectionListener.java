package com.galranix;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 连接监听器
 * 玩家加入时重新加入房间或送回大厅; 退出/被踢时清理玩家数据
 */
public class ConnectionListener implements Listener {

    private final BedWarsBO6 plugin;

    public ConnectionListener(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        // A null join message suppresses the broadcast.
        event.setJoinMessage(null);

        if (plugin.getPartyManager() != null) plugin.getPartyManager().onPlayerRejoin(player);

        // 延迟 2 tick: 仍属于房间则重新加入, 否则送回大厅
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // Two ticks after joining, the room is looked up again. The player may have
                // disconnected in between.
                if (!player.isOnline()) return;
                GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
                // Both the room lookup and room membership are required before rejoining. Anything
                // else sends the player to the lobby.
                if (room != null && room.containsPlayer(player.getUniqueId())) {
                    room.rejoin(player);
                } else {
                    plugin.getGameManager().resetToLobby(player);
                }
            }
        }, 2L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        event.setQuitMessage(null);
        removePlayerData(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        // Bukkit also fires a quit event after a kick, so this cleanup runs twice for a kicked
        // player and each call has to tolerate a repeat. A kick that another handler cancelled
        // leaves the player connected and is skipped.
        removePlayerData(event.getPlayer());
    }

    private void removePlayerData(Player player) {
        plugin.getGameManager().removePlayer(player);
        plugin.getScoreboardManager().removeBoard(player);
        plugin.getShopManager().clearViewState(player.getUniqueId());
        // The party manager may be null. Invites are cleared before onPlayerQuit.
        if (plugin.getPartyManager() != null) {
            plugin.getPartyManager().removeInvite(player.getUniqueId());
            plugin.getPartyManager().onPlayerQuit(player);
        }
    }
}
