/*
 * Routes right clicks with the plugin's own items, and right clicks on entities, to the plugin's
 * managers. An item is recognised only when both its material matches and its display name
 * contains a fixed text. The compass, diamond and torch checks run in that order, and the first
 * match handles the click. Only the torch depends on room state: it opens the team_select menu
 * just while the player's room accepts players.
 */
package com.galranix;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * 道具监听器
 * 右键菜单指南针/返回主大厅/选择队伍道具, 以及右键本插件 NPC
 */
public class InventoryListener implements Listener {

    private final BedWarsBO6 plugin;

    public InventoryListener(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /** 按材质与显示名识别插件道具 */
    private boolean isItem(ItemStack item, Material type, String name) {
        if (item == null || item.getType() != type || !item.hasItemMeta()) return false;
        String displayName = item.getItemMeta().getDisplayName();
        return displayName != null && displayName.contains(name);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Left clicks and physical actions are ignored. Right clicks on air and on a block are
        // treated the same.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        RoomManager gm = plugin.getGameManager();
        // 菜单指南针
        if (isItem(item, Material.COMPASS, "菜单")) {
            event.setCancelled(true);
            gm.openStatsMenu(player);
            return;
        }
        // 返回主大厅
        if (isItem(item, Material.DIAMOND, "返回主大厅")) {
            event.setCancelled(true);
            gm.leave(player);
            return;
        }
        // 候场期选队
        if (isItem(item, Material.REDSTONE_TORCH_ON, "选择队伍")) {
            GameRoom room = gm.getPlayerRoom(player.getUniqueId());
            // With no room, or a room that has stopped accepting players, the event is left
            // uncancelled and no menu opens.
            if (room != null && room.isAcceptingPlayers()) {
                event.setCancelled(true);
                plugin.getMenuManager().openMenu(player, "team_select");
            }
        }
    }

    /** 右键本插件 NPC 时不打开村民交易界面 */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // The event is cancelled only when interact returns true. Otherwise the default
        // interaction goes ahead.
        if (plugin.getNpcManager().interact(event.getPlayer(), event.getRightClicked())) {
            event.setCancelled(true);
        }
    }
}
