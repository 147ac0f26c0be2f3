/*
 * Drives the two steps before a round: a timed side-choose fight, where enemy kills raise each
 * team's sideKills, then a pick step where members of the team with more kills vote to attack or
 * defend. tick advances whichever step the room state names, and decideWinner moves from the first
 * step to the second. resolveVotes, or a missing winner, sets team A as attacker and team B as its
 * opponent before calling the room's resetRound. votes, winner and pickCountdown are shared by
 * castVote, tick and resolveVotes, and startSidePick resets them.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * 选边系统：选边阶段与攻守投票。
 */
public class SideChooser {

    /** 选方阶段可选的立场：进攻 / 防守 */
    public enum Stance {
        ATTACK("进攻"), DEFEND("防守");
        private final String label;

        private Stance(String label) { this.label = label; }

        public String getLabel() { return label; }

        /**
         * Input is trimmed and lower-cased, and the attack test runs before the defend test:
         * "Attack" or "攻" gives ATTACK, "def" gives DEFEND, and anything else gives null.
         */
        public static Stance fromString(String s) {
            if (s == null) return null;
            s = s.trim().toLowerCase();
            if (s.startsWith("a") || s.contains("攻")) return ATTACK;
            if (s.startsWith("d") || s.contains("守")) return DEFEND;
            return null;
        }
    }

    private final GameRoom room;
    private final Random random = new Random();
    /**
     * Seconds left in a non-sumo side-choose phase; in sumo mode the sumo controller does the
     * timing instead.
     */
    private int countdown;
    private int pickCountdown;
    /**
     * The team that won the side-choose fight, or null when a draw left no winner; only its
     * members may vote.
     */
    private TeamData winner;
    // 选方阶段的玩家投票：UUID -> 立场
    private final Map<UUID, Stance> votes = new HashMap<UUID, Stance>();

    public SideChooser(GameRoom room) { this.room = room; }

    public TeamData getWinner() { return winner; }

    public int getPickCountdown() { return pickCountdown; }

    /** 当前进攻票数 */
    public int countAttackVotes() {
        int n = 0;
        for (Stance s : votes.values()) if (s == Stance.ATTACK) n++;
        return n;
    }

    /** 当前防守票数 */
    public int countDefendVotes() {
        int n = 0;
        for (Stance s : votes.values()) if (s == Stance.DEFEND) n++;
        return n;
    }

    /** 开始选边阶段 */
    public void startSideChoose() {
        room.setState(GameState.SIDE_CHOOSE);
        // The phase length comes from the sumo time setting in both modes.
        countdown = room.getPlugin().getConfigManager().getSumoTime();
        Arena m = room.getMap();
        // Only decides whether the warning below is sent; players are still teleported to any team
        // spawn the map returns.
        boolean teamLocsSet = m != null && m.hasTeamLocations();
        for (PlayerSession ps : room.getPlayers().values()) {
            Player p = ps.getPlayer();
            if (p == null) continue;
            p.setGameMode(GameMode.SURVIVAL);
            p.setHealth(p.getMaxHealth());
            p.setFoodLevel(20);
            p.getInventory().clear();
            // 发放队伍颜色皮甲
            room.getRespawnManager().equipArmor(p);
            // 非相扑模式额外发放武器
            if (!room.getPlugin().getConfigManager().isSumoMode()) {
                room.getRespawnManager().giveWeapon(p);
            }
            // 有地图时传送到己方站位点
            if (m != null) {
                Location spawn = m.getTeamSpawn(ps.getSide());
                if (spawn != null) p.teleport(spawn);
            }
        }
        if (!teamLocsSet) {
            room.broadcast("§e未配置红/蓝站位点，两队先从擂台中心开打；可在擂台两端设置：/bwb arena setsumo <地图名> red / blue");
        }
        room.getPlugin().debug().logFunc("startSideChoose()",
                "room=" + room.getRoomName()
                + " 模式=" + room.getPlugin().getConfigManager().getSideChooseMode()
                + " 时间=" + countdown + "s"
                + " 分点=" + teamLocsSet);
        // 相扑模式启动相扑流程，否则广播开始消息
        if (room.getPlugin().getConfigManager().isSumoMode()) {
            room.getSumoController().startRound();
        } else {
            room.broadcast(room.getPlugin().getMessageManager().formatMessage("sumo-start", countdown));
        }
        room.updateScoreboard();
    }

    /** 确定本轮进攻方，按 attacker 更新两队身份；winner 为 null 时随机 */
    public TeamData chooseFirstSide(TeamData winner) {
        // With no winner, a coin flip picks red or blue. Team B is blue when the attacker is red,
        // and red otherwise.
        TeamData attacker = winner;
        if (attacker == null) {
            attacker = random.nextBoolean() ? room.getRedTeam() : room.getBlueTeam();
            room.broadcast(room.getPlugin().getMessageManager().formatMessage("side-choose-draw"));
        }
        room.setTeamA(attacker);
        room.setTeamB(attacker.getTeam() == TeamColor.RED ? room.getBlueTeam() : room.getRedTeam());
        room.getPlugin().debug().logFunc("chooseFirstSide()",
                "room=" + room.getRoomName() + " 进攻=" + room.getTeamA().getTeam().name());
        return attacker;
    }

    public void tick() {
        // In sumo mode the sumo controller does the timing. Otherwise the counter drops by one per
        // call, so a start of 3 reaches 0 on the third call, which runs decideWinner and switches
        // the state to SIDE_PICK for later calls.
        if (room.getState() == GameState.SIDE_CHOOSE) {
            if (room.getPlugin().getConfigManager().isSumoMode()) {
                room.getSumoController().tickCountdown();
            } else {
                countdown--;
                if (countdown <= 0) decideWinner();
            }
            room.updateScoreboard();
        } else if (room.getState() == GameState.SIDE_PICK) {
            // Voting closes when this reaches 0; castVote also rejects ballots at 0.
            pickCountdown--;
            if (pickCountdown <= 0) {
                resolveVotes();
            }
        }
    }

    /** 决出获胜队，进入「选方」阶段（获胜队投票进攻 / 防守） */
    public void decideWinner() {
        TeamData r = room.getRedTeam();
        TeamData b = room.getBlueTeam();
        int rr = r.getSideKills();
        int br = b.getSideKills();
        // Equal counts give a random winner when configured. Otherwise there is no winner, and a
        // random attacker is picked right away.
        if (rr == br) {
            TeamData draw = room.getPlugin().getConfigManager().isRandomWhenDraw()
                    ? (random.nextBoolean() ? r : b) : null;
            startSidePick(draw);
        } else {
            // Example: red with 4 kills and blue with 2 makes red the winner.
            startSidePick(rr > br ? r : b);
        }
    }

    /** 开启选方阶段；winner 为 null 时随机决定进攻方并直接开始回合 */
    public void startSidePick(TeamData winner) {
        this.winner = winner;
        // Ballots from an earlier pick are discarded before the state changes.
        votes.clear();
        room.setState(GameState.SIDE_PICK);
        // The timer is set even on the no-winner path, though that path returns at once.
        pickCountdown = room.getPlugin().getConfigManager().getAutoPickSeconds();
        if (winner == null) {
            // 无获胜队：跳过选方阶段，随机进攻方并开始下一回合
            chooseFirstSide(null);
            room.resetRound();
            return;
        }
        room.broadcast(room.getPlugin().getMessageManager().formatMessage(
                "side-choose-winner", winner.getDisplayName(), pickCountdown));
        // 给获胜队成员打开选方菜单
        MenuManager mm = room.getPlugin().getMenuManager();
        // Iterates over a copy of the member list and skips offline members; if the menu fails to
        // open, the member gets a message instead.
        for (UUID id : new ArrayList<UUID>(winner.getMembers())) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            if (!mm.openMenu(p, "side_pick")) {
                p.sendMessage(room.getPlugin().getMessageManager().formatMessage("invalid-side"));
            }
        }
        room.updateScoreboard();
    }

    /** 记录获胜队成员的投票 */
    public void castVote(Player voter, Stance stance) {
        if (voter == null || stance == null) return;
        if (room.getState() != GameState.SIDE_PICK) return;
        if (winner == null) return;
        // Only members of the winning team may vote; others are told which team holds the vote.
        if (!winner.hasMember(voter.getUniqueId())) {
            voter.sendMessage(room.getPlugin().getMessageManager()
                    .formatMessage("side-no-vote-right", winner.getDisplayName()));
            return;
        }
        if (pickCountdown <= 0) return; // 投票超时不再允许
        // A vote stays in the map after the voter leaves unless removeVote is called.
        votes.put(voter.getUniqueId(), stance);
        room.getPlugin().getMenuManager().closeMenu(voter.getUniqueId());
        voter.closeInventory();
        voter.sendMessage(room.getPlugin().getMessageManager()
                .formatMessage("side-vote-cast", stance.getLabel(), pickCountdown));
        room.updateScoreboard();
        room.getPlugin().debug().logFunc("castVote()",
                "room=" + room.getRoomName() + " 玩家=" + voter.getName()
                + " 投票=" + stance.name()
                + " 进攻票=" + countAttackVotes() + " 防守票=" + countDefendVotes());
    }

    /** 结算 SIDE_PICK：按票数多寡决定获胜队进攻 / 防守，平票（含无人投票）随机 */
    public void resolveVotes() {
        if (winner == null) {
            // 无获胜队：随机进攻方，直接开始下一回合
            chooseFirstSide(null);
            room.resetRound();
            return;
        }
        // 关闭所有玩家的选方菜单 GUI
        for (PlayerSession ps : room.getPlayers().values()) {
            Player p = ps.getPlayer();
            if (p != null) {
                room.getPlugin().getMenuManager().closeMenu(p.getUniqueId());
                p.closeInventory();
            }
        }
        int a = countAttackVotes();
        int d = countDefendVotes();
        Stance result;
        // A tie includes no votes at all, 0 to 0, and is settled by a coin flip. Example: 2 attack
        // and 1 defend makes the winner attack; 1 to 3 makes the opponent attack.
        boolean tied = (a == d);
        if (tied) {
            result = random.nextBoolean() ? Stance.ATTACK : Stance.DEFEND;
        } else {
            result = a > d ? Stance.ATTACK : Stance.DEFEND;
        }
        TeamData attacker = (result == Stance.ATTACK) ? winner : room.getOpponent(winner);
        room.setTeamA(attacker);
        // Team B is the opponent of whichever team attacks, so the winner ends up on one side
        // either way.
        room.setTeamB(room.getOpponent(attacker));
        room.broadcast(room.getPlugin().getMessageManager().formatMessage(
                "side-vote-result", winner.getDisplayName(), a, d,
                tied ? (result.getLabel() + " §7(平票随机)") : result.getLabel()));
        room.broadcast(room.getPlugin().getMessageManager().formatMessage(
                "side-picked", attacker.getDisplayName(), result.getLabel()));
        room.getPlugin().debug().logFunc("resolveVotes()",
                "room=" + room.getRoomName()
                + " 进攻=" + attacker.getTeam().name()
                + " 票数(攻/守)=" + a + "/" + d);
        // 开始下一回合
        room.resetRound();
    }

    public void removeVote(Player p) {
        // Drops the player's ballot so it is no longer counted.
        votes.remove(p.getUniqueId());
    }

    public void recordKill(Player player) {
        PlayerSession ps = room.getPlayerData(player.getUniqueId());
        if (ps == null) return;
        // The killer's team comes from the session's side; nothing is counted when the killer has
        // no session in this room.
        TeamData td = room.getTeam(ps.getSide());
        // Each credited kill adds one to the killer's team sideKills, the count that decideWinner
        // compares.
        td.incrementSideKills();
    }
}
