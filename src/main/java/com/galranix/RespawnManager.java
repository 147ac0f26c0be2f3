/*
 * Runs the death-and-respawn cycle during a round. onKill counts the death, credits an enemy
 * killer, stashes the inventory, then either starts a per-second countdown or eliminates the
 * player, based on remaining lives. Countdown tasks are keyed by UUID in respawnTasks, while
 * respawning marks players still waiting; scheduleRespawn reads that mark one tick later to choose
 * between spectator and revival. Revival rebuilds the kit and teleports to the team spawn, and the
 * equipment helpers are reused by the side-choose phase.
 */
package com.galranix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * 复活管理器：负责玩家击杀后的生命系统、复活倒计时、复活处理。
 */
public class RespawnManager {

    private final GameRoom room;
    /**
     * At most one timer per player; putting a new task only replaces the lookup, and only
     * cancelRespawn stops the old task, which is why the countdown cancels first.
     */
    private final Map<UUID, BukkitTask> respawnTasks = new HashMap<UUID, BukkitTask>();
    /**
     * Players still inside a countdown; cancelRespawn leaves this set alone, so each path that
     * ends a countdown removes the id itself.
     */
    private final Set<UUID> respawning = new HashSet<UUID>();

    public RespawnManager(GameRoom room) { this.room = room; }

    /** 新一轮重置所有人复活计数 */
    public void reset() {
        // Running timers are cancelled first, so a countdown from the previous round cannot revive
        // anyone into the new one.
        cancelAll();
        for (PlayerSession ps : room.getPlayers().values()) {
            TeamData td = room.getTeam(ps.getSide());
            ps.setLives(room.getLivesFor(td));
            ps.setEliminated(false);
        }
        room.broadcast(room.getPlugin().getMessageManager().formatMessage("respawn-reset",
                room.getPlugin().getConfigManager().getAttackerLives()));
    }

    /** 玩家死亡处理：扣生命 → 保存掉落物 → 启动复活倒计时或淘汰 */
    public void onKill(Player player, Player killer, List<ItemStack> dropped) {
        if (player == null) return;
        PlayerSession ps = room.getPlayerData(player.getUniqueId());
        if (ps == null) return;
        // 选边阶段：敌方击杀计入本队拼刀分，其余交给房间处理
        if (room.getState() == GameState.SIDE_CHOOSE) {
            PlayerSession kp = killer == null ? null : room.getPlayerData(killer.getUniqueId());
            if (kp != null && kp.getSide() != ps.getSide()) room.getSideChooser().recordKill(killer);
            room.handleSideDeath(player);
            return;
        }
        // Deaths outside a running round are ignored entirely, including stats.
        if (room.getState() != GameState.ROUND_RUNNING) return;

        ps.recordDeath();
        // 统计：记录死亡
        room.getPlugin().getStatsManager().recordDeath(player.getUniqueId());

        // 击杀者
        if (killer != null && killer != player) {
            PlayerSession kp = room.getPlayerData(killer.getUniqueId());
            if (kp != null && kp.getSide() != ps.getSide()) {
                kp.recordKill();
                // 统计：记录击杀
                room.getPlugin().getStatsManager().recordKill(killer.getUniqueId());
                room.getSideChooser().recordKill(killer);
            }
        }

        // 保存掉落物
        room.saveAndClearInventory(player, dropped);

        // Worked cases: lives -1 respawns with an ∞ hint and nothing is subtracted; lives 0
        // eliminates; lives 2 stores 1 and the countdown shows 1 remaining, so the next death
        // stores 0 and the one after that eliminates.
        int lives = ps.getLives(); // 负数表示无限复活
        if (lives < 0) {
            // 无限复活模式：无论生命值多少，都可以复活
            startRespawnCountdown(player, -1);
        } else if (lives <= 0) {
            eliminate(player);
        } else {
            ps.setLives(lives - 1);
            startRespawnCountdown(player, lives - 1);
        }
    }

    /**
     * remaining is only used for the title hint; a negative value shows ∞.
     */
    private void startRespawnCountdown(Player player, int remaining) {
        if (player == null || !player.isOnline()) return;
        final UUID id = player.getUniqueId();
        respawning.add(id);
        cancelRespawn(id);
        if (player.isDead()) {
            try {
                player.spigot().respawn();
            } catch (Throwable ignored) {
                // 忽略强制重生失败
            }
        } else {
            setSpectator(player);
        }
        // 复活间隔：按 Tick 配置换算为秒（向下取整，至少 1 秒）
        int respawnSeconds = Math.max(1, room.getPlugin().getConfigManager().getRespawnTick() / 20);
        final int[] count = new int[]{ respawnSeconds };
        final PlayerSession ps = room.getPlayerData(id);
        // Runs from the next tick and then every 20 ticks. With 3 seconds the titles read 3, 2 and
        // 1, and the fourth run finds the count at 0 and revives. Leaving the round, going offline
        // or losing the respawning mark stops the timer without reviving.
        BukkitTask task = room.getPlugin().getServer().getScheduler().runTaskTimer(room.getPlugin(), new Runnable() {
            @Override public void run() {
                if (!player.isOnline() || !respawning.contains(id)
                        || room.getState() != GameState.ROUND_RUNNING) {
                    cancelRespawn(id);
                    respawning.remove(id);
                    return;
                }
                if (count[0] <= 0) {
                    cancelRespawn(id);
                    respawning.remove(id);
                    ensureAlive(player);
                    return;
                }
                String hint = remaining < 0 ? "∞" : String.valueOf(remaining);
                TextUtils.sendTitle(player,
                        "§c" + (count[0]) + " §7秒后复活",
                        "§7剩余生命：§e" + hint);
                // 已淘汰则停止倒计时
                if (ps != null && ps.isEliminated()) {
                    cancelRespawn(id);
                    respawning.remove(id);
                    return;
                }
                count[0]--;
            }
        }, 0L, 20L);
        respawnTasks.put(id, task);
    }

    private void setSpectator(Player player) {
        if (player == null || !player.isOnline()) return;
        // 已死亡玩家不处理
        if (player.isDead()) return;
        player.setGameMode(GameMode.SPECTATOR);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        Arena m = room.getMap();
        Location wait = m != null ? m.getWaitSpawn() : null;
        if (wait != null) player.teleport(wait);
    }

    /**
     * Marks the session eliminated and takes the player out of the countdown before the room
     * checks whether the round is over, so that check sees the new state.
     */
    public void eliminate(Player player) {
        PlayerSession ps = room.getPlayerData(player.getUniqueId());
        if (ps != null) ps.setEliminated(true);
        respawning.remove(player.getUniqueId());
        cancelRespawn(player.getUniqueId());
        if (player.isOnline()) {
            player.sendMessage(room.getPlugin().getMessageManager().formatMessage("respawn-eliminated"));
            if (player.isDead()) {
                try { player.spigot().respawn(); } catch (Throwable ignored) {}
            }
            setSpectator(player);
        }
        // 淘汰后立即检查回合是否结束
        room.checkRoundEnd();
    }

    /** 在下一个 tick 处理玩家的复活状态 */
    public void scheduleRespawn(Player player) {
        cancelRespawn(player.getUniqueId());
        final UUID id = player.getUniqueId();
        Bukkit.getScheduler().runTaskLater(room.getPlugin(), new Runnable() {
            @Override public void run() {
                if (respawning.contains(id)) {
                    setSpectator(player);
                } else {
                    ensureAlive(player);
                }
            }
        }, 1L);
    }

    /** 确保玩家处于复活状态（生存模式等，若已死则强制复活） */
    private void ensureAlive(Player player) {
        if (player == null || !player.isOnline()) return;
        // A dead player is only forced to respawn, and the method returns; revive does not run in
        // this call.
        if (player.isDead()) {
            try {
                player.spigot().respawn();
            } catch (Throwable ignored) {}
            return;
        }
        revive(player);
    }

    private void revive(Player player) {
        if (player == null || !player.isOnline()) return;
        PlayerSession ps = room.getPlayerData(player.getUniqueId());
        if (ps == null) return;
        // Refuses to revive after the round has left ROUND_RUNNING or after elimination, which
        // covers timers or delayed tasks that fire late.
        if (room.getState() != GameState.ROUND_RUNNING || ps.isEliminated()) return;
        player.setGameMode(GameMode.SURVIVAL);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        // The inventory and armor are wiped before the weapon goes to slot 0, and the saved
        // loadout is then restored on top.
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        giveWeapon(player);
        room.restoreLoadout(player);
        room.getTrapManager().applyEnchants(player);
        // 传送到己方出生点
        Location sp = room.getSpawnOf(ps.getSide());
        if (sp != null) player.teleport(sp);
        player.sendMessage(room.getPlugin().getMessageManager().formatMessage("respawned"));
        room.updateScoreboard();
    }

    public void cancelRespawn(UUID id) {
        BukkitTask t = respawnTasks.remove(id);
        if (t != null) t.cancel();
    }

    public void cancelAll() {
        for (BukkitTask t : respawnTasks.values()) if (t != null) t.cancel();
        respawnTasks.clear();
        respawning.clear();
    }

    /* ================= 装备 ================= */

    /** 按队伍颜色给皮甲（带不可破坏） */
    public void equipArmor(Player player) {
        PlayerSession ps = room.getPlayerData(player.getUniqueId());
        TeamData td = ps == null ? null : room.getTeam(ps.getSide());
        if (td == null) return;
        org.bukkit.Color color = td.getTeam().getColor();

        // This order matches Bukkit's armor-contents order, which starts with boots.
        ItemStack[] armors = new ItemStack[4]; // boots, legs, chest, helmet
        Material[] mats = new Material[]{
            Material.LEATHER_BOOTS, Material.LEATHER_LEGGINGS,
            Material.LEATHER_CHESTPLATE, Material.LEATHER_HELMET
        };
        for (int i = 0; i < mats.length; i++) {
            ItemStack it = new ItemStack(mats[i]);
            org.bukkit.inventory.meta.LeatherArmorMeta meta = (org.bukkit.inventory.meta.LeatherArmorMeta) it.getItemMeta();
            if (meta != null) {
                meta.setColor(color);
                meta.spigot().setUnbreakable(true);
                it.setItemMeta(meta);
            }
            armors[i] = it;
        }
        player.getInventory().setArmorContents(armors);
    }

    /** 发放初始剑，材质由配置指定，无效时用木剑 */
    public void giveWeapon(Player player) {
        String mat = room.getPlugin().getConfigManager().getStarterSwordMaterial();
        // A material name that cannot be parsed falls back to a wooden sword.
        ItemStack sword = ItemUtils.parseMaterial(mat) == null
                ? new ItemStack(Material.WOOD_SWORD)
                : new ItemStack(ItemUtils.parseMaterial(mat));
        ItemMeta meta = sword.getItemMeta();
        if (meta != null) {
            meta.spigot().setUnbreakable(true);
            sword.setItemMeta(meta);
        }
        // 放到 0 号栏并选中
        player.getInventory().setItem(0, sword);
        player.getInventory().setHeldItemSlot(0);
    }

    /** 选边阶段装备：清空背包与护甲，发队伍皮甲，非相扑模式发武器，选中 0 号栏 */
    public void resetHotbar(Player player) {
        if (player == null || !player.isOnline()) return;
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        equipArmor(player);
        if (!room.getPlugin().getConfigManager().isSumoMode()) {
            giveWeapon(player);
        }
        // Selects slot 0 even in sumo mode, where no weapon was given.
        player.getInventory().setHeldItemSlot(0);
    }
}
