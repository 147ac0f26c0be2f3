/*
 * Keeps players who are not in any room from taking damage or getting hungry, and returns them to
 * the lobby when void damage hits them. Both handlers use the same room test, so players in a
 * match are left alone; achievement messages are cancelled for everyone.
 */
package com.galranix;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerAchievementAwardedEvent;

/**
 * 生存状态监听器
 * 不在对局中的玩家屏蔽伤害与饥饿, 掉入虚空时送回大厅; 全局屏蔽成就提示
 */
public class SurvivalListener implements Listener {

    private final BedWarsBO6 plugin;

    public SurvivalListener(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /** 玩家是否不在任何对局中 */
    private boolean isOutsideGame(Player player) {
        // With no game manager this gives false, so the events pass untouched.
        return plugin.getGameManager() != null
                && plugin.getGameManager().getPlayerRoom(player.getUniqueId()) == null;
    }

    /** 对局外屏蔽伤害, 虚空伤害时送回大厅 */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        if (!isOutsideGame(player)) return;
        event.setCancelled(true);
        // Setting the damage to zero as well means no damage applies even if a later handler
        // undoes the cancel.
        event.setDamage(0.0D);
        // 虚空掉落 -> 传送回大厅
        if (event.getCause() == EntityDamageEvent.DamageCause.VOID) {
            // Each void tick can schedule another rescue; every run checks again before moving the
            // player.
            scheduleVoidRescue(player);
        }
    }

    /** 屏蔽饥饿 */
    @EventHandler(priority = EventPriority.HIGH)
    public void onFood(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        if (!isOutsideGame(player)) return;
        event.setCancelled(true);
        // 20 is the vanilla maximum for both food and saturation.
        event.setFoodLevel(20);
        player.setSaturation(20F);
    }

    /**
     * 2 tick 后把玩家送回大厅, 若此时玩家已离线或已在对局中则跳过
     */
    private void scheduleVoidRescue(final Player player) {
        // The two-tick delay separates the teleport from the damage event.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (!player.isOnline()) return;
                // 已进入对局, 跳过
                if (plugin.getGameManager().getPlayerRoom(player.getUniqueId()) != null) return;
                plugin.getGameManager().resetToLobby(player);
            }
        }, 2L);
    }

    /**
     * 屏蔽所有成就提示
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAchievement(PlayerAchievementAwardedEvent event) {
        // LOWEST runs first, so every achievement event arrives cancelled at later handlers.
        event.setCancelled(true);
    }
}
