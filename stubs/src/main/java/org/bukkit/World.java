// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A world: a map of blocks (type and data byte; unset positions are air, or stone up to y=64 in a
 * flat world), block inventories of containers, entities, game rules and weather.
 */
public class World {
    private static final Set<String> GAME_RULES = Set.of("commandBlockOutput", "doDaylightCycle",
            "doEntityDrops", "doFireTick", "doMobLoot", "doMobSpawning", "doTileDrops", "keepInventory",
            "logAdminCommands", "mobGriefing", "naturalRegeneration", "randomTickSpeed",
            "reducedDebugInfo", "sendCommandFeedback", "showDeathMessages");

    private record Pos(int x, int y, int z) {
    }

    private record Cell(Material type, byte data) {
    }

    private final Server server;
    private final String name;
    private final boolean flat;
    private final Map<Pos, Cell> blocks = new HashMap<>();
    private final Map<Pos, Inventory> containers = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, String> gameRules = new HashMap<>();
    private Location spawn;
    private boolean autoSave = true;
    private boolean storm;
    private boolean thundering;

    /** Server side: worlds are made by the server (createWorld). */
    public World(Server server, String name, boolean flat) {
        this.server = server;
        this.name = name;
        this.flat = flat;
        this.spawn = new Location(this, 0.5, 65, 0.5);
    }

    public String getName() {
        return name;
    }

    // ---------------- blocks ----------------

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location loc) {
        return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /** The y just above the highest non-air block of the column (0 for an empty column). */
    public int getHighestBlockYAt(int x, int z) {
        int top = flat ? 64 : -1;
        for (Map.Entry<Pos, Cell> e : blocks.entrySet()) {
            Pos p = e.getKey();
            if (p.x == x && p.z == z) {
                if (e.getValue().type != Material.AIR) top = Math.max(top, p.y);
            }
        }
        while (top >= 0 && getTypeAt(x, top, z) == Material.AIR) top--;
        return top + 1;
    }

    /** Server side: the type stored at a position. */
    public Material getTypeAt(int x, int y, int z) {
        Cell c = blocks.get(new Pos(x, y, z));
        if (c != null) return c.type;
        return flat && y >= 0 && y <= 64 ? Material.STONE : Material.AIR;
    }

    /** Server side: the data byte stored at a position. */
    public byte getDataAt(int x, int y, int z) {
        Cell c = blocks.get(new Pos(x, y, z));
        return c == null ? 0 : c.data;
    }

    /** Server side: sets a block's type and data without events; a container gets a fresh inventory. */
    public void setBlockRaw(int x, int y, int z, Material type, byte data) {
        Pos p = new Pos(x, y, z);
        Cell old = blocks.get(p);
        blocks.put(p, new Cell(type, data));
        if (old == null || old.type != type) containers.remove(p);
    }

    /** Server side: the inventory of a container block (created on first use), or null. */
    public Inventory getContainerInventory(org.bukkit.inventory.InventoryHolder holder, int x, int y, int z) {
        Material type = getTypeAt(x, y, z);
        org.bukkit.event.inventory.InventoryType kind;
        switch (type) {
            case CHEST: case TRAPPED_CHEST: kind = org.bukkit.event.inventory.InventoryType.CHEST; break;
            case FURNACE: case BURNING_FURNACE: kind = org.bukkit.event.inventory.InventoryType.FURNACE; break;
            case DISPENSER: kind = org.bukkit.event.inventory.InventoryType.DISPENSER; break;
            case DROPPER: kind = org.bukkit.event.inventory.InventoryType.DROPPER; break;
            case HOPPER: kind = org.bukkit.event.inventory.InventoryType.HOPPER; break;
            default: return null;
        }
        return containers.computeIfAbsent(new Pos(x, y, z),
                p -> new Inventory(holder, kind, kind.getDefaultSize(), null));
    }

    // ---------------- entities ----------------

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy
                    && Math.abs(l.getZ() - loc.getZ()) <= dz) {
                out.add(e);
            }
        }
        return out;
    }

    /** Server side: entities enter and leave worlds through these. */
    public void addEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
    }

    public void removeEntity(Entity e) {
        entities.remove(e);
    }

    public Item dropItemNaturally(Location loc, ItemStack item) {
        Item it = new Item(loc.clone(), item);
        addEntity(it);
        return it;
    }

    public Entity spawnEntity(Location loc, EntityType type) {
        Location at = loc.clone();
        at.setWorld(this);
        Entity e;
        switch (type) {
            case VILLAGER: e = new Villager(at); break;
            case PRIMED_TNT: e = new TNTPrimed(at); break;
            default: throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        }
        addEntity(e);
        return e;
    }

    // ---------------- chunks, rules, weather ----------------

    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    public void loadChunk(int x, int z) {
    }

    public void setAutoSave(boolean value) {
        autoSave = value;
    }

    public boolean isGameRule(String rule) {
        return GAME_RULES.contains(rule);
    }

    public boolean setGameRuleValue(String rule, String value) {
        if (!isGameRule(rule) || value == null) return false;
        gameRules.put(rule, value);
        return true;
    }

    /** Fires WeatherChangeEvent when the state changes; a cancelled event keeps the weather. */
    public void setStorm(boolean hasStorm) {
        if (storm == hasStorm) return;
        WeatherChangeEvent ev = server.getPluginManager().callEvent(new WeatherChangeEvent(this, hasStorm));
        if (!ev.isCancelled()) storm = hasStorm;
    }

    /** Fires ThunderChangeEvent when the state changes; a cancelled event keeps the weather. */
    public void setThundering(boolean thunder) {
        if (thundering == thunder) return;
        ThunderChangeEvent ev = server.getPluginManager().callEvent(new ThunderChangeEvent(this, thunder));
        if (!ev.isCancelled()) thundering = thunder;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
