/*
 * Guards the worlds used by game rooms against block changes outside the match rules. Break and
 * place handlers find the room through the acting player, while explosion, fluid, fire and TNT
 * handlers scan every room for one whose map names the world or has a point in it. Blocks placed
 * or flooded during a round are passed to the room's recordBlock, and only blocks the room reports
 * as recorded may be broken or blown up. Explosion lists are also trimmed by a voxel ray walk that
 * lets glass shield the blocks behind it. The weather handlers stop rain and thunder from starting
 * in arena, room and lobby worlds.
 */
package com.galranix;

import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.util.Vector;

/**
 * 方块保护监听器
 * 对局中只允许在对战阶段放置方块, 只有被记录的方块才能被破坏或炸毁;
 * 游戏世界内屏蔽燃烧/蔓延, 受保护世界屏蔽降雨与雷暴
 */
public class BlockProtectionListener implements Listener {

    private final BedWarsBO6 plugin;

    public BlockProtectionListener(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /**
     * 游戏世界内 TNT 的爆炸半径取配置值
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        if (!(event.getEntity() instanceof TNTPrimed)) return;
        if (getGameAtWorld(event.getEntity().getWorld()) == null) return;
        // Runs only for primed TNT in a world that some room owns; the configured power is cast to
        // float for the radius.
        event.setRadius((float) plugin.getConfigManager().getTntPower());
    }

    /**
     * 获取玩家所在的游戏
     */
    private GameRoom getGameOfPlayer(Player player) {
        return plugin.getGameManager().getPlayerRoom(player.getUniqueId());
    }

    /**
     * 世界是否属于某个游戏房间
     */
    private boolean isInGameWorld(GameRoom game, World world) {
        // A room without a map owns no world.
        if (game.getMap() == null) return false;
        String wname = world.getName();
        // 按地图声明的世界名
        if (wname.equalsIgnoreCase(game.getMap().getWorld())) return true;
        // 或地图各点位于这个世界
        Location[] locs = new Location[]{
            game.getMap().getSpawn(), game.getMap().getWaitSpawn(),
            game.getMap().getSumoSpawn(), game.getMap().getRedLocation(),
            game.getMap().getBlueLocation(), game.getMap().getAttackSpawn(),
            game.getMap().getDefenseSpawn(), game.getMap().getBed(), game.getMap().getWaitLobby()
        };
        // The declared world name is not the only test: a room also owns any world that holds one
        // of its map points. Null points and points with no world are skipped.
        for (Location l : locs) {
            if (l == null || l.getWorld() == null) continue;
            if (wname.equalsIgnoreCase(l.getWorld().getName())) return true;
        }
        return false;
    }

    /**
     * 找到拥有这个世界的游戏
     */
    private GameRoom getGameAtWorld(World world) {
        // Returns the first match in getAllRooms order, so if two rooms share a world, only the
        // earlier one is ever used here.
        for (GameRoom game : plugin.getGameManager().getAllRooms()) {
            if (isInGameWorld(game, world)) return game;
        }
        return null;
    }

    /**
     * 游戏是否处于对战阶段
     */
    private boolean isRoundRunning(Player player, GameRoom game) {
        // A null room gives false, so callers can pass the result of a failed lookup directly.
        return game != null && game.getState() == GameState.ROUND_RUNNING;
    }

    /**
     * 非游戏世界一律允许; 游戏世界需要处于建筑模式
     */
    private boolean canBuildIn(Player player, World world) {
        // This is reached only for players who are not in a room. In a room's world they may build
        // only when a build manager exists and reports them as building.
        if (getGameAtWorld(world) == null) return true; // 非游戏世界不在这里管
        if (plugin.getBuildManager() != null && plugin.getBuildManager().isBuilding(player)) return true;
        return false;
    }

    /**
     * 破坏: 床交给游戏处理; 对战阶段只允许破坏有记录的方块
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        GameRoom game = getGameOfPlayer(player);
        Block block = event.getBlock();

        if (game == null) {
            if (!canBuildIn(player, block.getWorld())) {
                event.setCancelled(true);
                player.sendMessage(plugin.getMessageManager().formatMessage("build-disabled"));
            }
            return;
        }
        // 床: 取消原版破坏, 由游戏处理
        if (BedUtils.isBed(block)) {
            event.setCancelled(true);
            game.handleBlockBreak(block, player);
            return;
        }
        // Inside the player's own room, any break outside the running round is cancelled without a
        // message.
        if (!isRoundRunning(player, game)) {
            event.setCancelled(true);
            return;
        }

        // 只允许破坏有记录的方块
        if (game.isRecorded(block)) {
            // Recorded blocks break normally; all other blocks, including the map itself, fall
            // through to the cancel below.
            return;
        }
        event.setCancelled(true);
    }

    /**
     * 放置: 对战阶段且不在 NPC 附近(或处于建筑模式)时允许, 并记录被替换的方块
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        GameRoom game = getGameOfPlayer(player);

        if (game == null) {
            if (!canBuildIn(player, event.getBlock().getWorld())) {
                event.setCancelled(true);
                player.sendMessage(plugin.getMessageManager().formatMessage("build-disabled"));
            }
            return;
        }
        if (!isRoundRunning(player, game)) {
            event.setCancelled(true);
            return;
        }

        // `&&` binds tighter than `||`, so this reads as (building) OR (more than 3.0 blocks from
        // any NPC).
        if (plugin.getBuildManager() != null && plugin.getBuildManager().isBuilding(player)
                || !plugin.getNpcManager().isNearNpc(event.getBlock().getLocation(), 3.0)) {
            // The state recorded is the one the new block replaced (for example air), not the
            // placed block.
            game.recordBlock(event.getBlockReplacedState());
            // 放置的 TNT 一 tick 后自动点燃
            if (event.getBlock().getType() == Material.TNT) {
                final Block tnt = event.getBlock();
                // The one-tick delay lets the placement finish first. run() checks the type again
                // because the block may have been broken or changed in that tick. The entity
                // spawns at the block centre with a 60-tick fuse, which is 3 seconds at 20 ticks
                // per second.
                Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                    @Override
                    public void run() {
                        if (tnt.getType() != Material.TNT) return;
                        tnt.setType(Material.AIR);
                        TNTPrimed e = (TNTPrimed) tnt.getWorld()
                                .spawnEntity(tnt.getLocation().add(0.5, 0.5, 0.5), EntityType.PRIMED_TNT);
                        e.setFuseTicks(60);
                    }
                }, 1L);
            }
            return;
        }
        // 拒绝放在 NPC 附近
        event.setCancelled(true);
        player.sendMessage(plugin.getMessageManager().formatMessage("npc-area-protected"));
    }

    /**
     * 爆炸: 只炸毁有记录的方块
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onExplode(EntityExplodeEvent event) {
        filterExplosion(event.getLocation(), event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        // A block explosion has no entity location, so the centre of the exploding block serves as
        // the ray origin.
        filterExplosion(event.getBlock().getLocation().add(0.5, 0.5, 0.5), event.blockList());
    }

    /**
     * 从爆炸列表中移除床、玻璃、被玻璃挡住的方块以及没有记录的方块
     */
    private void filterExplosion(Location origin, List<Block> blocks) {
        GameRoom game = getGameAtWorld(origin.getWorld());
        // An explosion outside every room's world keeps its vanilla block list.
        if (game == null) return;
        // Removing through the iterator edits the event's own list, which decides what is
        // destroyed. The checks run in order, so a recorded block behind glass still survives.
        Iterator<Block> it = blocks.iterator();
        while (it.hasNext()) {
            Block b = it.next();
            // 床不会被炸毁
            if (BedUtils.isBed(b)) {
                it.remove();
                continue;
            }
            // 玻璃类一律防爆（不管记录来源）
            if (isGlassBlock(b.getType())) { it.remove(); continue; }
            // 与爆心之间有玻璃挡着时, 该格也不爆破
            if (isShieldedFromBlast(origin, b)) { it.remove(); continue; }
            // 只允许有记录的方块被炸毁
            if (game.isRecorded(b)) continue;
            it.remove();
        }
    }

    /**
     * 目标方块与爆心之间是否有玻璃
     * 用 DDA 沿 原点->目标方块中心 的射线遍历各格, 起点所在格与目标格不检查,
     * 一旦遇到玻璃即视为被遮挡(不爆破)
     */
    private static boolean isShieldedFromBlast(Location origin, Block target) {
        if (origin == null || target == null) return false;
        World w = origin.getWorld();
        // Null inputs, a missing world, or a target in another world all count as not shielded.
        if (w == null || target.getWorld() != w) return false;

        Vector ov = origin.toVector();
        Vector tv = target.getLocation().add(0.5, 0.5, 0.5).toVector();
        Vector dir = tv.clone().subtract(ov);
        double len = dir.length();
        if (len < 1e-6) return false; // 原点就在目标里, 不视为遮挡
        // After normalising, t is measured in blocks, so it can be compared with len directly.
        dir.multiply(1.0 / len);

        int tx = (int) Math.floor(tv.getX());
        int ty = (int) Math.floor(tv.getY());
        int tz = (int) Math.floor(tv.getZ());
        int cx = (int) Math.floor(ov.getX());
        int cy = (int) Math.floor(ov.getY());
        int cz = (int) Math.floor(ov.getZ());

        // For a zero component the step sign does not matter: that axis keeps tMax at
        // Double.MAX_VALUE and is never chosen.
        int stepX = dir.getX() > 0 ? 1 : -1;
        int stepY = dir.getY() > 0 ? 1 : -1;
        int stepZ = dir.getZ() > 0 ? 1 : -1;

        // Each tMax is the ray distance to the first cell boundary on that axis, and each tDelta
        // is the distance between later boundaries.
        double tMaxX = distanceToBoundary(ov.getX(), dir.getX());
        double tMaxY = distanceToBoundary(ov.getY(), dir.getY());
        double tMaxZ = distanceToBoundary(ov.getZ(), dir.getZ());
        double tDeltaX = dir.getX() == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.getX());
        double tDeltaY = dir.getY() == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.getY());
        double tDeltaZ = dir.getZ() == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dir.getZ());

        double t = 0;
        boolean first = true;
        // Trace: origin (0.5,0.5,0.5) and target block (3,0,0) give dir (1,0,0), len 3, tMaxX 0.5.
        // Cells 1 and 2 are checked. Cell 3 is the target and is skipped. Stepping to cell 4 sets
        // t to 3.5 and ends the loop.
        while (t <= len) {
            // The origin cell is skipped through first, and the target cell through the coordinate
            // match, so the glass being checked is never the exploding or the hit block itself.
            if (!first && !(cx == tx && cy == ty && cz == tz)
                    && isGlassBlock(w.getBlockAt(cx, cy, cz).getType())) {
                return true; // 有玻璃挡在爆心与目标之间 -> 该格不爆破
            }
            first = false;
            // On ties the later axis steps, so a ray crossing a corner exactly moves one axis per
            // iteration.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) { cx += stepX; t = tMaxX; tMaxX += tDeltaX; }
                else { cz += stepZ; t = tMaxZ; tMaxZ += tDeltaZ; }
            } else if (tMaxY < tMaxZ) {
                cy += stepY; t = tMaxY; tMaxY += tDeltaY;
            } else {
                cz += stepZ; t = tMaxZ; tMaxZ += tDeltaZ;
            }
        }
        return false;
    }

    /** DDA 辅助: 距离下一格边界的参数距离 */
    private static double distanceToBoundary(double pos, double dir) {
        if (dir == 0) return Double.MAX_VALUE;
        double floor = Math.floor(pos);
        // Example: pos 2.3 with dir 0.5 gives (3 - 2.3) / 0.5 = 1.4; with dir -0.5 it gives (2.3 -
        // 2) / 0.5 = 0.6.
        return dir > 0
                ? (floor + 1.0 - pos) / dir
                : (pos - floor) / (-dir);
    }

    /** 某材质是否防爆玻璃（含彩色玻璃与玻璃板） */
    private static boolean isGlassBlock(Material mat) {
        // Full blocks and panes, plain or stained, all count.
        return mat == Material.GLASS
                || mat == Material.STAINED_GLASS
                || mat == Material.THIN_GLASS
                || mat == Material.STAINED_GLASS_PANE;
    }

    /**
     * 游戏世界内水/岩浆流动时, 记录被流到的方块
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFromTo(BlockFromToEvent event) {
        // At MONITOR with ignoreCancelled, only flows that actually happen are recorded. The
        // source must be water or lava, still or flowing. The destination's state from before the
        // fluid enters is recorded, just as onPlace records the replaced state.
        Material mat = event.getBlock().getType();
        if (mat != Material.WATER && mat != Material.STATIONARY_WATER
                && mat != Material.LAVA && mat != Material.STATIONARY_LAVA) return;
        GameRoom game = getGameAtWorld(event.getBlock().getWorld());
        if (game == null) return;
        game.recordBlock(event.getToBlock().getState());
    }

    /**
     * 游戏世界内禁止方块燃烧与蔓延
     */
    @EventHandler
    public void onBurn(BlockBurnEvent event) {
        // This applies in every room's world whatever the room's state, unlike the break and place
        // rules.
        if (getGameAtWorld(event.getBlock().getWorld()) != null) event.setCancelled(true);
    }

    @EventHandler
    public void onSpread(BlockSpreadEvent event) {
        // Every spread event in those worlds is cancelled, not only fire.
        if (getGameAtWorld(event.getBlock().getWorld()) != null) event.setCancelled(true);
    }

    /** 该世界是否需要屏蔽天气(竞技场世界、游戏房间世界与大厅世界) */
    private boolean isProtectedWorld(World world) {
        if (world == null) return false;
        // Arena worlds are matched by name through the arena manager, before the room scan and the
        // two lobby names.
        if (plugin.getArenaManager().findArenaByWorld(world.getName()) != null) return true;
        for (GameRoom game : plugin.getGameManager().getAllRooms()) {
            if (isInGameWorld(game, world)) return true;
        }
        // 大厅世界
        ConfigManager cfg = plugin.getConfigManager();
        String mainLobby = cfg.getMainLobbyWorld();
        if (mainLobby != null && world.getName().equalsIgnoreCase(mainLobby)) return true;
        // The lobby name comparison is case-insensitive; a null name gives false rather than an
        // exception.
        return world.getName().equalsIgnoreCase(cfg.getLobbyWorld());
    }

    /** 受保护世界阻止开始降雨 */
    @EventHandler
    public void onWeatherChange(WeatherChangeEvent event) {
        // toWeatherState true means rain is starting; that is the only change blocked.
        if (!event.toWeatherState()) return; // 只屏蔽下雨, 转晴放行
        if (isProtectedWorld(event.getWorld())) event.setCancelled(true);
    }

    /** 受保护世界阻止开始雷暴 */
    @EventHandler
    public void onThunderChange(ThunderChangeEvent event) {
        if (!event.toThunderState()) return;
        if (isProtectedWorld(event.getWorld())) event.setCancelled(true);
    }
}
