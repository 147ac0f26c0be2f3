/*
 * Runs per-game repeating tasks that produce iron, gold and, when enabled, diamond at the map's
 * generator points. Each output goes into the inventories of nearby living players or onto the
 * ground under a per-material cap. The class also records container blocks, which resetInventories
 * empties together with players' ender chests. startGenerators first cancels earlier tasks through
 * stopGenerators, so the task list holds only the current game's timers.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class ResourceGenerators {
    private final GameRoom game;
    /**
     * Timers created by startGenerators; stopGenerators cancels and clears them.
     */
    private final java.util.List<BukkitTask> generatorTasks = new ArrayList<>();
    /**
     * Block locations added through trackBlock; resetInventories empties their containers and then
     * forgets them.
     */
    private final Set<Location> trackedBlocks = new HashSet<>();

    public ResourceGenerators(GameRoom game) {
        this.game = game;
    }

    /**
     * 启动所有资源发电机。同时会清掉对局开始前残留在发电机范围内的掉落物，
     * 避免上一把/房间初始化时掉落物堆积。
     */
    public void startGenerators() {
        stopGenerators();
        final Arena map = game.getMap();
        if (map == null) {
            return;
        }
        // Leftover drops are cleared once before any timer is scheduled.
        for (Arena.GeneratorPoint generator : map.getGenerators()) {
            removeDroppedItems(generator.getLocation());
        }
        // 基础间隔再除以 speed：speed=2 表示资源提速 2 倍 = 间隔减半
        double speed = game.getPlugin().getConfigManager().getIronGoldSpeedRate();
        // A zero or negative rate falls back to 1, so the division below never divides by zero or
        // flips the sign.
        if (speed <= 0) {
            speed = 1.0D;
        }
        // For example, a base tick of 40 with speed 2 gives 20 ticks; with speed 3 it gives
        // round(13.33) = 13; the result is at least 1.
        final int base = Math.max(1,
                (int) Math.round(game.getPlugin().getConfigManager().getIronBaseTick() / speed));
        // Gold waits a multiple of the iron interval: base 20 with a gold-per-iron value of 4
        // gives 80 ticks.
        final int goldI = base * Math.max(1, game.getPlugin().getConfigManager().getGoldPerIron());
        for (Arena.GeneratorPoint generator : map.getGenerators()) {
            // Names are matched case-insensitively; any name other than GOLD or DIAMOND produces
            // iron, and diamond uses the base interval.
            final boolean gold = "GOLD".equalsIgnoreCase(generator.getName());
            final boolean diamond = "DIAMOND".equalsIgnoreCase(generator.getName());
            if (diamond && !game.getPlugin().getConfigManager().isBaseSpawnDiamond()) {
                continue;
            }
            final Material resource = gold ? Material.GOLD_INGOT : diamond ? Material.DIAMOND : Material.IRON_INGOT;
            final int interval = gold ? goldI : base;
            game.getPlugin().debug().logFunc("startGenerator()", generator.getName() + " 间隔=" + interval + "tick (提速x" + speed + ")");
            // The interval serves as both the first delay and the period.
            generatorTasks.add(Bukkit.getScheduler().runTaskTimer(game.getPlugin(), new Runnable() {
                @Override
                public void run() {
                    final Location location = generator.getLocation();
                    if (location == null || location.getWorld() == null) {
                        return;
                    }
                    trimDroppedItems(location, resource);
                    // The amount per cycle equals the number of active players; with none, nothing
                    // is handed out.
                    final int emit = game.countActivePlayers();
                    final List<Player> receivers = findNearbyPlayers(location);
                    if (receivers.isEmpty()) {
                        // 范围内没有可领取的玩家 ⇒ 掉地板
                        dropResource(resource, location, emit);
                        return;
                    }
                    // 多人：把发电量均分给每个在范围内的活人，塞进他们背包（溢出的才掉地）。
                    final int each = emit / receivers.size();
                    // Spreads the leftover units one each from the front: an emit of 5 for 2
                    // receivers gives each = 2 and remainder = 1, so the first gets 3 and the
                    // second gets 2.
                    final int remainder = emit - each * receivers.size();
                    for (int i = 0; i < receivers.size(); i++) {
                        final int give = each + (i < remainder ? 1 : 0);
                        if (give <= 0) {
                            continue;
                        }
                        final ItemStack stack = new ItemStack(resource, give);
                        final java.util.Map<Integer, ItemStack> leftover =
                                receivers.get(i).getInventory().addItem(stack);
                        for (ItemStack overflow : leftover.values()) {
                            if (overflow != null && overflow.getAmount() > 0) {
                                dropResource(resource, location, overflow.getAmount());
                            }
                        }
                    }
                }
            }, interval, interval));
        }
    }

    /** 立即清掉某发电机附近残留的掉落物。 */
    @SuppressWarnings("deprecation")
    private void removeDroppedItems(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        // Removes item entities of any material inside the 3-block box.
        for (Entity entity : location.getWorld().getNearbyEntities(location, 3.0, 3.0, 3.0)) {
            if (entity instanceof Item) {
                entity.remove();
            }
        }
    }

    /**
     * 发电机 3 格范围内、未被淘汰且非旁观的在线玩家。
     */
    private List<Player> findNearbyPlayers(Location location) {
        final List<Player> out = new ArrayList<>();
        if (location == null || location.getWorld() == null) {
            return out;
        }
        final double max = 3.0;
        final double max2 = max * max;
        for (Player p : game.getOnlinePlayers()) {
            // Skips offline, dead and spectating players, then players whose session is missing or
            // eliminated.
            if (p == null || !p.isOnline() || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            final PlayerSession s = game.getPlayerData(p.getUniqueId());
            if (s == null || s.isEliminated()) {
                continue;
            }
            // The world check must come first, because Location.distanceSquared throws when the
            // two locations are in different worlds.
            if (!location.getWorld().equals(p.getWorld())) {
                continue;
            }
            // A sphere of radius 3, compared as squared distance against 9.
            if (p.getLocation().distanceSquared(location) <= max2) {
                out.add(p);
            }
        }
        return out;
    }

    /** 发电机附近掉落物过多时移除多余的，最多保留 23 个，防止堆积。 */
    private void trimDroppedItems(Location location, Material resource) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        final List<Item> mine = new ArrayList<>();
        // Collects every item entity in the box, whatever its material.
        for (Entity e : location.getWorld().getNearbyEntities(location, 3.0, 3.0, 3.0)) {
            if (e instanceof Item) {
                mine.add((Item) e);
            }
        }
        // Removes from the end of the list in the order getNearbyEntities returned; 30 items
        // leaves 23 after 7 removals.
        while (mine.size() >= 24) {
            mine.remove(mine.size() - 1).remove();
        }
    }

    public void stopGenerators() {
        for (BukkitTask task : generatorTasks) {
            task.cancel();
        }
        // Clearing the list means a second call cancels nothing twice.
        generatorTasks.clear();
    }

    public void trackBlock(Location location) {
        if (location != null) {
            trackedBlocks.add(location);
        }
    }

    public void resetInventories() {
        for (PlayerSession data : game.getPlayers().values()) {
            Player player = data.getPlayer();
            if (player != null) {
                // Empties the ender chest of every session that still has a player.
                player.getEnderChest().clear();
            }
        }

        for (Location location : new ArrayList<Location>(trackedBlocks)) {
            // >> 4 turns a block coordinate into a chunk coordinate (x = -1 gives chunk -1);
            // unloaded chunks are skipped rather than loaded.
            if (location != null && location.getWorld() != null
                    && location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                BlockState state = location.getBlock().getState();
                // Only block states that hold an inventory are cleared; other blocks at tracked
                // locations are ignored.
                if (state instanceof InventoryHolder) {
                    ((InventoryHolder) state).getInventory().clear();
                }
            }
        }
        trackedBlocks.clear();
    }

    /** 单种资源在周边最多允许堆多少个；超过则发电机不再吐新掉落，避免地板被铁/金/钻刷崩。 */
    public int spawnLimit(Material resource) {
        if (resource == null) {
            return 0;
        }
        // A return of 0 means no cap in dropResource; this covers null and any other material.
        switch (resource) {
            case IRON_INGOT: return game.getPlugin().getConfigManager().getIronDropLimit();
            case GOLD_INGOT: return game.getPlugin().getConfigManager().getGoldDropLimit();
            case DIAMOND: return game.getPlugin().getConfigManager().getDiamondDropLimit();
            default: return 0;
        }
    }

    /**
     * 向 location 上方生成自然掉落的资源。当范围内同类资源已达上限时，新资源不再生成。
     * @return 是否生成了掉落物 (false=被限流丢弃)
     */
    public boolean dropResource(Material resource, Location location, int amount) {
        if (location == null || location.getWorld() == null || amount <= 0) {
            return false;
        }
        final int cap = spawnLimit(resource);
        if (cap > 0) {
            final int current = countNearbyItems(location, resource);
            if (current >= cap) {
                return false;
            }
            // Clamps to the remaining room: with cap 64, 60 nearby and an amount of 10, only 4 are
            // dropped.
            if (current + amount > cap) {
                amount = cap - current;
            }
        }
        // Spawned half a block above the point; dropItemNaturally adds a small random offset.
        location.getWorld().dropItemNaturally(location.clone().add(0, 0.5, 0), new ItemStack(resource, amount));
        return true;
    }

    /** 给 location 周围统计同材质的掉落物总数，用来做限流门。 */
    private int countNearbyItems(Location location, Material resource) {
        int total = 0;
        for (Entity entity : location.getWorld().getNearbyEntities(location, 3.0, 3.0, 3.0)) {
            // Sums stack amounts rather than counting entities, and skips entities already dead.
            if (!(entity instanceof Item) || entity.isDead()) {
                continue;
            }
            final ItemStack stack = ((Item) entity).getItemStack();
            if (stack != null && stack.getType() == resource) {
                total += stack.getAmount();
            }
        }
        return total;
    }

    /** 清除玩家周围 8 格内的掉落物。 */
    @SuppressWarnings("deprecation")
    public static void clearDropsAround(Player player) {
        // Static, so it can be called without a ResourceGenerators instance; it removes items of
        // any material inside an 8-block box around the player.
        if (player == null || player.getWorld() == null) {
            return;
        }
        for (Entity entity : player.getNearbyEntities(8.0, 8.0, 8.0)) {
            if (entity instanceof Item) {
                entity.remove();
            }
        }
    }
}
