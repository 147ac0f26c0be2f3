/*
 * Routes players' inventory clicks to the plugin's menu managers and enforces the in-match item
 * rules. onClick applies its checks in a fixed order: tool storage in containers, armor-slot
 * removal, drops outside the window, clicks in the player's own inventory, then dispatch to the
 * first open menu among shop, enchant, generic menu, stats and mode selection. A player counts as
 * in a menu whenever any of these managers reports them as viewing. onInventoryOpen lets a room
 * veto container access with the same test it uses for breaking. onClose clears every view state,
 * so later clicks are no longer treated as menu clicks.
 */
package com.galranix;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * 背包监听器
 * 处理商店/附魔/菜单/统计/模式选择界面的点击, 以及对局中的容器与护甲限制
 */
public class InventoryClickListener implements Listener {

    private final BedWarsBO6 plugin;

    public InventoryClickListener(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /**
     * 判断物品是不是不允许丢出的道具(指南针/返回主大厅/选择队伍道具, 以及对局中的武器与护甲)
     */
    private boolean isGameItem(Player player, ItemStack item) {
        // A null item is never protected.
        if (item == null) return false;

        if (item.getType() == Material.COMPASS) return true; // 指南针
        // The lobby and team items are matched by a substring of the display name, so any diamond
        // or redstone torch whose name contains those words counts.
        if (item.getType() == Material.DIAMOND && item.hasItemMeta()) {
            String displayName = item.getItemMeta().getDisplayName();
            if (displayName != null && displayName.contains("返回主大厅")) {
                return true; // 返回主大厅道具
            }
        }
        if (item.getType() == Material.REDSTONE_TORCH_ON && item.hasItemMeta()) {
            String displayName = item.getItemMeta().getDisplayName();
            if (displayName != null && displayName.contains("选择队伍")) {
                return true; // 选择队伍道具
            }
        }

        // 对局中的武器/护甲也不允许丢出
        if (plugin.getGameManager().getPlayerRoom(player.getUniqueId()) != null) {
            String name = item.getType().name();
            if (name.endsWith("_SWORD") || name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                    || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")) {
                return true;
            }
        }
        return false;
    }

    /** 工具或剪刀 */
    private boolean isToolOrShears(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        return ShopManager.isTool(item.getType()) || item.getType() == Material.SHEARS;
    }

    /**
     * Types where a player could deposit items through a click; all other types, and null, return
     * false.
     */
    private boolean isChestLikeInventory(InventoryType type) {
        if (type == null) return false;
        switch (type) {
            case CHEST:
            case ENDER_CHEST:
            case DISPENSER:
            case DROPPER:
            case HOPPER:
            case FURNACE:
            case BREWING:
                return true;
            default:
                return false;
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        UUID uuid = player.getUniqueId();
        Inventory inv = event.getInventory();
        int slot = event.getRawSlot();

        // The same five checks are repeated for own-inventory clicks below; here they decide
        // whether the container rules apply.
        boolean inAnyMenu = plugin.getShopManager().hasViewState(uuid)
                || plugin.getEnchantManager().isViewing(uuid)
                || plugin.getMenuManager().isViewing(uuid)
                || plugin.getGameManager().getPendingPlayers().contains(uuid)
                || plugin.getStatsMenuManager().isViewing(uuid);

        // 未打开插件菜单时, 禁止把工具/剪刀放进箱子类容器
        if (!inAnyMenu && isChestLikeInventory(inv.getType())) {
            // The cursor item covers placing into a slot, and the slot item covers shift-clicks.
            // Because the slot item is used whenever the cursor is empty, picking up a tool
            // already inside such a container is refused too.
            ItemStack candidate = event.getCursor();
            if (candidate == null || candidate.getType() == Material.AIR) {
                candidate = event.getCurrentItem();
            }
            if (isToolOrShears(candidate)) {
                event.setCancelled(true);
                player.sendMessage(plugin.getMessageManager().formatMessage("tool-no-store"));
                return;
            }
        }

        // 对局中禁止从护甲栏取下护甲或用快捷方式移动护甲
        if (plugin.getGameManager().getPlayerRoom(uuid) != null
                && event.getSlotType() == InventoryType.SlotType.ARMOR
                && event.getCurrentItem() != null
                && event.getCurrentItem().getType() != Material.AIR) {
            // An empty cursor also counts as a move, since a plain click would pick the armor up.
            // Example: left-clicking a worn helmet with an empty cursor is cancelled, while
            // clicking it with an item on the cursor passes on.
            boolean isMove = event.getClick() == ClickType.SHIFT_LEFT
                    || event.getClick() == ClickType.SHIFT_RIGHT
                    || event.getClick() == ClickType.DOUBLE_CLICK
                    || event.getClick() == ClickType.NUMBER_KEY
                    || event.getCursor() == null || event.getCursor().getType() == Material.AIR;
            if (isMove) {
                event.setCancelled(true);
                return;
            }
        }

        // -999 is Bukkit's raw slot for a click outside the window, which drops the cursor item.
        if (slot == -999) {
            // 点击容器外部: 禁止丢出受保护的道具
            ItemStack thrown = event.getCurrentItem() != null ? event.getCurrentItem() : event.getCursor();
            if (isGameItem(player, thrown)) {
                event.setCancelled(true);
            }
            return;
        }

        // Raw slots at or past the top inventory's size belong to the player's own inventory; with
        // a 27-slot menu, raw slot 27 and above are the player's.
        if (slot >= inv.getSize()) {
            // 点击了自己的背包栏: 打开插件菜单时一律取消
            if (plugin.getShopManager().hasViewState(uuid)
                    || plugin.getEnchantManager().isViewing(uuid)
                    || plugin.getMenuManager().isViewing(uuid)
                    || plugin.getGameManager().getPendingPlayers().contains(uuid)
                    || plugin.getStatsMenuManager().isViewing(uuid)) {
                event.setCancelled(true);
            }
            return;
        }

        // Any other negative raw slot is ignored.
        if (slot < 0) return;

        // 商店
        if (plugin.getShopManager().hasViewState(uuid)) {
            event.setCancelled(true);
            boolean shift = event.getClick() == ClickType.SHIFT_LEFT
                    || event.getClick() == ClickType.SHIFT_RIGHT;
            // Only a plain RIGHT click sets the right-click flag; either shift click sets the
            // shift flag.
            plugin.getShopManager().handleClick(player, slot, event.getClick() == ClickType.RIGHT, shift);
            return;
        }

        // 附魔
        if (plugin.getEnchantManager().isViewing(uuid)) {
            event.setCancelled(true);
            plugin.getEnchantManager().handleClick(player, slot);
            return;
        }

        // 通用菜单
        if (plugin.getMenuManager().isViewing(uuid)) {
            event.setCancelled(true);
            String type = plugin.getMenuManager().getOpenMenu(uuid);
            String action = plugin.getMenuManager().getItemAt(player, slot);
            // The action string is parsed into a stance; an unknown action or a player with no
            // room casts no vote.
            if ("side_pick".equals(type) && action != null) {
                SideChooser.Stance stance = SideChooser.Stance.fromString(action);
                GameRoom room = plugin.getGameManager().getPlayerRoom(uuid);
                if (room != null && stance != null) {
                    room.getSideChooser().castVote(player, stance);
                }
            }
            // 选队菜单: 红/蓝 -> 加入对应队伍; 自动 -> 自动分配
            if ("team_select".equals(type) && action != null) {
                GameRoom room = plugin.getGameManager().getPlayerRoom(uuid);
                // Any action closes the inventory while the room accepts players, even one that is
                // not red, blue or auto; when the room does not accept players, the menu stays
                // open.
                if (room != null && room.isAcceptingPlayers()) {
                    if ("red".equals(action)) {
                        room.selectTeam(player, TeamColor.RED);
                    } else if ("blue".equals(action)) {
                        room.selectTeam(player, TeamColor.BLUE);
                    } else if ("auto".equals(action)) {
                        room.setAutoAssign(player);
                    }
                    player.closeInventory();
                }
            }
            return;
        }

        // 统计菜单
        if (plugin.getStatsMenuManager().isViewing(uuid)) {
            event.setCancelled(true);
            plugin.getStatsMenuManager().handleClick(player, slot);
            return;
        }

        // 模式选择菜单
        RoomManager gm = plugin.getGameManager();
        // Slots 11, 13 and 15 pick the three modes. Other slots are cancelled with no effect. The
        // inventory is closed before joining.
        if (gm.getPendingPlayers().contains(uuid)) {
            event.setCancelled(true);
            ArenaMode chosen = null;
            if (slot == 11) chosen = ArenaMode.ONE_V_ONE;
            else if (slot == 13) chosen = ArenaMode.TWO_V_TWO;
            else if (slot == 15) chosen = ArenaMode.THREE_V_THREE;
            if (chosen != null) {
                player.closeInventory();
                gm.join(player, chosen);
            }
        }
    }

    /**
     * 对局中只允许打开房间允许的容器方块
     */
    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null) return;

        // Holders that are not container blocks, such as a player inventory, give null.
        Location loc = getContainerLocation(event.getInventory().getHolder());
        if (loc == null) return; // 非容器方块 -> 放行

        // The break permission doubles as the open permission. A refused open sends the message
        // and does not reach the resource generators.
        if (!room.canBreakAt(player, loc)) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageManager().formatMessage("chest-not-yours"));
            return;
        }
        // 通知房间该容器已被打开
        room.getResourceGenerators().trackBlock(loc);
    }

    /**
     * 取容器所在的方块坐标: 双箱取左半坐标, 只认容器方块, 其它一律返回 null
     */
    private Location getContainerLocation(InventoryHolder holder) {
        // Both halves of a double chest resolve to the left half's location, so one permission
        // check covers the pair.
        if (holder instanceof DoubleChest) {
            InventoryHolder left = ((DoubleChest) holder).getLeftSide();
            return (left instanceof Chest) ? ((Chest) left).getLocation() : null;
        }
        if (holder instanceof BlockState) {
            BlockState state = (BlockState) holder;
            // Types not listed, such as ender chests and brewing stands, give null, so the room's
            // check is skipped for them.
            switch (state.getType()) {
                case CHEST:
                case TRAPPED_CHEST:
                case FURNACE:
                case BURNING_FURNACE:
                case DISPENSER:
                case DROPPER:
                case HOPPER:
                    return state.getLocation();
                default:
                    return null;
            }
        }
        return null;
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Each manager is cleared only if it reports a viewer; the pending-player entry is removed
        // unconditionally.
        if (plugin.getShopManager().hasViewState(uuid)) {
            plugin.getShopManager().clearViewState(uuid);
        }
        if (plugin.getEnchantManager().isViewing(uuid)) {
            plugin.getEnchantManager().forgetMenu(uuid);
        }
        if (plugin.getMenuManager().isViewing(uuid)) {
            plugin.getMenuManager().closeMenu(uuid);
        }
        if (plugin.getStatsMenuManager().isViewing(uuid)) {
            plugin.getStatsMenuManager().removeSession(uuid);
        }
        plugin.getGameManager().getPendingPlayers().remove(uuid);
    }
}
