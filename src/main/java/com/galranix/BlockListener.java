/*
 * Handles match events for players in a room: it cancels all damage to NPCs, remembers the last
 * player who hit each player, passes deaths and respawns to the room's respawn manager, and
 * eliminates players who fall off the sumo platform during the side-choose phase. onHit fills
 * lastAttacker and lastAttackTime as a pair. takeRecentAttacker then empties both on death, so
 * kill credit can go to a recent hitter when the game names no killer.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * 对局监听器
 * 死亡/复活交给房间的复活管理器, 记录最后攻击者用于击杀归属, 拼刀掉台淘汰, NPC 不受伤害
 */
public class BlockListener implements Listener {

    private final BedWarsBO6 plugin;
    /** 受害者 -> 最后攻击者 */
    private final Map<UUID, UUID> lastAttacker = new HashMap<UUID, UUID>();
    /** 受害者 -> 最后被攻击的时间(毫秒) */
    private final Map<UUID, Long> lastAttackTime = new HashMap<UUID, Long>();

    public BlockListener(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /** NPC 不受任何伤害 */
    @EventHandler(priority = EventPriority.HIGH)
    public void onNpcDamage(EntityDamageEvent event) {
        if (plugin.getNpcManager().isNpc(event.getEntity())) event.setCancelled(true);
    }

    /** 记录玩家的最后攻击者 */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only hits where both the victim and the damager are Player entities are tracked.
        if (!(event.getEntity() instanceof Player) || !(event.getDamager() instanceof Player)) return;
        UUID victim = event.getEntity().getUniqueId();
        lastAttacker.put(victim, event.getDamager().getUniqueId());
        lastAttackTime.put(victim, System.currentTimeMillis());
    }

    /** 取出并清除最后攻击者, 超过击杀归属时间则视为无 */
    private Player takeRecentAttacker(UUID victim) {
        // Both entries are removed before any check, so a stale attacker never carries over to a
        // later death.
        UUID attacker = lastAttacker.remove(victim);
        Long time = lastAttackTime.remove(victim);
        if (attacker == null || time == null) return null;
        long window = plugin.getConfigManager().getKillCreditSeconds() * 1000L;
        // With a 10-second setting the window is 10000 ms, so a hit made 12000 ms before the death
        // gives no credit.
        if (System.currentTimeMillis() - time > window) return null;
        // Gives null if the attacker is no longer online.
        return Bukkit.getPlayer(attacker);
    }

    /** 对局中死亡: 掉落物交给复活管理器, 不掉在地上 */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // Taken before the room check, so the entries are cleared even for deaths outside a room.
        Player recent = takeRecentAttacker(victim.getUniqueId());
        GameRoom room = plugin.getGameManager().getPlayerRoom(victim.getUniqueId());
        if (room == null) return;
        // The game's own killer wins, and the recorded attacker is only the fallback.
        Player killer = victim.getKiller() != null ? victim.getKiller() : recent;
        // The drops are copied before the event's list is cleared, because clear() empties that
        // same list.
        List<ItemStack> drops = new ArrayList<ItemStack>(event.getDrops());
        event.getDrops().clear();
        room.getRespawnManager().onKill(victim, killer, drops);
    }

    /** 对局中复活: 复活点为地图等待点, 并交给复活管理器 */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null) return;
        Location wait = room.getMap() == null ? null : room.getMap().getWaitSpawn();
        // Without a wait spawn, the event keeps its own respawn location.
        if (wait != null) event.setRespawnLocation(wait);
        room.getRespawnManager().scheduleRespawn(player);
    }

    /** 拼刀选边阶段: 低于擂台点超过配置高度即掉台淘汰 */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null || room.getState() != GameState.SIDE_CHOOSE) return;
        SumoController sumo = room.getSumoController();
        // Players already eliminated are skipped, so each fall is announced only once.
        if (!sumo.isActive() || sumo.isEliminated(player.getUniqueId())) return;
        Location sumoSpawn = room.getMap() == null ? null : room.getMap().getSumoSpawn();
        if (sumoSpawn == null) return;
        // For example, with a sumo spawn at y 64 and an offset of 5, moving below y 59 eliminates
        // the player.
        if (event.getTo().getY() < sumoSpawn.getY() - plugin.getConfigManager().getSumoFallOffset()) {
            sumo.eliminateAndAnnounce(player, true);
        }
    }
}
