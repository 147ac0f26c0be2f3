// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A human: inventory, ender chest, game mode, the inventory it has open and the item on its cursor. */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, InventoryType.ENDER_CHEST, 27, null);
    private final InventoryView ownView = new InventoryView(new Inventory(this, InventoryType.CRAFTING, 5, null),
            inventory, this);
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;
    private ItemStack cursor;

    protected HumanEntity(String name, Location location, UUID uuid) {
        super(location, uuid);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        if (mode != null) gameMode = mode;
    }

    public ItemStack getItemInHand() {
        return inventory.getItemInHand();
    }

    public void setItemInHand(ItemStack item) {
        inventory.setItemInHand(item);
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getAmount() <= 0 ? null : item;
    }

    /** Opens an inventory (InventoryOpenEvent; the previous one is closed first); null if cancelled. */
    public InventoryView openInventory(Inventory inv) {
        return Bukkit.getServer().openInventory(this, inv);
    }

    /** Closes what is open (InventoryCloseEvent). */
    public void closeInventory() {
        Bukkit.getServer().closeInventory(this);
    }

    /** The open view, or the player's own inventory view when nothing is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    /** Server side: the opened view, null when none. */
    public InventoryView getOpenView() {
        return openView;
    }

    /** Server side. */
    public void setOpenView(InventoryView view) {
        openView = view;
    }
}
