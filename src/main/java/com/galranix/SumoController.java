/*
 * Runs one knock-off round. startRound resets the two UUID sets and the countdown; deaths and
 * drop-outs come in through markDead or eliminateAndAnnounce, and each one triggers a count of
 * surviving online players per side. eliminated holds everyone currently out, and respawning holds
 * those that markDead took out and respawnPlayer may bring back. The round ends when a side has no
 * one left or tickCountdown runs out, and endRound then passes the winning team, possibly null, to
 * the room's side chooser.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * 选边擂台控制器 —— 掉台淘汰直至一方全灭或倒计时耗尽
 */
public class SumoController {

    private final GameRoom room;
    private final Set<UUID> eliminated = new HashSet<>();
    /**
     * Subset of eliminated; enforceSpectators leaves these players alone.
     */
    private final Set<UUID> respawning = new HashSet<>();
    private final Random random = new Random();
    private int countdown;
    /**
     * Guards the round actions; endRound and reset clear it, so events after the end are ignored.
     */
    private boolean active;

    public SumoController(GameRoom room) {
        this.room = room;
    }

    public boolean isActive() {
        return active;
    }

    public int getCountdown() {
        return countdown;
    }

    public boolean isEliminated(UUID uuid) {
        return eliminated.contains(uuid);
    }

    /**
     * Both sets are cleared before active is set, so nothing from the previous round carries over.
     * Missing sumo or team spots only produce broadcasts; the round still starts.
     */
    public void startRound() {
        eliminated.clear();
        respawning.clear();
        active = true;
        countdown = room.getPlugin().getConfigManager().getSumoTime();

        Arena map = room.getMap();
        if (map != null) {
            if (!map.hasSumoSpawn()) {
                room.broadcast("§c未设置选边擂台(sumo)点，掉台判定将使用中心点（/bwb arena setsumo <地图名>）。");
            }
            if (!map.hasTeamLocations()) {
                room.broadcast("§e提示：两队现同从擂台中心开始；可在擂台两端分别设置红/蓝站位点让两队分开生成："
                        + "§e/bwb arena setsumo <地图名> red §7和 §e/bwb arena setsumo <地图名> blue");
            }
        }
        List<Player> players = room.getOnlinePlayers();
        for (Player p : players) {
            p.setGameMode(GameMode.SURVIVAL);
            p.setHealth(p.getMaxHealth());
            p.setFoodLevel(20);
            room.getRespawnManager().resetHotbar(p);
        }
        room.getPlugin().debug().logFunc("startSumo()",
                "room=" + room.getRoomName() + " 人数=" + players.size() + " 时间=" + countdown + "s");
        room.broadcast(room.getPlugin().getMessageManager().formatMessage("sumo-start", countdown));
        room.updateScoreboard();
    }

    /**
     * Each call lowers the counter by one; with a configured time of 60, the 60th call reaches 0
     * and settles the round by timeout.
     */
    public void tickCountdown() {
        if (!active) {
            return;
        }
        countdown--;
        if (countdown <= 0) {
            pickRandomWinner();
        }
    }

    public void eliminate(Player player) {
        if (!active) {
            return;
        }
        eliminateAndAnnounce(player, false);
    }

    /**
     * Unlike eliminate, this runs even when the round is inactive. A first death puts the player
     * in both sets, so checkWinner counts them as out while respawnPlayer can still revive them; a
     * death while already eliminated does not re-mark them for respawn.
     */
    public void markDead(Player player) {
        UUID uuid = player.getUniqueId();
        boolean alreadyEliminated = eliminated.contains(uuid);
        eliminated.add(uuid);
        if (!alreadyEliminated) {
            respawning.add(uuid);
        }
        checkWinner();
    }

    public void eliminateAndAnnounce(final Player player, boolean announce) {
        if (!active || player == null) {
            return;
        }
        final UUID uuid = player.getUniqueId();
        // An already eliminated player only loses the pending respawn, turning a temporary removal
        // into a final one, with no second announcement or winner check.
        if (eliminated.contains(uuid)) {
            respawning.remove(uuid);
            return;
        }
        eliminated.add(uuid);
        respawning.remove(uuid);
        if (announce) {
            PlayerSession session = room.getPlayerData(uuid);
            TeamData team = session == null ? null : room.getTeam(session.getSide());
            String color = team == null ? "" : team.getTeam().getChatColor() + "";
            room.broadcast(room.getPlugin().getMessageManager().formatMessage("sumo-out", color + player.getName()));
        }
        room.getPlugin().debug().logFunc("sumoEliminate()", player.getName() + " room=" + room.getRoomName());

        // Any failure of the forced respawn is ignored; the delayed task below skips a player who
        // is still dead.
        if (player.isDead()) {
            try {
                player.spigot().respawn();
            } catch (Throwable ignored) {
            }
        }
        // Two ticks later the player is looked up again by UUID and made a spectator at the
        // waiting spawn, unless they left or are still dead.
        Bukkit.getScheduler().runTaskLater(room.getPlugin(), new Runnable() {
            @Override
            public void run() {
                Player p = Bukkit.getPlayer(uuid);
                if (p == null || !p.isOnline() || p.isDead()) {
                    return;
                }
                p.setGameMode(GameMode.SPECTATOR);
                if (room.getMap() != null && room.getMap().getWaitSpawn() != null) {
                    p.teleport(room.getMap().getWaitSpawn());
                }
            }
        }, 2L);

        checkWinner();
    }

    /**
     * Counts online, non-eliminated players per side. While both sides have someone, play goes on;
     * red 1 against blue 0 gives red the win, and 0 against 0 ends the round with no winner.
     */
    private void checkWinner() {
        if (!active) {
            return;
        }
        int red = 0;
        int blue = 0;
        for (PlayerSession ps : room.getPlayers().values()) {
            if (eliminated.contains(ps.getUuid()) || !ps.isOnline()) {
                continue;
            }
            TeamColor side = ps.getSide();
            if (side == TeamColor.RED) {
                red++;
            } else if (side == TeamColor.BLUE) {
                blue++;
            }
        }
        if (red > 0 && blue > 0) {
            return;
        }
        TeamData winner = null;
        if (red > 0) {
            winner = room.getRedTeam();
        } else if (blue > 0) {
            winner = room.getBlueTeam();
        }
        endRound(winner);
    }

    /**
     * With random pick disabled, a timeout ends the round with no winner. Otherwise one surviving
     * online player is drawn uniformly, so two red and one blue survivor give red a 2 in 3 chance.
     * With no survivors every room player is a candidate, and a pick without a team falls back to
     * a coin flip.
     */
    private void pickRandomWinner() {
        if (!room.getPlugin().getConfigManager().isRandomPickOnTimeout()) {
            endRound(null);
            return;
        }
        List<PlayerSession> alive = new ArrayList<>();
        for (PlayerSession ps : room.getPlayers().values()) {
            if (!eliminated.contains(ps.getUuid()) && ps.isOnline()) {
                alive.add(ps);
            }
        }
        if (alive.isEmpty()) {
            for (PlayerSession ps : room.getPlayers().values()) {
                alive.add(ps);
            }
        }
        if (alive.isEmpty()) {
            endRound(null);
            return;
        }
        PlayerSession chosen = alive.get(random.nextInt(alive.size()));
        TeamData team = room.getTeam(chosen.getSide());
        if (team == null) {
            team = random.nextBoolean() ? room.getRedTeam() : room.getBlueTeam();
        }

        room.broadcast(room.getPlugin().getMessageManager().formatMessage("sumo-timeout"));
        Player p = chosen.getPlayer();
        room.broadcast(room.getPlugin().getMessageManager().formatMessage("sumo-random",
                team.getTeam().getChatColor() + (p == null ? chosen.getUuid().toString().substring(0, 8) : p.getName()),
                team.getDisplayName()));
        room.getPlugin().debug().logFunc("sumoRandomPick()", "room=" + room.getRoomName() + " 选中队伍=" + team.getTeam().name());
        endRound(team);
    }

    /**
     * The active check lets only the first caller end the round. Eliminated players become
     * spectators unless dead, the rest get survival with full health and food, then the side pick
     * starts with the winner, which may be null.
     */
    public void endRound(TeamData winner) {
        if (!active) {
            return;
        }
        active = false;
        room.getPlugin().debug().logFunc("finishSumo()",
                "room=" + room.getRoomName() + " 胜方=" + (winner == null ? "随机" : winner.getTeam().name()));

        if (winner != null) {
            room.broadcast(room.getPlugin().getMessageManager().formatMessage("sumo-end", winner.getDisplayName()));
        }

        for (PlayerSession ps : room.getPlayers().values()) {
            if (eliminated.contains(ps.getUuid())) {
                Player p = ps.getPlayer();
                if (p != null && p.isOnline() && !p.isDead()) {
                    p.setGameMode(GameMode.SPECTATOR);
                }
            } else {
                Player p = ps.getPlayer();
                if (p != null && p.isOnline()) {
                    p.setGameMode(GameMode.SURVIVAL);
                    p.setHealth(p.getMaxHealth());
                    p.setFoodLevel(20);
                }
            }
        }

        room.getSideChooser().startSidePick(winner);
    }

    /**
     * Players awaiting respawn and dead players are skipped.
     */
    public void enforceSpectators() {
        if (eliminated.isEmpty()) {
            return;
        }
        for (UUID uuid : eliminated) {
            if (respawning.contains(uuid)) {
                continue;
            }
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline() && !p.isDead() && p.getGameMode() != GameMode.SPECTATOR) {
                p.setGameMode(GameMode.SPECTATOR);
            }
        }
    }

    public void reset() {
        active = false;
        eliminated.clear();
        respawning.clear();
    }

    /**
     * Only players marked by markDead are revived. They leave both sets and are sent to their team
     * spawn, else the sumo spawn, else the map spawn; a player with no session skips the team
     * spawn.
     */
    public void respawnPlayer(Player player) {
        if (!active || player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        if (!respawning.contains(uuid)) {
            return;
        }
        respawning.remove(uuid);
        eliminated.remove(uuid);
        PlayerSession ps = room.getPlayerData(uuid);
        player.setGameMode(GameMode.SURVIVAL);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        room.getRespawnManager().resetHotbar(player);
        Arena map = room.getMap();
        if (map != null) {
            Location spawn = ps == null ? null : map.getTeamSpawn(ps.getSide());
            player.teleport(spawn != null ? spawn : (map.getSumoSpawn() != null ? map.getSumoSpawn() : map.getSpawn()));
        }
        room.updateScoreboard();
    }
}
