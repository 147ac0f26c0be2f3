/*
 * Runs one red-versus-blue match in a Bukkit world. Players first gather in a waiting lobby and
 * pick a side, alone or with their group, and a lobby countdown starts once the room is full. The
 * countdown hands off to the side chooser. Rounds then alternate: teamA attacks the bed that teamB
 * defends, and the two role pointers swap after every round. A once-per-second status task drives
 * the round clock, trap checks, whole-team offline countdowns and per-player seat timers. endRound
 * scores a round, then decides on a match win, overtime or a draw, and schedules the next round.
 * finishMatch writes stats, prints a summary and schedules resetMatch, which empties the room so
 * it can be unregistered.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class GameRoom {
    private final BedWarsBO6 plugin;
    private final String roomName;
    private final ArenaMode mode;
    private final Arena map;

    /**
     * Every seated player keyed by UUID, including players who disconnected but still hold a
     * reserved seat; removing the entry is what actually takes a player out of the match.
     */
    private final Map<UUID, PlayerSession> players = new HashMap<UUID, PlayerSession>();
    /**
     * redTeam and blueTeam are fixed colour teams, while teamA and teamB are role pointers into
     * them: teamA spawns at the attack spawn and scores by breaking the bed, teamB defends it, and
     * swapSides exchanges the pointers each round.
     */
    private final TeamData redTeam;
    private final TeamData blueTeam;
    private TeamData teamA;
    private TeamData teamB;
    private GameState state = GameState.WAITING;
    /**
     * One-based round number; resetRound and resetMatch put it back to 1 and the intermission
     * timer in endRound increments it.
     */
    private int round = 1;
    /**
     * Lobby countdown seconds remaining, decremented once per second by the countdown task.
     */
    private int countdown;
    /**
     * Seconds left in the current round, reloaded from config by startRound and decremented by
     * tickRound.
     */
    private int roundTimeLeft;
    /**
     * Counts running-round seconds and is not cleared by startRound, so the every-8-seconds trap
     * check keeps its phase across rounds; only hardReset zeroes it.
     */
    private int tickCounter;
    /**
     * Wall-clock milliseconds at resetRound; zero until then, which makes getElapsedSeconds report
     * 0.
     */
    private long startTime;
    // 整队离线倒计时（秒），重连清零。
    private int redOfflineTicks;
    /**
     * Blue counterpart of redOfflineTicks; getOfflineTicks and setOfflineTicks pick between the
     * two by team identity.
     */
    private int blueOfflineTicks;
    /**
     * Colours whose opponents have already been told the team is offline, so warnTeamOffline sends
     * at most one warning until the colour is cleared when someone is back online.
     */
    private final Set<TeamColor> warnedTeams = new HashSet<TeamColor>();

    /**
     * Set by finishMatch; null means the match ended in a draw or has not finished.
     */
    private TeamData winner;
    /**
     * True once regulation ends tied with overtime enabled; while set, getRoundWinner returns null
     * and getOvertimeWinner decides the match.
     */
    private boolean overtime;
    /**
     * Copies of the team scores taken after each overtime round, exposed for display through
     * getOvertimeRed and getOvertimeBlue.
     */
    private int overtimeRedScore;
    private int overtimeBlueScore;
    /**
     * Round number at which overtime began; endRound subtracts it from round to count overtime
     * rounds played.
     */
    private int overtimeStartRound;

    /**
     * Players marked by markOffline after leaving without rejoin rights mid-round;
     * countOnlineActive skips them and countOffline counts them.
     */
    private final Set<UUID> offlinePlayers = new HashSet<UUID>();
    /**
     * Both reserveSeat and markOffline add here; surrender does not count these teammates as
     * present and finishMatch revokes their match XP if they are still seated.
     */
    private final Set<UUID> disconnectedPlayers = new HashSet<UUID>();
    // 被永久开除资格的玩家（掉线超时/离开后已被释放）：本场重新进房直接拒收。
    private final Set<UUID> revokedPlayers = new HashSet<UUID>();
    /**
     * Sessions removed for abandoning, kept after removal from players so other code can read them
     * through getReleasedPlayers.
     */
    private final List<PlayerSession> releasedPlayers = new ArrayList<PlayerSession>();
    /**
     * Per-colour seconds left for tickOfflineCountdowns; kept apart from redOfflineTicks and
     * blueOfflineTicks, which tickOfflineTeam uses.
     */
    private final Map<TeamColor, Integer> offlineCountdowns = new HashMap<TeamColor, Integer>();

    /**
     * Helpers built with a reference back to this room; they read and change room state through
     * its public methods.
     */
    private final SideChooser sideChooser;
    private final RespawnManager respawnManager;
    private final ResourceGenerators resourceGenerators;
    private final TrapManager trapManager;
    private final SumoController sumoController;

    /**
     * First BlockState recorded for each location; restoreBlocks writes them all back and empties
     * the map.
     */
    private final Map<Location, BlockState> brokenBlocks = new HashMap<Location, BlockState>();

    /**
     * Scheduler handles kept so each timer can be cancelled; each is nulled after cancel so a
     * second cancel is skipped.
     */
    private BukkitTask statusTask;
    private BukkitTask countdownTask;
    private BukkitTask roundEndTask;
    private BukkitTask finishTask;

    public GameRoom(BedWarsBO6 plugin, String roomName, ArenaMode mode, Arena map) {
        this.plugin = plugin;
        this.roomName = roomName;
        this.mode = mode;
        this.map = map;
        this.redTeam = new TeamData(TeamColor.RED);
        this.blueTeam = new TeamData(TeamColor.BLUE);
        // Red starts as the attacking side in round one.
        this.teamA = redTeam;
        this.teamB = blueTeam;
        this.sideChooser = new SideChooser(this);
        this.respawnManager = new RespawnManager(this);
        this.resourceGenerators = new ResourceGenerators(this);
        this.trapManager = new TrapManager(plugin, this);
        this.sumoController = new SumoController(this);
    }

    // ===== 多人入场/选队 =====
    // 入场不分队，玩家初始无队伍，候场期用物品右键选队。

    public boolean joinPlayer(Player player) {
        // Joins one player without placing them on a team; they stay unassigned until they pick a
        // side or the countdown assigns them. addPlayer sends the refusal reason itself.
        if (!addPlayer(player)) return false;
        refreshLobby();
        return true;
    }

    /**
     * Batch join: all eligible players are checked against capacity together and then placed as
     * one group on a single side. Returns how many were actually added.
     */
    public int joinPlayers(List<Player> players) {
        if (players == null || players.isEmpty()) return 0;
        // Nulls and players already in this room are dropped before the size checks.
        List<Player> eligible = new ArrayList<Player>();
        for (Player player : players) {
            if (player == null || containsPlayer(player.getUniqueId())) continue;
            eligible.add(player);
        }
        if (eligible.isEmpty()) return 0;
        // 保守校验：人数不超，且（满房除外）还能把这批装得下。
        if (this.players.size() + eligible.size() > getMaxPlayers() || !fitsBalance(eligible.size())) {
            // Only the first eligible player of the batch receives the room-full message.
            eligible.get(0).sendMessage(this.plugin.getMessageManager().formatMessage("room-full"));
            return 0;
        }
        // addPlayer can still refuse, for example when the room left the lobby phase, so only
        // those it accepted are grouped.
        List<UUID> addedUuids = new ArrayList<UUID>();
        for (Player player : eligible) {
            if (addPlayer(player)) addedUuids.add(player.getUniqueId());
        }
        if (addedUuids.isEmpty()) return 0;
        // The accepted batch is treated as one group, so assignGroup keeps them together when some
        // side has room for all of them. Example with team size 2: one player on red and a batch
        // of two joining gives 1+2=3 of 4 seats, red has 1 free slot and blue has 2, so the pair
        // both go to blue.
        assignGroup(addedUuids);
        refreshLobby();
        return addedUuids.size();
    }

    // 加入房间公共逻辑：不分队，只登记 + 候场定位 + 分发选队物品。
    private boolean addPlayer(Player player) {
        // Refuses, in this order, a player already seated, a room past the lobby phases and a full
        // room, each with its own message.
        UUID uuid = player.getUniqueId();
        if (containsPlayer(uuid)) {
            player.sendMessage(this.plugin.getMessageManager().formatMessage("already-in-room"));
            return false;
        }
        if (state != GameState.WAITING && state != GameState.COUNTDOWN) {
            player.sendMessage(this.plugin.getMessageManager().formatMessage("lobby-locked"));
            return false;
        }
        if (players.size() >= getMaxPlayers()) {
            player.sendMessage(this.plugin.getMessageManager().formatMessage("room-full"));
            return false;
        }
        // The new session has no side; the team is chosen later by selectTeam or
        // assignUnassignedPlayers.
        PlayerSession session = new PlayerSession(uuid, null);
        session.setLastKnownName(player.getName());
        players.put(uuid, session);
        // Puts the player back on the server's main scoreboard before the room's scoreboard update
        // runs.
        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        // Registers the UUID with this room in the game manager; every removal path later calls
        // unregisterPlayer to undo it.
        this.plugin.getGameManager().registerPlayer(uuid, this);
        player.sendMessage(this.plugin.getMessageManager().formatMessage("joined-room",
                mode.getKey(), players.size(), getMaxPlayers()));

        // 候场定位：未设 waitlobby 时依次回退到等待点、出生点。
        Location lobby = map != null ? map.getWaitLobby() : null;
        if (lobby == null && map != null) {
            lobby = map.getWaitSpawn();
        }
        if (lobby == null && map != null) {
            lobby = map.getSpawn();
        }
        // Health, food and game mode are reset only when a lobby location was found; the inventory
        // is rebuilt below either way.
        if (lobby != null) {
            player.closeInventory();
            player.teleport(lobby);
            player.setGameMode(GameMode.SURVIVAL);
            player.setHealth(player.getMaxHealth());
            player.setFoodLevel(20);
        }
        // 候场物品栏：第 0 格放选队物品，第 8 格放游戏管理器提供的物品。
        player.getInventory().clear();
        // Four empty slots clear helmet, chestplate, leggings and boots.
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItem(0, getTeamSelectorItem(player));
        // Slot 8 holds the game manager's lobby item, next to the team selector in slot 0.
        player.getInventory().setItem(8, this.plugin.getGameManager().createLobbyItem());

        this.plugin.debug().logFunc("joinOne()",
                "room=" + roomName + " 玩家=" + player.getName() + " 传入waitlobby=" + (lobby != null));
        return true;
    }

    // 加入后统一刷新：计分板 + 所有人手上的选队物品（队伍计数在变）+ 满员则开倒计时。
    private void refreshLobby() {
        // Runs after each join because the team counts printed on every player's selector change
        // with each new player.
        updateScoreboard();
        for (PlayerSession session : players.values()) {
            Player online = session.getPlayer();
            if (online != null && online.isOnline()) refreshSelectorItem(online);
        }
        // Starts the countdown only from WAITING, so joins during COUNTDOWN do not restart the
        // timer.
        if (state == GameState.WAITING && players.size() >= getMaxPlayers()) startCountdownIfFull();
    }

    // ===== 候场选队 =====

    public boolean isAcceptingPlayers() {
        // True only during the lobby phases, the same states addPlayer accepts.
        return state == GameState.WAITING || state == GameState.COUNTDOWN;
    }

    public int getTeamSize() {
        // Clamped to at least 1, so a mode with team size 0 still offers one slot per side in the
        // slot math.
        return Math.max(1, mode.getTeamSize());
    }

    // 某队伍当前人数。
    public int getTeamPlayerCount(TeamColor side) {
        // A null side counts as zero members.
        if (side == null) return 0;
        return teamFor(side).getMemberCount();
    }

    public int getOpenSlots(TeamColor side) {
        // Never negative; a team of size 2 that already holds 3 members reports 0.
        return Math.max(0, getTeamSize() - getTeamPlayerCount(side));
    }

    // 还能塞下一支 size 人的团队吗（任一队有 size 个空位）。
    public boolean hasOpenSlots(int size) {
        // A size of zero or less always fits. The check needs one side with that many free slots,
        // not slots spread over both sides.
        if (size <= 0) return true;
        return getOpenSlots(TeamColor.RED) >= size || getOpenSlots(TeamColor.BLUE) >= size;
    }

    // size 个人能否一起入场：这批人即占满整房，或某队还有 size 个空位。
    private boolean fitsBalance(int size) {
        // A batch that fills the whole room is accepted even though neither side can hold it;
        // example: team size 2 and 4 joining an empty room gives 4 >= 4. assignGroup then spreads
        // such a batch one player at a time.
        return size >= getMaxPlayers() || hasOpenSlots(size);
    }

    public int getUnassignedCount() {
        // Counts sessions with no side, meaning players who chose automatic assignment or have not
        // picked yet.
        int n = 0;
        for (PlayerSession session : players.values()) {
            if (session.getSide() == null) n++;
        }
        return n;
    }

    // 房间还能否成建制接进 size 个玩家。
    public boolean canAddPlayers(int size) {
        // Negative sizes are treated as 0; the room must be in a lobby phase, below capacity and
        // able to seat the batch per fitsBalance.
        int add = Math.max(0, size);
        return canJoin() && players.size() + add <= getMaxPlayers() && fitsBalance(add);
    }

    // 选队物品：右键打开选队菜单；不选=无队伍（开局前按人数均衡分配）。
    public ItemStack getTeamSelectorItem(Player player) {
        // A null player or a non-member gets the unassigned text. The REDSTONE_TORCH_ON material
        // is the marker that refreshSelectorItem looks for in slot 0.
        PlayerSession session = player == null ? null : players.get(player.getUniqueId());
        TeamColor side = session == null ? null : session.getSide();
        String current = side == null
                ? "&7当前：&f无队伍 &7(自动分配)"
                : "&7当前队伍：" + side.getDisplayName()
                        + " &8(" + getTeamPlayerCount(side) + "/" + getTeamSize() + ")";
        return ItemUtils.createItem(Material.REDSTONE_TORCH_ON, "&e选择队伍 &7(右键点击)",
                current,
                "&c红队 &8(" + getTeamPlayerCount(TeamColor.RED) + "/" + getTeamSize() + ")"
                        + " &7| &9蓝队 &8(" + getTeamPlayerCount(TeamColor.BLUE) + "/" + getTeamSize() + ")",
                "&7右键打开选队菜单，随时换队",
                "&7不选就是无队伍，开局前按人数均衡分配");
    }

    public TeamColor getTeamOf(UUID playerId) {
        // Returns null both for players not in this room and for players without a team.
        PlayerSession session = players.get(playerId);
        return session == null ? null : session.getSide();
    }

    public TeamColor findTeam(UUID playerId) {
        // Same session lookup as getTeamOf, with the same null results.
        PlayerSession session = players.get(playerId);
        return session == null ? null : session.getSide();
    }

    // 选队：整组（同组队的玩家）一起换到指定队伍，空位不够时拒绝。
    public void selectTeam(Player player, TeamColor side) {
        // Ignores null arguments and players not seated in this room.
        if (player == null || side == null) return;
        PlayerSession session = players.get(player.getUniqueId());
        if (session == null) return;
        List<UUID> group = getGroupOf(player.getUniqueId());
        // Counts group members who would actually change side. Example: team size 2, blue holds 1
        // player, the requester and a partner are both on red and choose blue: moving is 2 and
        // blue has 1 free slot, so the request is refused.
        int moving = 0;
        for (UUID member : group) {
            PlayerSession otherMember = players.get(member);
            if (otherMember != null && otherMember.getSide() != side) moving++;
        }
        // The slot check is skipped when the requester is already on the chosen side.
        if (session.getSide() != side && getOpenSlots(side) < moving) {
            player.sendMessage(this.plugin.getMessageManager().formatMessageOrDefault("team-select-full",
                    "&c{0} &c已经满了 &8({1}/{2})&c，换一边或等有人退出。",
                    side.getDisplayName(), getTeamPlayerCount(side), getTeamSize()));
            // The selectors are redrawn even on refusal so each shows the current counts.
            refreshSelectors(group);
            return;
        }
        // pendingSide keeps the choice so that commonTeam can honour it if the group is placed
        // again by assignGroup.
        for (UUID member : group) {
            PlayerSession otherMember = players.get(member);
            if (otherMember != null) {
                otherMember.setPendingSide(side);
            }
        }
        // assignTeam removes each member from their old team list before adding them to the new
        // one, so nobody sits in both lists.
        assignTeam(side, group);
        refreshSelectors(group);
        updateScoreboard();
        player.sendMessage(this.plugin.getMessageManager().formatMessageOrDefault("team-select-chosen",
                "&a已加入 {0}&a &8({1}/{2})&a。",
                side.getDisplayName(), getTeamPlayerCount(side), getTeamSize()));
    }

    // 选“无队伍/自动”：整组清除队伍，开局前按人数均衡分配（见 ensureTeamsAssigned）。
    public void setAutoAssign(Player player) {
        // Clears both the pending choice and the current side, so a later assignGroup does not
        // restore the old pick through commonTeam.
        if (player == null) return;
        PlayerSession session = players.get(player.getUniqueId());
        if (session == null) return;
        List<UUID> group = getGroupOf(player.getUniqueId());
        for (UUID member : group) {
            PlayerSession otherMember = players.get(member);
            if (otherMember != null) {
                otherMember.setPendingSide(null);
                otherMember.setSide(null);
            }
            // Removing from both lists needs no knowledge of which side the member was on.
            this.redTeam.removeMember(member);
            this.blueTeam.removeMember(member);
        }
        refreshSelectors(group);
        updateScoreboard();
        player.sendMessage(this.plugin.getMessageManager().formatMessageOrDefault("team-select-auto",
                "&7已改为自动分配：现在是&f无队伍&7状态，开局前按人数均衡分边。"));
    }

    private void refreshSelectorItem(Player player) {
        // Replaces slot 0 only while it still holds the selector torch, so a slot the player has
        // filled with something else is left alone.
        ItemStack item = player.getInventory().getItem(0);
        if (item != null && item.getType() == Material.REDSTONE_TORCH_ON) {
            player.getInventory().setItem(0, getTeamSelectorItem(player));
        }
    }

    private void refreshSelectors(List<UUID> playerIds) {
        // Players are resolved through Bukkit; members not online are skipped.
        for (UUID playerId : playerIds) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                refreshSelectorItem(player);
            }
        }
    }

    public List<UUID> getGroupOf(UUID playerId) {
        // Returns an empty list for a null or unknown player. Otherwise it groups every seated
        // player with groupPlayers and returns a copy of the group that contains this one, or a
        // singleton when no group does.
        List<UUID> group = new ArrayList<UUID>();
        if (playerId == null || !players.containsKey(playerId)) {
            return group;
        }
        group.add(playerId);
        // Grouping covers the whole room, so the returned group can include members already on
        // either side.
        for (List<UUID> candidate : groupPlayers(new ArrayList<UUID>(players.keySet()))) {
            if (candidate.contains(playerId)) {
                return new ArrayList<UUID>(candidate);
            }
        }
        return group;
    }

    private void assignTeam(TeamColor side, List<UUID> players) {
        // Does nothing for a null side or an empty list. The parameter shadows the players field,
        // hence this.players for the session map.
        if (side == null || players == null || players.isEmpty()) {
            return;
        }
        // Only members on the other side are removed from a list; addToTeam then sets the side and
        // adds each member.
        for (UUID playerId : players) {
            PlayerSession session = this.players.get(playerId);
            if (session != null && session.getSide() != null && session.getSide() != side) {
                teamFor(session.getSide()).removeMember(playerId);
            }
        }
        // Members without a session are still added to the team list by addToTeam.
        addToTeam(side, players);
    }

    // 整组放进同一队：组内预选一致且该队有位就去那边，否则放进空位够的一边；
    // 都放不下时逐个均衡分配。
    private void assignGroup(List<UUID> group) {
        // Places a whole group on one side when it fits. Example: team size 3, a pair whose
        // pending choice is blue, blue holding 2: blue has 1 free slot, so pickTeamFor(2, 3)
        // checks red with 0 members, which fits, and both go to red.
        if (group == null || group.isEmpty()) return;
        int size = getTeamSize();
        // Groups larger than a team skip straight to per-player placement.
        if (group.size() <= size) {
            TeamColor chosen = commonTeam(group);
            // The common pending side wins only if it has room for the whole group; otherwise the
            // emptier side that fits is chosen.
            if (chosen == null || getOpenSlots(chosen) < group.size()) {
                chosen = pickTeamFor(group.size(), size);
            }
            if (chosen != null) {
                addToTeam(chosen, group);
                return;
            }
        }
        // Fallback: each member is placed by free slots, which can split the group and, once both
        // sides are full, overfill one side at random.
        for (UUID uuid : group) {
            addToTeam(pickBalancedTeam(size), Collections.singletonList(uuid));
        }
    }

    // 离开房间：对局中按 allowRejoin 保留席位或进入离线计时，其余情况直接移出。
    public void removePlayer(Player player, boolean allowRejoin) {
        // Non-members are ignored. During match phases a leaver keeps the seat (allowRejoin) or is
        // marked offline; in the remaining cases the player is fully removed and the room reacts
        // to the new count.
        UUID uuid = player.getUniqueId();
        if (!containsPlayer(uuid)) {
            return;
        }
        // With rejoin rights in any match phase, the session and team membership stay in place and
        // a 60-second seat timer starts.
        if (allowRejoin && (state == GameState.ROUND_RUNNING || state == GameState.ROUND_END
                || state == GameState.SIDE_CHOOSE || state == GameState.SIDE_PICK)) {
            reserveSeat(player);
            return;
        }
        // Without rejoin rights during a running or ended round, the player is kept as offline so
        // the whole-team countdowns can act on it.
        if (!allowRejoin && (state == GameState.ROUND_RUNNING || state == GameState.ROUND_END)) {
            markOffline(player);
            return;
        }
        // Full removal: the session's side selects which team list loses the member before the
        // session itself is dropped.
        PlayerSession session = getPlayerData(uuid);
        if (session != null) {
            TeamColor side = session.getSide();
            if (side == TeamColor.RED) {
                this.redTeam.removeMember(uuid);
            } else if (side == TeamColor.BLUE) {
                this.blueTeam.removeMember(uuid);
            }
        }
        this.players.remove(uuid);
        // Unregistering, XP revocation, respawn cancel, vote removal, sumo death and menu close
        // undo what the room holds for this player.
        this.plugin.getGameManager().unregisterPlayer(uuid);
        this.plugin.getLevelManager().revokeMatchXp(uuid);
        this.respawnManager.cancelRespawn(uuid);
        this.sideChooser.removeVote(player);
        this.sumoController.markDead(player);
        this.plugin.getMenuManager().closeMenu(uuid);
        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        // Stats are unloaded only when the player left with rejoin rights.
        if (allowRejoin) {
            this.plugin.getStatsManager().unloadPlayer(uuid);
        }

        // Item drops around the leaver's position are removed.
        ResourceGenerators.clearDropsAround(player);
        if (session != null && (state == GameState.ROUND_RUNNING || state == GameState.ROUND_END)) {
            TeamColor side = session.getSide();
            TeamData team = side == null ? null : getTeam(side);
            if (team != null && team.getMembers().isEmpty()) {
                TeamData otherTeam = getOpponent(team);
                if (otherTeam != null) {
                    broadcast(this.plugin.getMessageManager().formatMessage("team-offline-forfeit",
                            team.getDisplayName(), otherTeam.getDisplayName()));
                    endRound(otherTeam, EndCause.FORFEIT);
                    return;
                }
            }
        }
        // In WAITING nothing is scheduled, so an emptied room is only unregistered.
        if (state == GameState.WAITING) {
            if (players.isEmpty()) {
                this.plugin.getGameManager().removeRoom(this);
            }
            return;
        }
        // In the other phases an emptied room first cancels its tasks and restores the arena
        // through forceReset.
        if (players.isEmpty()) {
            forceReset();
            this.plugin.getGameManager().removeRoom(this);
            return;
        }
        // A departure during COUNTDOWN leaves the room below capacity, so the countdown is
        // cancelled and refreshLobby starts it again once the room is full.
        if (state == GameState.COUNTDOWN) {
            cancelCountdown();
            broadcast(this.plugin.getMessageManager().formatMessage("countdown-cancel"));
            state = GameState.WAITING;
            updateScoreboard();
            return;
        }
        if (state == GameState.ROUND_RUNNING) {
            checkRoundEnd();
            updateScoreboard();
        }
    }

    // 对局中离开但保留席位：60 秒内可重连回来。
    private void reserveSeat(Player player) {
        // Keeps the session and team membership. Unlike markOffline, the player is not put in
        // offlinePlayers and stays registered with the game manager.
        UUID uuid = player.getUniqueId();
        this.respawnManager.cancelRespawn(uuid);
        this.plugin.getMenuManager().closeMenu(uuid);
        this.sideChooser.removeVote(player);
        this.sumoController.markDead(player);
        this.plugin.getStatsManager().unloadPlayer(uuid);
        ResourceGenerators.clearDropsAround(player);
        // Membership in disconnectedPlayers makes surrender treat the seat as absent and lets
        // finishMatch revoke XP if the player never returns.
        this.disconnectedPlayers.add(uuid);
        PlayerSession session = getPlayerData(uuid);
        if (session != null) {
            session.setLastKnownName(player.getName());
            // tickDisconnectedPlayers counts this down while the round runs and releases the seat
            // at zero.
            session.setSeatSeconds(60);
        }
        this.plugin.getGameManager().registerPlayer(uuid, this);
        updateScoreboard();
    }

    // ===== 倒计时 =====

    public void startCountdownIfFull() {
        // Only acts from WAITING and only when every seat is taken.
        if (state != GameState.WAITING) {
            return;
        }
        if (players.size() >= getMaxPlayers()) {
            startCountdown();
        }
    }

    public void startCountdown() {
        // Cancelling first ensures a repeated call, for example from forceStart, never leaves two
        // countdown timers running.
        cancelCountdown();
        state = GameState.COUNTDOWN;
        countdown = this.plugin.getConfigManager().getLobbyCountdownTime();
        // 倒计时开始时先把未选队的玩家按人数均衡分队。
        assignUnassignedPlayers();
        broadcast(this.plugin.getMessageManager().formatMessage("countdown-start", countdown));
        // First run after 20 ticks, then once per second. The value is decremented before the
        // check, so a configured 10 shows ticks 9 down to 1 and starts the match on the tenth
        // second; a value of 1 or less starts it on the first run.
        countdownTask = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, new Runnable() {
            @Override
            public void run() {
                countdown--;
                if (countdown <= 0) {
                    cancelCountdown();
                    startMatch();
                    return;
                }
                broadcast(plugin.getMessageManager().formatMessage("countdown-tick", countdown));
                updateScoreboard();
            }
        }, 20L, 20L);
    }

    public void cancelCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    public boolean forceStart() {
        // Skips the full-room requirement; from COUNTDOWN it restarts the countdown at its
        // configured length.
        if (state != GameState.WAITING && state != GameState.COUNTDOWN) {
            return false;
        }
        startCountdown();
        return true;
    }

    // 管理员强制平局：结束本场并判为平局。
    public boolean forceDraw() {
        // Allowed in COUNTDOWN and in all match phases. The status task is left running;
        // finishMatch moves the room to FINISHED, where tickRound does nothing, and resetMatch
        // cancels it later.
        if (state == GameState.FINISHED || state == GameState.WAITING) {
            return false;
        }
        cancelCountdown();
        // Stops a pending intermission so it cannot start another round after the draw.
        if (roundEndTask != null) {
            roundEndTask.cancel();
            roundEndTask = null;
        }
        broadcast(this.plugin.getMessageManager().formatMessageOrDefault("force-draw",
                "&e管理员已将本场强制判为平局。"));
        this.plugin.debug().logFunc("forceDraw()", "room=" + roomName + " 管理员强制平局");
        finishMatch(null);
        return true;
    }

    // ===== 对局 =====

    public void startMatch() {
        // Teams are fixed first, then the status task starts, because tickRound drives the side
        // chooser during SIDE_CHOOSE and SIDE_PICK.
        ensureTeamsAssigned();
        startStatusTask();
        this.sideChooser.startSideChoose();
    }

    // 开局前确定阵营：补齐未分队的玩家并公布两边人数。
    public void ensureTeamsAssigned() {
        // Also runs at countdown start, so here it only places players who joined during the
        // countdown or switched to automatic assignment.
        assignUnassignedPlayers();
        broadcast(this.plugin.getMessageManager().formatMessageOrDefault("team-assigned",
                "&7阵营已确定：&c红队 &f{0} &7人 &8| &9蓝队 &f{1} &7人",
                redTeam.getMemberCount(), blueTeam.getMemberCount()));
        this.plugin.debug().logFunc("ensureTeamsAssigned()",
                "room=" + roomName + " 红=" + redTeam.getMemberCount() + " 蓝=" + blueTeam.getMemberCount());
        updateScoreboard();
    }

    // 把尚未分队的玩家按组均衡分进红/蓝队；已分队的不动。
    private void assignUnassignedPlayers() {
        // Team lists are synced from sessions first so the member counts used by pickTeamFor and
        // pickBalancedTeam are current.
        syncTeamLists();
        List<UUID> freshPlayers = new ArrayList<UUID>();
        for (PlayerSession session : players.values()) {
            if (session.getSide() == null) {
                freshPlayers.add(session.getUuid());
            }
        }
        if (freshPlayers.isEmpty()) return;
        // Unassigned players are grouped the same way as in getGroupOf, and each group is placed
        // as a unit where possible.
        for (List<UUID> group : groupPlayers(freshPlayers)) {
            assignGroup(group);
        }
    }

    // 按 session 的队伍同步红/蓝队成员名单，并清掉已不在房间的成员。
    private void syncTeamLists() {
        // Sessions are the source of truth: each UUID ends up in exactly the list its side names,
        // or in neither when the side is null.
        for (PlayerSession session : players.values()) {
            UUID uuid = session.getUuid();
            TeamColor side = session.getSide();
            if (side == TeamColor.RED) {
                this.blueTeam.removeMember(uuid);
                this.redTeam.addMember(uuid);
            } else if (side == TeamColor.BLUE) {
                this.redTeam.removeMember(uuid);
                this.blueTeam.addMember(uuid);
            } else {
                this.redTeam.removeMember(uuid);
                this.blueTeam.removeMember(uuid);
            }
        }
        // Lists are copied before iteration because entries are removed inside the loop; members
        // with no session in the room are dropped.
        for (UUID uuid : new ArrayList<UUID>(this.redTeam.getMembers())) {
            if (!players.containsKey(uuid)) this.redTeam.removeMember(uuid);
        }
        for (UUID uuid : new ArrayList<UUID>(this.blueTeam.getMembers())) {
            if (!players.containsKey(uuid)) this.blueTeam.removeMember(uuid);
        }
    }

    private void addToTeam(TeamColor side, List<UUID> players) {
        // Sets each session's side and adds the UUID to the team list; UUIDs without a session are
        // still added to the list.
        TeamData data = teamFor(side);
        for (UUID playerId : players) {
            PlayerSession session = this.players.get(playerId);
            if (session != null) {
                session.setSide(side);
            }
            data.addMember(playerId);
        }
    }

    private TeamData teamFor(TeamColor side) {
        // Anything other than BLUE, including null, maps to the red team.
        return side == TeamColor.BLUE ? this.blueTeam : this.redTeam;
    }

    // 组内预选的队伍是否一致（未预选的不计）；有分歧或都没预选返回 null。
    private TeamColor commonTeam(List<UUID> group) {
        // Members without a pending choice are ignored. Example: pending sides BLUE, none, BLUE
        // gives BLUE; RED and BLUE gives null.
        TeamColor common = null;
        for (UUID uuid : group) {
            PlayerSession session = players.get(uuid);
            TeamColor side = session == null ? null : session.getPendingSide();
            if (side == null) continue;
            if (common == null) {
                common = side;
            } else if (common != side) {
                return null;
            }
        }
        return common;
    }

    // 为 size 人的组挑一边：两边都放得下给人少的一边；都放不下返回 null。
    private TeamColor pickTeamFor(int size, int maxSize) {
        // Ties go to red. Example: maxSize 3, red 1, blue 1, size 2: both fit and red is chosen;
        // with red at 2, only blue fits.
        boolean redFits = maxSize - redTeam.getMemberCount() >= size;
        boolean blueFits = maxSize - blueTeam.getMemberCount() >= size;
        if (redFits && blueFits) {
            return redTeam.getMemberCount() <= blueTeam.getMemberCount() ? TeamColor.RED : TeamColor.BLUE;
        }
        if (redFits) return TeamColor.RED;
        if (blueFits) return TeamColor.BLUE;
        return null;
    }

    // 单人按空位挑边：空位多的一边优先；两边都满或空位相同时随机。
    private TeamColor pickBalancedTeam(int size) {
        // Example with size 2: red 2, blue 1 gives red room 0 and blue room 1, so blue; equal room
        // or both full is a coin flip, so a full room can grow past team size.
        int redRoom = size - redTeam.getMemberCount();
        int blueRoom = size - blueTeam.getMemberCount();
        if (redRoom <= 0 && blueRoom <= 0) {
            return Math.random() < 0.5 ? TeamColor.RED : TeamColor.BLUE;
        }
        if (redRoom > blueRoom) return TeamColor.RED;
        if (blueRoom > redRoom) return TeamColor.BLUE;
        return Math.random() < 0.5 ? TeamColor.RED : TeamColor.BLUE;
    }

    // 同组队玩家捆绑进同一边：优先用队伍系统分组，否则按进房时间窗口分组。
    private List<List<UUID>> groupPlayers(List<UUID> freshPlayers) {
        // Grouping applies only with the same-team party option on: the party manager groups when
        // it is enabled; otherwise external detection falls back to join-time windows.
        if (this.plugin.getConfigManager().getTeamPartySameTeam()) {
            if (this.plugin.getPartyManager().isPartyEnabled()) {
                return this.plugin.getPartyManager().groupByParty(freshPlayers);
            }
            if (this.plugin.getConfigManager().isPartyDetectExternal()) {
                return groupByQueueTime(freshPlayers);
            }
        }
        // Without grouping, every player is a group of one; the lists are mutable ArrayLists.
        List<List<UUID>> groups = new ArrayList<List<UUID>>();
        for (UUID playerId : freshPlayers) {
            groups.add(new ArrayList<UUID>(Collections.singletonList(playerId)));
        }
        return groups;
    }

    private List<List<UUID>> groupByQueueTime(List<UUID> freshPlayers) {
        // The window is at least one second. Players are sorted by join time with a stable
        // insertion sort, then chained: a new group starts when the gap to the previous player
        // exceeds the window.
        long windowSeconds = Math.max(1, this.plugin.getConfigManager().getPartyDetectWindow());
        long windowMillis = windowSeconds * 1000L;
        List<UUID> sorted = new ArrayList<UUID>(freshPlayers);
        // Example with a 5-second window: joins at 0, 3, 7 and 20 seconds give gaps of 3, 4 and 13
        // seconds, so the groups are {0, 3, 7} and {20}; the gap is measured to the previous
        // player, not the group's first.
        for (int i = 1; i < sorted.size(); i++) {
            UUID current = sorted.get(i);
            long joinedAt = getQueueTime(current);
            int j = i - 1;
            while (j >= 0 && getQueueTime(sorted.get(j)) > joinedAt) {
                sorted.set(j + 1, sorted.get(j));
                j--;
            }
            sorted.set(j + 1, current);
        }

        List<List<UUID>> groups = new ArrayList<List<UUID>>();
        List<UUID> current = null;
        long lastJoinedAt = 0L;
        for (UUID uuid : sorted) {
            long joinedAt = getQueueTime(uuid);
            // The first player always opens a group because current starts null.
            if (current == null || joinedAt - lastJoinedAt > windowMillis) {
                current = new ArrayList<UUID>();
                groups.add(current);
            }
            current.add(uuid);
            lastJoinedAt = joinedAt;
        }
        return groups;
    }

    private long getQueueTime(UUID playerId) {
        // A UUID without a session sorts as time 0, ahead of everyone.
        PlayerSession session = this.players.get(playerId);
        return session == null ? 0L : session.getJoinedAt();
    }

    // ===== 小局 =====

    public void resetRound() {
        // Resets the whole match, not just a round: elapsed-time start, overtime state, round
        // number and both scores, then the per-session state, before startRound runs.
        startTime = System.currentTimeMillis();
        overtime = false;
        overtimeRedScore = 0;
        overtimeBlueScore = 0;
        overtimeStartRound = 0;
        round = 1;
        redTeam.setScore(0);
        blueTeam.setScore(0);
        // 新对局：清空上一场被取消资格的名单。
        revokedPlayers.clear();
        for (PlayerSession session : players.values()) {
            session.resetRound();
            session.resetItems();
            session.setSurrendered(false);
            session.setSeatSeconds(0);
            // 记下开局前的战绩，投降时用于回滚。
            PlayerStats origin = this.plugin.getStatsManager().getStats(session.getUuid());
            if (origin != null) {
                // The array order is kills, deaths, beds broken, wins, losses, games, streak,
                // MVPs, draws; restoreStats reads it by these positions.
                session.setStatsSnapshot(new int[]{
                        origin.getKills(),
                        origin.getDeaths(),
                        origin.getBedsBroken(),
                        origin.getWins(),
                        origin.getLosses(),
                        origin.getGames(),
                        origin.getStreak(),
                        origin.getMvps(),
                        origin.getDraws()});
            }
            // Match XP is cleared so only this match's XP can be revoked or reported later.
            this.plugin.getLevelManager().clearMatchXp(session.getUuid());
        }
        // Players without a stats record get no snapshot, and restoreStats then leaves their stats
        // alone.
        startRound();
    }

    public void startRound() {
        // With no map or an unready map, every player is told and the method returns without
        // changing state.
        if (map == null || !map.isReady()) {
            for (PlayerSession session : players.values()) {
                Player player = session.getPlayer();
                if (player != null) {
                    player.sendMessage(this.plugin.getMessageManager().getNoArenaMessage(player));
                }
            }
            return;
        }
        // A leftover intermission timer is cancelled so it cannot start another round on top of
        // this one.
        if (roundEndTask != null) {
            roundEndTask.cancel();
            roundEndTask = null;
        }
        // ROUND_RUNNING is what tickRound, handleBlockBreak and endRound test before acting.
        state = GameState.ROUND_RUNNING;
        roundTimeLeft = this.plugin.getConfigManager().getRoundTimeLimit();
        for (PlayerSession session : players.values()) {
            this.plugin.getLevelManager().resetRoundXp(session.getUuid());
        }
        // Per-round state is cleared: trap cooldowns, team stats, both offline timers, the warning
        // set and respawn bookkeeping.
        trapManager.clearCooldowns();
        teamA.resetStats();
        teamB.resetStats();
        redOfflineTicks = 0;
        blueOfflineTicks = 0;
        warnedTeams.clear();
        this.respawnManager.reset();
        // Blocks recorded last round are written back first, then recordBedBlockReset records the
        // current bed and places a fresh one.
        restoreBlocks();
        recordBedBlockReset();
        this.resourceGenerators.resetInventories();

        // Sessions whose Player cannot be resolved are skipped and keep whatever state they had.
        for (PlayerSession session : players.values()) {
            Player player = session.getPlayer();
            if (player == null) {
                continue;
            }
            player.setGameMode(GameMode.SURVIVAL);
            player.setHealth(player.getMaxHealth());
            player.setFoodLevel(20);
            session.resetItems();
            player.getInventory().clear();
            player.getInventory().setArmorContents(new ItemStack[4]);
            this.respawnManager.giveWeapon(player);
            // restoreLoadout adds saved armour and tools after the weapon, or gives default armour
            // when no armour was saved.
            restoreLoadout(player);
            // getSpawnOf sends the side that is currently teamA to the attack spawn and the other
            // side to the defence spawn.
            player.teleport(getSpawnOf(session.getSide()));
        }

        this.resourceGenerators.startGenerators();
        broadcast(this.plugin.getMessageManager().formatMessage("round-start", round, teamA.getDisplayName(), teamB.getDisplayName()));
        updateScoreboard();
        // startStatusTask cancels any running timer first, so one status timer runs across rounds.
        startStatusTask();
    }

    public void resetLives() {
        this.respawnManager.reset();
    }

    private void recordBedBlockReset() {
        // Does nothing without a map or a bed location.
        if (map == null) {
            return;
        }
        Location bedLoc = map.getBed();
        if (bedLoc == null) {
            return;
        }
        // Bed halves at and around the bed are recorded before it is broken, so restoreBlocks can
        // rebuild them; dropped bed items are then cleared.
        Block bedBlock = bedLoc.getBlock();
        if (bedBlock != null && bedBlock.getType() != Material.AIR) {
            recordNeighborBlocks(bedBlock);
            if (BedUtils.isBed(bedBlock)) {
                BedUtils.breakBed(bedBlock);
                clearDroppedBeds(bedLoc);
            }
        }
        // A bed is placed at the configured location even when no block stood there before.
        if (bedLoc.getBlock() != null) {
            BedUtils.placeBed(bedLoc);
        }
    }

    public Location getSpawnOf(TeamColor side) {
        // Returns null without a map. A side equal to teamA's colour gets the attack spawn; any
        // other side, including null, gets the defence spawn.
        if (map == null) {
            return null;
        }
        if (side == teamA.getTeam()) {
            return map.getAttackSpawn();
        }
        return map.getDefenseSpawn();
    }

    public Location getBedLocation(TeamData team) {
        // The defending team's target is the bed, falling back to the defence spawn when no bed is
        // set; any other team, including null, gets the attack spawn.
        if (map == null) {
            return null;
        }
        if (team == teamB) {
            Location bed = map.getBed();
            return bed != null ? bed : map.getDefenseSpawn();
        }
        return map.getAttackSpawn();
    }

    public TeamData getTeamAt(Location location) {
        // Assigns a location to the team whose spawn is nearer, but only within 32 blocks of at
        // least one spawn.
        if (location == null || map == null || teamA == null || teamB == null) {
            return null;
        }
        Location attackSpawn = map.getAttackSpawn();
        Location defenseSpawn = map.getDefenseSpawn();
        if (attackSpawn == null || defenseSpawn == null) {
            return null;
        }
        // Both spawns must share the location's world, otherwise distances across worlds would be
        // meaningless.
        if (!sameWorld(location, attackSpawn) || !sameWorld(location, defenseSpawn)) {
            return null;
        }
        double attackDist = location.distanceSquared(attackSpawn);
        double defenseDist = location.distanceSquared(defenseSpawn);
        // 1024 is 32 squared and is compared against squared distances. Example: 10 blocks from
        // the attack spawn (100) and 40 from defence (1600) gives teamA; 40 and 50 blocks (1600,
        // 2500) gives null.
        double limit = 1024;
        if (attackDist > limit && defenseDist > limit) {
            return null;
        }
        // An equal distance goes to teamA.
        return attackDist <= defenseDist ? teamA : teamB;
    }

    private boolean sameWorld(Location a, Location b) {
        return a != null && b != null && a.getWorld() != null && b.getWorld() != null && a.getWorld().equals(b.getWorld());
    }

    public boolean canBreakAt(Player player, Location location) {
        // Blocks outside both spawn zones may be broken by anyone.
        TeamData zone = getTeamAt(location);
        if (zone == null) {
            return true;
        }
        PlayerSession session = players.get(player.getUniqueId());
        // Inside a zone, a non-member or a player without a side is refused, and a team member may
        // break only within the zone of their own colour.
        if (session == null || session.getSide() == null) {
            return false;
        }
        return zone.getTeam() == session.getSide();
    }

    public void handleBlockBreak(Block block, Player player) {
        // Only acts while a round runs, and only for the bed block or the other half of the bed.
        if (state != GameState.ROUND_RUNNING) {
            return;
        }
        Location broken = block.getLocation();
        // Nothing happens when the map has no bed location.
        if (map.getBed() == null) {
            return;
        }
        // A broken block that is not the bed location itself still counts when its other bed half
        // is at that location.
        if (!sameBlock(map.getBed(), broken)) {
            Block other = BedUtils.getOtherBedHalf(block);
            if (other == null || !sameBlock(map.getBed(), other.getLocation())) {
                return;
            }
        }
        // The defending side's own members get a denial message and the method returns before
        // breaking anything.
        if (player != null) {
            PlayerSession session = getPlayerData(player.getUniqueId());
            if (session != null && session.getSide() == teamB.getTeam()) {
                player.sendMessage(this.plugin.getMessageManager().formatMessage("bed-own-deny"));
                return;
            }
        }
        // Neighbouring bed blocks are recorded before breakBed changes them, so the bed can be
        // restored between rounds.
        recordNeighborBlocks(block);
        BedUtils.breakBed(block);
        clearDroppedBeds(broken);
        // The breaker's bedsBroken is raised here. The end summary shows it as beds broken.
        if (player != null) {
            PlayerSession session = getPlayerData(player.getUniqueId());
            if (session != null) {
                session.incrementBedsBroken();
            }
            this.plugin.getStatsManager().addBedBroken(player.getUniqueId());
        }
        // Breaking the bed always scores the round for the attackers.
        endRound(teamA, EndCause.BED);
    }

    /**
     * Removes dropped bed items within a 3-block box around the location.
     */
    private void clearDroppedBeds(Location center) {
        if (center == null || center.getWorld() == null) {
            return;
        }
        // Item entities with a null stack are skipped.
        for (Entity entity : center.getWorld().getNearbyEntities(center, 3, 3, 3)) {
            if (entity instanceof Item) {
                Item item = (Item) entity;
                if (item.getItemStack() == null) {
                    continue;
                }
                if (item.getItemStack().getType() == Material.BED) {
                    item.remove();
                }
            }
        }
    }

    // 小局判定：淘汰、超时或摧毁床都只给分并开下一局；达到胜分时由 getRoundWinner 结束整场。
    public void endRound(TeamData winningTeam, EndCause cause) {
        // Accepted while the round runs or during its intermission, and ignored in every other
        // phase.
        if (state != GameState.ROUND_RUNNING && state != GameState.ROUND_END) {
            return;
        }
        // Setting ROUND_END stops tickRound from counting the round down while the intermission
        // runs.
        state = GameState.ROUND_END;
        this.resourceGenerators.stopGenerators();
        this.respawnManager.cancelAll();
        // A null winner, used for a timeout, gives both teams a point. Example: a timeout at 2-2
        // makes it 3-3.
        if (winningTeam != null) {
            winningTeam.incrementScore();
        } else {
            redTeam.incrementScore();
            blueTeam.incrementScore();
        }
        // The message depends on the cause; FORFEIT with a null winner falls through to the
        // timeout message.
        if (cause == EndCause.BED) {
            broadcast(this.plugin.getMessageManager().formatMessage("round-end-bed", round, winningTeam.getDisplayName(), teamB.getDisplayName()));
        } else if (cause == EndCause.ELIMINATION) {
            // For an elimination the losing side is the other role pointer.
            TeamData eliminated = winningTeam == teamA ? teamB : teamA;
            broadcast(this.plugin.getMessageManager().formatMessage("round-end-eliminate", round, eliminated.getDisplayName(), winningTeam.getDisplayName()));
        } else if (cause == EndCause.FORFEIT && winningTeam != null) {
            broadcast(this.plugin.getMessageManager().formatMessageOrDefault("round-end-forfeit",
                    "&e第 &e{0} &a小局结束：&c{1} &a本局判负，&9{2} &a拿到 1 分。&7(比分 &c{3} &7- &9{4}&7)",
                    round, getOpponent(winningTeam).getDisplayName(), winningTeam.getDisplayName(),
                    getRedTeam().getScore(), getBlueTeam().getScore()));
        } else {
            broadcast(this.plugin.getMessageManager().formatMessage("round-end-timeout", round, getRedTeam().getScore(), getBlueTeam().getScore()));
        }
        // 小局结束把最新数据写盘。
        saveToStorage();
        this.plugin.getStatsManager().flushAll();
        updateScoreboard();
        // In overtime the team scores are mirrored for display, and a two-point lead ends the
        // match.
        if (overtime) {
            overtimeRedScore = getRedTeam().getScore();
            overtimeBlueScore = getBlueTeam().getScore();
            updateScoreboard();
            broadcast(this.plugin.getMessageManager().formatMessage("overtime-point", overtimeRedScore, overtimeBlueScore));
            TeamData overtimeWinner = getOvertimeWinner();
            if (overtimeWinner != null) {
                finishMatch(overtimeWinner);
                return;
            }
            // Example: overtime began at round 6 and round is now 9, so three overtime rounds have
            // been played.
            int overtimeRounds = round - overtimeStartRound;
            int maxRounds = this.plugin.getConfigManager().getOvertimeMaxRounds();
            // At the limit a DRAW setting ends the match. Otherwise play continues, and the
            // continue notice is sent only when the count equals the limit exactly, so it appears
            // once.
            if (overtimeRounds >= maxRounds) {
                if ("DRAW".equalsIgnoreCase(this.plugin.getConfigManager().getOvertimeOnMaxRounds())) {
                    broadcast(this.plugin.getMessageManager().formatMessage("overtime-max-draw", maxRounds));
                    finishMatch(null);
                    return;
                }
                // Past the limit, rounds keep going with no notice until someone leads by two.
                if (overtimeRounds == maxRounds) {
                    broadcast(this.plugin.getMessageManager().formatMessage("overtime-max-continue", maxRounds));
                }
            }
        } else {
            // Outside overtime, reaching the win score while strictly ahead ends the match.
            TeamData winner = getRoundWinner();
            if (winner != null) {
                finishMatch(winner);
                return;
            }
            // A tie at or past the last regulation round starts overtime with both scores reset to
            // 0, or ends in a draw when overtime is off and the setting is DRAW; in any other case
            // regulation play simply continues.
            if (round >= this.plugin.getConfigManager().getMaxRound() && getRedTeam().getScore() == getBlueTeam().getScore()) {
                if (this.plugin.getConfigManager().isOvertimeEnabled()) {
                    overtime = true;
                    overtimeStartRound = round;
                    overtimeRedScore = 0;
                    overtimeBlueScore = 0;
                    getRedTeam().setScore(0);
                    getBlueTeam().setScore(0);
                    broadcast(this.plugin.getMessageManager().formatMessage("overtime-start",
                            this.plugin.getConfigManager().getOvertimeWinScore(),
                            this.plugin.getConfigManager().getMaxRound()));
                    updateScoreboard();
                } else if ("DRAW".equalsIgnoreCase(this.plugin.getConfigManager().getOvertimeOnMaxRounds())) {
                    broadcast(this.plugin.getMessageManager().formatMessage("overtime-max-draw", this.plugin.getConfigManager().getMaxRound()));
                    finishMatch(null);
                    return;
                }
            }
        }
        // 小局间隙播放雷声，并倒数开始下一局。
        int intermissionTime = Math.max(1, this.plugin.getConfigManager().getRoundIntermission());
        for (Player online : getOnlinePlayers()) {
            online.playSound(online.getLocation(), Sound.AMBIENCE_THUNDER, 2.0F, 0.6F);
        }
        // A one-element array lets the anonymous task count down a value captured by the enclosing
        // method.
        final int[] remaining = new int[]{intermissionTime};
        final int nextRound = round + 1;
        // The first run is one second out. With 5 seconds configured the titles show 4 to 1, and
        // the next round starts on the fifth run.
        roundEndTask = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, new Runnable() {
            @Override
            public void run() {
                // If anything moved the room out of ROUND_END, for example finishMatch, the timer
                // cancels itself instead of starting a round.
                if (state != GameState.ROUND_END) {
                    roundEndTask.cancel();
                    roundEndTask = null;
                    return;
                }
                remaining[0]--;
                if (remaining[0] <= 0) {
                    roundEndTask.cancel();
                    roundEndTask = null;
                    // Order matters: round is incremented and leftovers cleared before swapSides,
                    // so startRound spawns and equips players in their new roles.
                    round++;
                    resetRoundState();
                    swapSides();
                    startRound();
                    return;
                }
                for (Player online : getOnlinePlayers()) {
                    TextUtils.sendTitle(online, "§e第 " + nextRound + " 小局", "§c" + remaining[0] + " 秒后开始");
                }
            }
        }, 20L, 20L);
    }

    private void resetRoundState() {
        // Inventories are cleared only when the config asks for it; blocks and trap cooldowns are
        // always reset.
        if (this.plugin.getConfigManager().isClearInventoryOnRoundEnd()) {
            for (PlayerSession session : players.values()) {
                Player player = session.getPlayer();
                if (player != null && player.isOnline()) {
                    player.getInventory().clear();
                }
            }
        }
        restoreBlocks();
        trapManager.clearCooldowns();
    }

    public void swapSides() {
        // Exchanges the role pointers, so the previous defender now attacks; getSpawnOf and
        // getLivesFor follow the new assignment.
        TeamData temp = teamA;
        teamA = teamB;
        teamB = temp;
        broadcast(this.plugin.getMessageManager().formatMessage("round-swap", teamA.getDisplayName(), teamB.getDisplayName()));
    }

    public TeamData getRoundWinner() {
        if (overtime) {
            return null;
        }
        // Needs the win score and a strict lead. Example: with a win score of 4, 4-3 gives red,
        // while 4-4 (possible after a double timeout point) gives null.
        int winScore = this.plugin.getConfigManager().getWinScore();
        int redScore = getRedTeam().getScore();
        int blueScore = getBlueTeam().getScore();
        if (redScore >= winScore && redScore > blueScore) {
            return getRedTeam();
        }
        if (blueScore >= winScore && blueScore > redScore) {
            return getBlueTeam();
        }
        return null;
    }

    private TeamData getOvertimeWinner() {
        // Needs a two-point lead: 3-1 wins, 2-1 does not.
        int redScore = getRedTeam().getScore();
        int blueScore = getBlueTeam().getScore();
        if (redScore - blueScore >= 2) {
            return getRedTeam();
        }
        if (blueScore - redScore >= 2) {
            return getBlueTeam();
        }
        return null;
    }

    public void finishMatch(TeamData winningTeam) {
        // Repeat calls are ignored, so the various end paths can each call this safely.
        if (state == GameState.FINISHED) {
            return;
        }
        state = GameState.FINISHED;
        this.winner = winningTeam;
        this.resourceGenerators.stopGenerators();
        this.respawnManager.cancelAll();
        this.sumoController.reset();

        MessageManager messages = this.plugin.getMessageManager();
        // A null winner is announced as a draw.
        if (winningTeam == null) {
            broadcast(messages.formatMessage("match-draw"));
        } else {
            broadcast(messages.formatMessage("match-finish", winningTeam.getDisplayName(),
                    getRedTeam().getScore(), getBlueTeam().getScore()));
        }

        // 终场播放升级音效。
        for (PlayerSession session : this.players.values()) {
            Player player = session.getPlayer();
            if (player != null && player.isOnline()) {
                player.playSound(player.getLocation(), Sound.LEVEL_UP, 1.0F, 1.0F);
            }
        }

        // Every seated session gets a draw, a win or a loss; a session with no side never equals
        // the winner and so records a loss.
        for (PlayerSession session : players.values()) {
            // A session marked surrendered (set by surrender on the player who gave up) gets
            // no win, loss, draw or match record. This keeps their rolled-back stats unchanged.
            if (session.isSurrendered()) {
                continue;
            }
            // In a draw no win or loss is recorded, only a draw.
            if (winningTeam == null) {
                this.plugin.getStatsManager().addDraw(session.getUuid());
                continue;
            }
            // Teammates of a surrendering player are not flagged as surrendered, so they receive
            // the loss here.
            if (getTeam(session.getSide()) == winningTeam) {
                this.plugin.getStatsManager().addWin(session.getUuid());
            } else {
                this.plugin.getStatsManager().addLoss(session.getUuid());
            }
        }

        // 仍未重连回来的玩家收回本场经验。
        for (UUID uuid : new ArrayList<UUID>(this.disconnectedPlayers)) {
            // Seats still reserved for absent players lose their match XP; released players are
            // already out of the map.
            if (this.players.containsKey(uuid)) {
                this.plugin.getLevelManager().revokeMatchXp(uuid);
            }
        }

        long duration = getElapsedSeconds();
        // MVP goes to every session tied for the top kill count, and to nobody when no one killed.
        // Example: kills 5, 5 and 2 give two MVPs.
        int topKills = 0;
        for (PlayerSession s : this.players.values()) {
            if (s.getKills() > topKills) topKills = s.getKills();
        }
        for (PlayerSession session : this.players.values()) {
            if (session.isSurrendered()) {
                continue;
            }
            // Surrendered sessions get no match record, which keeps their rolled-back stats
            // unchanged.
            boolean mvp = topKills > 0 && session.getKills() == topKills;
            this.plugin.getStatsManager().recordMatchResult(session.getUuid(), session.getKills(),
                    session.getBedsBroken(), mvp, duration);
            this.plugin.getStatsManager().saveStats(session.getUuid());
        }

        sendSummary();
        saveToStorage();

        // 记录本场对局，失败不影响结算。
        try { this.plugin.getMatchRecorder().saveMatch(this); } catch (Throwable ignored) {}

        updateScoreboard();
        // finishDelay is in seconds; multiplying by 20 gives scheduler ticks before resetMatch
        // runs.
        int delay = this.plugin.getConfigManager().getFinishDelay() * 20;
        finishTask = this.plugin.getServer().getScheduler().runTaskLater(this.plugin, new Runnable() {
            @Override
            public void run() {
                resetMatch();
            }
        }, delay);
    }

    private void sendSummary() {
        // Builds every line first and then broadcasts them in order to players online in the room.
        MessageManager m = this.plugin.getMessageManager();
        List<String> lines = new ArrayList<String>();

        // 标题与边框
        lines.add(m.formatMessage("end_summary.border"));
        lines.add(m.formatMessage("end_summary.title"));
        lines.add("");

        // 冠军或平局
        if (this.winner == null) {
            lines.add(m.formatMessage("end_summary.result_draw"));
        } else {
            String champLine = m.formatMessage("end_summary.result_win");
            champLine = replacePlaceholder(champLine, "champion", this.winner.getDisplayName());
            lines.add(champLine);
        }
        lines.add("");

        // 比分、小局、模式
        Map<String, String> info = new HashMap<String, String>();
        info.put("champion", this.winner == null ? "无" : this.winner.getDisplayName());
        info.put("red", String.valueOf(getRedTeam().getScore()));
        info.put("blue", String.valueOf(getBlueTeam().getScore()));
        info.put("round", String.valueOf(this.round));
        info.put("overtime", isOvertime() ? "加时" : "常规");

        lines.add(fillPlaceholders(m.formatMessage("end_summary.score_line"), info));
        lines.add(fillPlaceholders(m.formatMessage("end_summary.round_line"), info));
        lines.add("");

        // 前三表头
        lines.add(m.formatMessage("end_summary.header_row"));

        // 取本场击杀榜前 3 名，没数据就提示。
        List<PlayerSession> top3 = getTopPlayers(3);
        if (top3.isEmpty()) {
            lines.add("§7  本场无人取得击杀");
        } else {
            for (int i = 0; i < top3.size(); i++) {
                PlayerSession session = top3.get(i);
                Player target = session.getPlayer();
                // Players who cannot be resolved are shown by the first 8 characters of their
                // UUID.
                String pname = target == null ? session.getUuid().toString().substring(0, 8) : target.getName();
                TeamData team = getTeam(session.getSide());
                String coloredName = team.getTeam().getChatColor() + pname;

                Map<String, String> row = new HashMap<String, String>();
                row.put("rank", String.valueOf(i + 1));
                row.put("name", padName(coloredName, pname, 12));
                row.put("kills", String.valueOf(session.getKills()));
                row.put("deaths", String.valueOf(session.getDeaths()));
                row.put("beds", String.valueOf(session.getBedsBroken()));
                // Result per row: a draw for everyone when there is no winner, otherwise a win or
                // a loss by comparing the player's team with the winner.
                row.put("result", this.winner == null ? "平" : (getTeam(session.getSide()) == this.winner ? "胜" : "负"));

                lines.add(fillPlaceholders(m.formatMessage("end_summary.rank_row"), row));
            }
        }
        appendXpLines(lines);
        lines.add(m.formatMessage("end_summary.footer"));

        // 输出
        for (String line : lines) {
            broadcast(line);
        }
    }

    // 本局起床经验明细：每人本场经验与当前等级，按本场经验从高到低排列。
    private void appendXpLines(List<String> lines) {
        // Skipped when the level system is off or the room is empty.
        final LevelManager lm = this.plugin.getLevelManager();
        if (!lm.isEnabled() || this.players.isEmpty()) {
            return;
        }
        List<PlayerSession> sessions = new ArrayList<PlayerSession>(this.players.values());
        // Sorted by match XP descending; subtracting the two values gives the comparator's sign.
        Collections.sort(sessions, new Comparator<PlayerSession>() {
            @Override
            public int compare(PlayerSession a, PlayerSession b) {
                return lm.getMatchXp(b.getUuid()) - lm.getMatchXp(a.getUuid());
            }
        });
        lines.add("");
        lines.add(this.plugin.getMessageManager().getMessageOrDefault("end_summary.xp_header",
                "&e&l  本局起床经验"));
        String row = this.plugin.getMessageManager().getMessageOrDefault("end_summary.xp_row",
                "&f  {name} &7获得 &e{xp} &7起床经验 &7· 当前 &f{level}");
        for (PlayerSession s : sessions) {
            Player target = s.getPlayer();
            String pname = target == null ? s.getUuid().toString().substring(0, 8) : target.getName();
            TeamData team = getTeam(s.getSide());
            String coloredName = (team == null ? "" : team.getTeam().getChatColor()) + pname;
            int quest = lm.getQuestXp(s.getUuid());
            Map<String, String> data = new HashMap<String, String>();
            data.put("name", padName(coloredName, pname, 12));
            data.put("xp", String.valueOf(lm.getTotalMatchXp(s.getUuid())));
            data.put("quest", String.valueOf(quest));
            data.put("level", lm.formatPlayerLevel(s.getUuid()));
            String line = fillPlaceholders(row, data);
            // Quest XP is appended as a note only when positive.
            if (quest > 0) {
                line = line + TextUtils.colorize(" &7(含任务 &b" + quest + "&7)");
            }
            lines.add(line);
        }
    }

    // 按击杀多、死亡少、床位多排序，取前 limit 名（只算有击杀的玩家）。
    private List<PlayerSession> getTopPlayers(int limit) {
        // Only players with at least one kill are ranked. Example: A with 5 kills and 2 deaths
        // against B with 5 kills and 1 death puts B first; beds broken break the remaining ties.
        List<PlayerSession> result = new ArrayList<PlayerSession>();
        for (PlayerSession session : players.values()) {
            if (session.getKills() > 0) {
                result.add(session);
            }
        }
        // Ties on kills fall to deaths ascending, then to beds broken descending.
        Collections.sort(result, new Comparator<PlayerSession>() {
            @Override
            public int compare(PlayerSession a, PlayerSession b) {
                if (a.getKills() != b.getKills()) return b.getKills() - a.getKills();      // 击杀多靠前
                if (a.getDeaths() != b.getDeaths()) return a.getDeaths() - b.getDeaths(); // 死亡少靠前
                return b.getBedsBroken() - a.getBedsBroken();                              // 床位多靠前
            }
        });
        if (result.size() > limit) {
            return new ArrayList<PlayerSession>(result.subList(0, limit));
        }
        return result;
    }

    private String padName(String colored, String raw, int width) {
        // Pads by the raw name's length so colour codes do not count toward the width. Example: a
        // 5-character name at width 12 gets 7 spaces; names of 12 or more get none.
        StringBuilder pad = new StringBuilder(colored);
        int rawLen = raw.length();
        for (int i = rawLen; i < width; i++) {
            pad.append(' ');
        }
        return pad.toString();
    }

    private String replacePlaceholder(String template, String key, String value) {
        // A null template gives an empty string; otherwise every occurrence of the placeholder is
        // replaced literally.
        if (template == null) return "";
        return template.replace("{" + key + "}", value);
    }

    /**
     * Replaces each key in the map's own order; placeholders with no entry are left as written.
     */
    private String fillPlaceholders(String template, Map<String, String> values) {
        if (template == null) return "";
        String result = template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    public void resetMatch() {
        // Runs after the finish delay: stops timers, restores the arena and returns every player
        // to the lobby, removing all sessions.
        cancelStatusTask();
        restoreBlocks();
        this.resourceGenerators.resetInventories();
        if (roundEndTask != null) {
            roundEndTask.cancel();
            roundEndTask = null;
        }
        if (finishTask != null) {
            finishTask.cancel();
            finishTask = null;
        }
        // Iterates a copy because sessions are removed inside the loop.
        for (PlayerSession session : new ArrayList<PlayerSession>(players.values())) {
            UUID uuid = session.getUuid();
            session.resetRound();
            session.resetItems();
            Player player = session.getPlayer();
            if (player != null && player.isOnline()) {
                player.setGameMode(GameMode.SURVIVAL);
                player.setHealth(player.getMaxHealth());
                player.setFoodLevel(20);
                player.getInventory().clear();
                player.getInventory().setArmorContents(new ItemStack[4]);
                player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                this.plugin.getGameManager().resetToLobby(player);
            }
            // A session not on red is removed from the blue list, which covers both blue and no
            // side.
            if (session.getSide() == TeamColor.RED) {
                redTeam.removeMember(uuid);
            } else {
                blueTeam.removeMember(uuid);
            }
            // Players offline at this point lose their session too; only online players are reset
            // and sent to the lobby.
            players.remove(uuid);
            this.plugin.getLevelManager().clearMatchXp(uuid);
            this.plugin.getGameManager().unregisterPlayer(uuid);
        }
        this.plugin.getStatsManager().flushDirty();
        this.plugin.getStorageManager().clearRoom(roomName);
        offlinePlayers.clear();
        disconnectedPlayers.clear();
        revokedPlayers.clear();
        releasedPlayers.clear();
        offlineCountdowns.clear();
        state = GameState.WAITING;
        round = 1;
        overtime = false;
        overtimeRedScore = 0;
        overtimeBlueScore = 0;
        overtimeStartRound = 0;
        redOfflineTicks = 0;
        blueOfflineTicks = 0;
        warnedTeams.clear();
        redTeam.setScore(0);
        blueTeam.setScore(0);
        updateScoreboard();
        // The loop above removed every session, so no countdown starts and the room is then
        // unregistered.
        startCountdownIfFull();

        if (players.isEmpty()) {
            this.plugin.getGameManager().removeRoom(this);
        }
    }

    private void startStatusTask() {
        // Cancelling first keeps exactly one status timer; it first runs after one second and then
        // every second.
        cancelStatusTask();
        statusTask = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, new Runnable() {
            @Override
            public void run() {
                tickRound();
            }
        }, 20L, 20L);
    }

    private void cancelStatusTask() {
        if (statusTask != null) {
            statusTask.cancel();
            statusTask = null;
        }
    }

    public void tickRound() {
        // During COUNTDOWN the separate countdown task does the work.
        if (state == GameState.COUNTDOWN) {
            return;
        }
        // In the side phases only the sumo spectator rule and the side chooser are ticked.
        if (state == GameState.SIDE_CHOOSE || state == GameState.SIDE_PICK) {
            this.sumoController.enforceSpectators();
            this.sideChooser.tick();
            updateScoreboard();
            return;
        }
        // ROUND_END and every other phase return here, so the round clock, offline timers and seat
        // timers pause during the intermission.
        if (state != GameState.ROUND_RUNNING) {
            return;
        }
        // tickCounter is not reset per round, so the 8-second trap cadence continues across
        // rounds.
        roundTimeLeft--;
        tickCounter++;
        // 每 8 秒检查一次陷阱。
        if (tickCounter % 8 == 0) {
            trapManager.tickTraps();
        }
        // At time-out an attacking side with no living members counts as eliminated; otherwise it
        // is a timeout and both teams score.
        if (roundTimeLeft <= 0) {
            if (countAlive(teamA.getTeam()) == 0) {
                endRound(teamB, EndCause.ELIMINATION);
            } else {
                endRound(null, EndCause.TIMEOUT);
            }
            return;
        }
        checkRoundEnd();
        // When no active player is online on either side, the match ends as a draw.
        if (countOnlineActive(redTeam) == 0 && countOnlineActive(blueTeam) == 0) {
            finishMatch(null);
            return;
        }
        // Both offline timers run on the same tick: tickOfflineTeam covers any team with nobody
        // online, and tickOfflineCountdowns covers teams holding markOffline players.
        tickOfflineTeams();
        // 离线队伍倒计时与离线玩家的席位计时。
        tickOfflineCountdowns();
        tickDisconnectedPlayers();
        updateScoreboard();
    }

    void checkRoundEnd() {
        // Acts only while the round runs.
        if (state != GameState.ROUND_RUNNING) {
            return;
        }
        // An empty team list means everyone left or was released: both empty is a draw, one empty
        // forfeits the match to the other side through dropDisconnectedPlayers.
        boolean redEmpty = redTeam.getMembers().isEmpty();
        boolean blueEmpty = blueTeam.getMembers().isEmpty();
        if (redEmpty || blueEmpty) {
            if (redEmpty && blueEmpty) {
                finishMatch(null);
            } else {
                dropDisconnectedPlayers(redEmpty ? redTeam : blueTeam);
            }
            return;
        }
        // Attackers are checked first, so if both sides are wiped at once the defenders take the
        // round.
        if (countAlive(teamA.getTeam()) == 0) {
            endRound(teamB, EndCause.ELIMINATION);
            return;
        }
        if (countAlive(teamB.getTeam()) == 0) {
            endRound(teamA, EndCause.ELIMINATION);
            return;
        }
    }

    /**
     * Acts only while the round runs.
     */
    private void tickOfflineTeams() {
        if (state != GameState.ROUND_RUNNING) {
            return;
        }
        int redOnline = countOnlineActive(redTeam);
        int blueOnline = countOnlineActive(blueTeam);
        // When nobody at all is online, neither team is counted down.
        if (redOnline + blueOnline == 0) {
            return;
        }
        tickOfflineTeam(redTeam, redOnline, blueOnline);
        tickOfflineTeam(blueTeam, blueOnline, redOnline);
    }

    // 整队无人在线且对方有人在线时倒数 60 秒；倒数结束移除掉线成员并判该队整场告负。
    private void tickOfflineTeam(TeamData team, int ownOnline, int otherOnline) {
        // An empty team or a team with someone online resets its timer and its warning flag.
        if (team.getMembers().isEmpty()) {
            setOfflineTicks(team, 0);
            warnedTeams.remove(team.getTeam());
            return;
        }
        if (ownOnline > 0) {
            setOfflineTicks(team, 0);
            warnedTeams.remove(team.getTeam());
            return;
        }
        // The countdown holds while the other side also has nobody online.
        if (otherOnline <= 0) {
            return;
        }
        // Trace: the first tick with the team offline sets 60 and warns; each later tick subtracts
        // one, and the 60th later tick reaches 0 and forfeits the team.
        int offlineTicks = getOfflineTicks(team);
        if (offlineTicks <= 0) {
            offlineTicks = 60;
            setOfflineTicks(team, offlineTicks);
            warnTeamOffline(team, 60);
        } else {
            offlineTicks--;
            setOfflineTicks(team, offlineTicks);
        }
        // dropDisconnectedPlayers releases members who are not online and then ends the whole
        // match for the opponent.
        if (offlineTicks <= 0) {
            setOfflineTicks(team, 0);
            dropDisconnectedPlayers(team);
        }
    }

    // 对局中掉线：标记为离线并保留席位 60 秒；整队都已离线时提醒对方队伍。
    private void markOffline(Player player) {
        // Unlike reserveSeat, the player joins offlinePlayers and is unregistered from the game
        // manager; the session and team membership remain.
        UUID uuid = player.getUniqueId();
        PlayerSession session = getPlayerData(uuid);
        if (session == null) {
            return;
        }
        this.respawnManager.cancelRespawn(uuid);
        this.plugin.getMenuManager().closeMenu(uuid);
        this.sideChooser.removeVote(player);
        this.sumoController.markDead(player);
        ResourceGenerators.clearDropsAround(player);
        // Membership here excludes the player from countOnlineActive and makes
        // tickOfflineCountdowns count them.
        this.offlinePlayers.add(uuid);
        this.disconnectedPlayers.add(uuid);
        session.setLastKnownName(player.getName());
        session.setSeatSeconds(60);
        // The session survives, so rejoin finds it and restores the seat.
        this.plugin.getGameManager().unregisterPlayer(uuid);
        TeamColor side = session.getSide();
        // The opponents are warned as soon as the team has no active player online.
        if (side != null && countOnlineActive(getTeam(side)) == 0) {
            warnTeamOffline(getTeam(side), 60);
        }
        updateScoreboard();
    }

    // 有离线成员的队伍若无人在线，倒数 60 秒后移除离线成员并判负。
    private void tickOfflineCountdowns() {
        // Nothing to do until someone has been marked offline.
        if (offlinePlayers.isEmpty()) {
            return;
        }
        // For each team holding offline members, the countdown runs only while none of its members
        // is active and online.
        for (TeamData team : new TeamData[]{redTeam, blueTeam}) {
            int offlineCount = countOffline(team);
            if (offlineCount <= 0) {
                offlineCountdowns.remove(team.getTeam());
                warnedTeams.remove(team.getTeam());
                continue;
            }
            int onlineCount = countOnlineActive(team);
            if (onlineCount > 0) {
                offlineCountdowns.remove(team.getTeam());
                warnedTeams.remove(team.getTeam());
                continue;
            }
            // The first qualifying tick starts at 60 seconds and warns; later ticks subtract one.
            Integer remaining = offlineCountdowns.get(team.getTeam());
            if (remaining == null) {
                remaining = 60;
                warnTeamOffline(team, remaining);
            } else {
                remaining = remaining - 1;
            }
            // At zero the offline members are dropped and the match is finished for the opponent;
            // the return skips the other team because the match is over.
            if (remaining <= 0) {
                offlineCountdowns.remove(team.getTeam());
                dropOfflinePlayers(team);
                return;
            }
            offlineCountdowns.put(team.getTeam(), remaining);
        }
    }

    private void warnTeamOffline(TeamData team, int seconds) {
        // Each colour is warned once until the flag is cleared; notifyTeam delivers the message to
        // the opposing team.
        if (warnedTeams.contains(team.getTeam())) {
            return;
        }
        warnedTeams.add(team.getTeam());
        notifyTeam(team, this.plugin.getMessageManager().formatMessage("team-offline-warn",
                team.getDisplayName(), seconds, getOpponent(team).getDisplayName()));
    }

    // 离开/掉线玩家的 60 秒席位保留计时：重连后清零，超时释放席位。
    private void tickDisconnectedPlayers() {
        // Only round phases keep seat timers; tickRound reaches this only while a round runs or
        // has just ended on the same tick.
        if (state != GameState.ROUND_RUNNING && state != GameState.ROUND_END) {
            return;
        }
        // Iterates a copy because releaseSeat removes sessions from the map.
        for (PlayerSession session : new ArrayList<PlayerSession>(players.values())) {
            int seatSeconds = session.getSeatSeconds();
            if (seatSeconds <= 0) {
                continue;
            }
            Player player = session.getPlayer();
            if (player != null && player.isOnline()) {
                session.setLastKnownName(player.getName());
            }
            // This reset covers players who left through reserveSeat and came back. They are not
            // in offlinePlayers, so being online again is enough to stop their timer.
            boolean offlineHandled = (player == null || !player.isOnline())
                    || offlinePlayers.contains(session.getUuid());
            if (!offlineHandled) {
                // 已重连：计时清零
                session.setSeatSeconds(0);
                continue;
            }
            // Example: a seat set to 60 is released on the 60th tick spent offline.
            seatSeconds--;
            session.setSeatSeconds(seatSeconds);
            if (seatSeconds <= 0) {
                releaseSeat(session, "掉线/离开满 60 秒未归");
            }
        }
    }

    // 公屏广播玩家超时未归、已自动放弃比赛。
    private void announceAbandoned(PlayerSession session) {
        // Falls back to the first 8 UUID characters when no name was ever recorded.
        if (session == null) {
            return;
        }
        String name = session.getLastKnownName().isEmpty()
                ? session.getUuid().toString().substring(0, 8)
                : session.getLastKnownName();
        broadcast(this.plugin.getMessageManager().formatMessageOrDefault("player-abandoned",
                "&c&l{0} &760 秒没有重返游戏，已自动放弃比赛。", name));
    }

    // 释放玩家席位并取消其本场资格；若该队已无人，整场判负。
    private void releaseSeat(PlayerSession session, String reason) {
        // Removes the player from the team and the room, records the session as released and
        // revokes their right to return this match.
        if (session == null) {
            return;
        }
        UUID uuid = session.getUuid();
        TeamData team = getTeam(session.getSide());
        if (team != null) {
            team.removeMember(uuid);
        }
        // Clearing both offline sets keeps later timers from counting this UUID.
        players.remove(uuid);
        releasedPlayers.add(session);
        offlinePlayers.remove(uuid);
        disconnectedPlayers.remove(uuid);
        // revokedPlayers is what makes rejoin refuse this UUID until the next resetRound,
        // resetMatch or hardReset.
        revokedPlayers.add(uuid);
        this.plugin.getGameManager().unregisterPlayer(uuid);
        // 收回本场经验。
        int revoked = this.plugin.getLevelManager().revokeMatchXp(uuid);
        this.plugin.getStatsManager().addAbandon(uuid);
        this.plugin.getStatsManager().saveStats(uuid);
        announceAbandoned(session);
        updateScoreboard();
        this.plugin.debug().logFunc("releaseSeat()", "room=" + roomName + " uuid=" + uuid
                + " 原因=" + reason + " 收回本场经验=" + revoked);
        // When the released player was the team's last member, the opponent wins the whole match.
        if (team != null && team.getMembers().isEmpty()) {
            this.plugin.debug().logFunc("releaseSeat()", "room=" + roomName + " "
                    + team.getDisplayName() + " 最后一人席位已释放 -> 整场判负");
            dropDisconnectedPlayers(team);
        }
    }

    // 投降（/bwb gg）：队伍有人缺席时才允许；投降者战绩回滚、全队本场经验不计，对方赢下整场。
    public boolean surrender(Player player) {
        // Allowed only in match phases and only while the team is short of present players; the
        // surrendering player's stats roll back and the opponent wins the match.
        if (player == null) {
            return false;
        }
        PlayerSession session = getPlayerData(player.getUniqueId());
        if (session == null) {
            return false;
        }
        // Lobby phases and FINISHED are refused with a message.
        if (state != GameState.ROUND_RUNNING && state != GameState.ROUND_END
                && state != GameState.SIDE_CHOOSE && state != GameState.SIDE_PICK) {
            player.sendMessage(this.plugin.getMessageManager().formatMessageOrDefault("gg-no-match",
                    "&c当前不在对局中，无法投降。"));
            return false;
        }
        TeamData myTeam = getTeam(session.getSide());
        if (myTeam == null) {
            return false;
        }
        // Teammates whose seat is only reserved after a disconnect do not count as present.
        int present = 0;
        for (UUID member : myTeam.getMembers()) {
            if (!this.disconnectedPlayers.contains(member)) present++;
        }
        // Presence is compared with the mode's team size. Example: team size 3 with one teammate
        // on a reserved seat gives 2 present, so surrender is allowed; with team size 1 the lone
        // player counts as present and is refused.
        if (present >= this.mode.getTeamSize()) {
            player.sendMessage(this.plugin.getMessageManager().formatMessageOrDefault("gg-not-allowed",
                    "&c队友都还在场，不能投降。"));
            return false;
        }
        TeamData enemy = getOpponent(myTeam);
        // The flag makes finishMatch skip this session's result and match record.
        session.setSurrendered(true);
        // Stats are rolled back to the snapshot taken in resetRound, before the surrender itself
        // is counted.
        restoreStats(session);
        this.plugin.getLevelManager().revokeMatchXp(session.getUuid());
        player.sendMessage(this.plugin.getMessageManager().formatMessageOrDefault("gg-xp-lost",
                "&7本场经验已不计入（投降）。"));
        // The surrender counter is added after the rollback, so it is kept.
        this.plugin.getStatsManager().addSurrender(session.getUuid());
        this.plugin.getStatsManager().saveStats(session.getUuid());
        // 队友同样收回本场经验。
        for (UUID teammate : new ArrayList<UUID>(myTeam.getMembers())) {
            if (teammate.equals(player.getUniqueId())) {
                continue;
            }
            this.plugin.getLevelManager().revokeMatchXp(teammate);
            this.plugin.getStatsManager().saveStats(teammate);
        }
        broadcast(this.plugin.getMessageManager().formatMessageOrDefault("gg-surrendered",
                "&c&l{0} &c队选择投降（/bwb gg），&a&l{1} &a赢下本场比赛！",
                myTeam.getDisplayName(), enemy == null ? "对方" : enemy.getDisplayName()));
        this.plugin.debug().logFunc("surrender()", "room=" + roomName + " " + player.getName()
                + " 投降，本场战绩与本场经验均不计入");
        // Every remaining teammate also loses match XP above; they still receive a loss from
        // finishMatch.
        finishMatch(enemy);
        return true;
    }

    // 把战绩回滚到开局前记下的快照。
    private void restoreStats(PlayerSession session) {
        // Snapshots shorter than six entries are ignored, six or seven restore the first six
        // fields, eight add streak and MVPs, and nine add draws.
        int[] slots = session.getStatsSnapshot();
        if (slots == null || slots.length < 6) {
            return;
        }
        PlayerStats record = this.plugin.getStatsManager().getStats(session.getUuid());
        if (record == null) {
            return;
        }
        record.setKills(slots[0]);
        record.setDeaths(slots[1]);
        record.setBedsBroken(slots[2]);
        record.setWins(slots[3]);
        record.setLosses(slots[4]);
        record.setGames(slots[5]);
        // resetRound always writes nine entries, so all fields are restored for snapshots it made.
        if (slots.length >= 8) {
            record.setStreak(slots[6]);
            record.setMvps(slots[7]);
        }
        if (slots.length >= 9) {
            record.setDraws(slots[8]);
        }
    }

    private int countOffline(TeamData team) {
        // Counts only team members currently in offlinePlayers.
        int count = 0;
        for (UUID uuid : team.getMembers()) {
            if (offlinePlayers.contains(uuid)) {
                count++;
            }
        }
        return count;
    }

    private void dropOfflinePlayers(TeamData team) {
        // Only members in offlinePlayers are dropped; online members stay. The team then forfeits
        // the match either way.
        for (UUID uuid : new ArrayList<UUID>(team.getMembers())) {
            if (!offlinePlayers.contains(uuid)) {
                continue;
            }
            // Each dropped player loses their seat, match XP and gains an abandon record, then is
            // announced.
            PlayerSession session = this.players.remove(uuid);
            if (session != null) {
                this.releasedPlayers.add(session);
            }
            team.removeMember(uuid);
            this.plugin.getGameManager().unregisterPlayer(uuid);
            this.plugin.getLevelManager().revokeMatchXp(uuid);
            this.plugin.getStatsManager().addAbandon(uuid);
            this.offlinePlayers.remove(uuid);
            announceAbandoned(session);
        }
        finishDroppedTeam(team);
    }

    private void finishDroppedTeam(TeamData team) {
        // Ends the match for the opponent, or as a draw when both team lists are empty.
        TeamData winner = getOpponent(team);
        if (winner == null) {
            updateScoreboard();
            return;
        }
        // Both teams empty at once means nobody is left to win, so the match is drawn.
        if (redTeam.getMembers().isEmpty() && blueTeam.getMembers().isEmpty()) {
            finishMatch(null);
            return;
        }
        broadcast(this.plugin.getMessageManager().formatMessage("team-offline-forfeit", team.getDisplayName(), winner.getDisplayName()));
        finishMatch(winner);
    }

    private int countOnlineActive(TeamData team) {
        // Counts members that are not offline-marked, still seated, not eliminated and online
        // right now.
        int count = 0;
        for (UUID uuid : team.getMembers()) {
            if (offlinePlayers.contains(uuid)) {
                continue;
            }
            PlayerSession session = players.get(uuid);
            if (session == null || session.isEliminated()) {
                continue;
            }
            Player player = session.getPlayer();
            if (player != null && player.isOnline()) {
                count++;
            }
        }
        return count;
    }

    private int getOfflineTicks(TeamData team) {
        // Any team other than redTeam maps to the blue counter.
        return team == redTeam ? redOfflineTicks : blueOfflineTicks;
    }

    private void setOfflineTicks(TeamData team, int ticks) {
        if (team == redTeam) {
            redOfflineTicks = ticks;
        } else {
            blueOfflineTicks = ticks;
        }
    }

    private void dropDisconnectedPlayers(TeamData team) {
        // Removes members whose Player is missing or offline; members still online keep their
        // seat, and the team forfeits through finishDroppedTeam afterwards regardless.
        for (UUID uuid : new ArrayList<UUID>(team.getMembers())) {
            PlayerSession session = players.get(uuid);
            if (session == null) {
                continue;
            }
            Player player = session.getPlayer();
            // Unlike dropOfflinePlayers, the live online status decides here, not membership in
            // offlinePlayers.
            if (player == null || !player.isOnline()) {
                players.remove(uuid);
                releasedPlayers.add(session);
                team.removeMember(uuid);
                this.plugin.getGameManager().unregisterPlayer(uuid);
                this.plugin.getLevelManager().revokeMatchXp(uuid);
                this.plugin.getStatsManager().addAbandon(uuid);
                announceAbandoned(session);
            }
        }
        finishDroppedTeam(team);
    }

    // 该队是否正处于整队掉线倒计时中。
    private boolean hasPendingRejoin(TeamData team) {
        // True while either whole-team timer for this team is counting.
        if (team == null) {
            return false;
        }
        return getOfflineTicks(team) > 0 || offlineCountdowns.containsKey(team.getTeam());
    }

    // 整队掉线倒计时期间有人重连：该队本小局判负。
    private void handleRejoin(TeamData team, boolean wasRunning) {
        // Needs the flag computed before rejoin cleared the timers and a round still running.
        if (team == null || !wasRunning || state != GameState.ROUND_RUNNING) {
            return;
        }
        TeamData otherTeam = getOpponent(team);
        if (otherTeam == null) {
            return;
        }
        broadcast(this.plugin.getMessageManager().formatMessageOrDefault("team-rejoin-lose-round",
                "&c&l{0} &c全员掉线期间有人重连，本局判负。",
                team.getDisplayName(), otherTeam.getDisplayName()));
        this.plugin.debug().logFunc("handleRejoin()", "room=" + roomName + " " + team.getDisplayName()
                + " 全员掉线后有人重连 -> 本小局判负");
        // The opponent scores the round by forfeit; endRound then handles the intermission or the
        // match end.
        endRound(otherTeam, EndCause.FORFEIT);
    }

    public void saveAndClearInventory(Player player, List<ItemStack> keepOnly) {
        // Saved pickaxe and axe are downgraded one level on clones before the inventory and armour
        // are wiped.
        if (player == null) {
            return;
        }
        PlayerSession session = getPlayerData(player.getUniqueId());
        if (session != null) {
            if (session.getSavedPickaxe() != null) {
                // 保留的工具降一级
                session.setSavedPickaxe(ShopManager.downgradeTool(session.getSavedPickaxe().clone()));
            }
            if (session.getSavedAxe() != null) {
                session.setSavedAxe(ShopManager.downgradeTool(session.getSavedAxe().clone()));
            }
        }
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
    }

    public void restoreLoadout(Player player) {
        // Armour is applied only when at least one saved piece is real; otherwise default armour
        // is equipped.
        PlayerSession session = getPlayerData(player.getUniqueId());
        if (session == null) {
            return;
        }
        boolean restoredArmor = false;
        ItemStack[] armor = session.getArmor();
        if (armor != null) {
            for (ItemStack piece : armor) {
                if (piece != null && piece.getType() != Material.AIR) {
                    restoredArmor = true;
                    break;
                }
            }
            if (restoredArmor) {
                player.getInventory().setArmorContents(armor);
            }
        }
        // Tools are added as clones so the session keeps its saved copies for later rounds.
        if (session.getSavedPickaxe() != null) {
            player.getInventory().addItem(session.getSavedPickaxe().clone());
        }
        if (session.getSavedAxe() != null) {
            player.getInventory().addItem(session.getSavedAxe().clone());
        }
        // 保留的剪刀重新发放
        if (session.isShearsSaved()) {
            player.getInventory().addItem(new ItemStack(Material.SHEARS));
        }
        // Falls back to the respawn manager's armour when nothing was restored.
        if (!restoredArmor) {
            this.respawnManager.equipArmor(player);
        }
    }

    private void restoreBlocks() {
        // Writes back every recorded state, loading its chunk first; chunk coordinates are block
        // coordinates shifted right by 4, so x = -17 is chunk -2.
        for (BlockState state : brokenBlocks.values()) {
            World world = state.getWorld();
            if (world == null) {
                continue;
            }
            if (!world.isChunkLoaded(state.getX() >> 4, state.getZ() >> 4)) {
                world.loadChunk(state.getX() >> 4, state.getZ() >> 4);
            }
            // 非液体按记录的方块状态恢复；涉及液体时直接设回原类型。
            if (!isLiquid(state.getType()) && !isLiquid(state.getBlock().getType())) {
                state.update(true, false);
                continue;
            }
            // If either the saved or the current block is a liquid, only the type is reset, with
            // physics enabled.
            state.getBlock().setType(state.getType(), true);
        }
        // The record is cleared after restoring, so the next round starts fresh.
        brokenBlocks.clear();
        removeDroppedItems();
    }

    private static boolean isLiquid(Material type) {
        // Covers both flowing and stationary water and lava.
        return type == Material.WATER || type == Material.STATIONARY_WATER
                || type == Material.LAVA || type == Material.STATIONARY_LAVA;
    }

    public void recordBlock(BlockState state) {
        // Null states are ignored.
        if (state == null) {
            return;
        }
        // First write wins: a location already recorded keeps its earliest state, so repeated
        // breaks restore the original block.
        if (brokenBlocks.containsKey(state.getLocation())) {
            return;
        }
        brokenBlocks.put(state.getLocation(), state);
    }

    private void recordNeighborBlocks(Block block) {
        // Null blocks are ignored.
        if (block == null) {
            return;
        }
        // The block and its four horizontal neighbours are checked, which catches the other bed
        // half in any orientation; only bed blocks are recorded.
        Block[] surrounding = new Block[]{block, block.getRelative(BlockFace.NORTH), block.getRelative(BlockFace.SOUTH), block.getRelative(BlockFace.EAST), block.getRelative(BlockFace.WEST)};
        for (Block candidate : surrounding) {
            if (candidate != null && BedUtils.isBed(candidate)) {
                recordBlock(candidate.getState());
            }
        }
    }

    public boolean isRecorded(Block block) {
        // Tells whether a block's location already has a recorded state.
        return block != null && brokenBlocks.containsKey(block.getLocation());
    }

    private void removeDroppedItems() {
        // Needs the map spawn's world; nothing is removed without it.
        if (map == null || map.getSpawn() == null || map.getSpawn().getWorld() == null) {
            return;
        }
        World world = map.getSpawn().getWorld();
        // Removes every dropped item in that world, not only those near the arena.
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Item) {
                entity.remove();
            }
        }
    }

    public boolean sameBlock(Location a, Location b) {
        // Null locations or missing worlds never match.
        if (a == null || b == null) {
            return false;
        }
        if (a.getWorld() == null || b.getWorld() == null) {
            return false;
        }
        // Worlds are compared by name.
        if (!a.getWorld().getName().equals(b.getWorld().getName())) {
            return false;
        }
        // Compares block coordinates, so 10.9 and 10.1 match while -0.5 (block -1) and 0.5 (block
        // 0) do not.
        return a.getBlockX() == b.getBlockX() && a.getBlockY() == b.getBlockY() && a.getBlockZ() == b.getBlockZ();
    }

    public int countAlive(TeamColor side) {
        // Counts team members with a seated, non-eliminated session; during the side phases
        // sumo-eliminated players do not count either.
        int count = 0;
        TeamData team = getTeam(side);
        // Sumo elimination is consulted only in the side phases, so it cannot affect counts during
        // rounds.
        boolean sidePhase = state == GameState.SIDE_CHOOSE || state == GameState.SIDE_PICK;
        for (UUID uuid : team.getMembers()) {
            PlayerSession session = players.get(uuid);
            if (session != null && !session.isEliminated()
                    && !(sidePhase && sumoController.isEliminated(uuid))) {
                count++;
            }
        }
        return count;
    }

    public List<Player> getOnlinePlayers() {
        // Returns a new list of seated players who are online right now.
        List<Player> online = new ArrayList<Player>();
        for (PlayerSession session : players.values()) {
            Player player = session.getPlayer();
            if (player != null && player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }

    // 存活且在线的对局人数（至少为 1）。
    public int countActivePlayers() {
        int count = 0;
        for (PlayerSession session : players.values()) {
            Player player = session.getPlayer();
            if (player != null && player.isOnline() && !session.isEliminated()) {
                count++;
            }
        }
        // Returns 1 even when nobody qualifies, so the result is never zero.
        return Math.max(1, count);
    }

    public List<UUID> getActiveMembers(TeamColor side) {
        // Membership comes from the session's side, not the team list, and online status is not
        // checked.
        List<UUID> result = new ArrayList<UUID>();
        for (PlayerSession session : players.values()) {
            if (session.getSide() == side && !session.isEliminated()) {
                result.add(session.getUuid());
            }
        }
        return result;
    }

    public void broadcast(String message) {
        // Null messages are dropped; only players online in this room receive the message.
        if (message == null) {
            return;
        }
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    // 只发给 team 的对手队伍。
    private void notifyTeam(TeamData team, String message) {
        if (message == null || team == null) {
            return;
        }
        // The opponent is found from the team, and delivery goes by each online player's session
        // side.
        TeamData opponent = getOpponent(team);
        if (opponent == null) {
            return;
        }
        for (Player player : getOnlinePlayers()) {
            PlayerSession session = getPlayerData(player.getUniqueId());
            if (session != null && session.getSide() == opponent.getTeam()) {
                player.sendMessage(message);
            }
        }
    }

    public void updateScoreboard() {
        // The scoreboard manager renders from this room's current state.
        this.plugin.getScoreboardManager().updateGame(this);
    }

    public List<PlayerSession> getReleasedPlayers() {
        // Returns a copy, so callers cannot change the room's list.
        return new ArrayList<PlayerSession>(releasedPlayers);
    }

    public long getElapsedSeconds() {
        // Returns 0 before resetRound has run, and otherwise at least 1. Example: 500 ms gives 1,
        // and 125 400 ms gives 125.
        if (startTime <= 0) {
            return 0L;
        }
        // Integer division truncates to whole seconds.
        return Math.max(1L, (System.currentTimeMillis() - startTime) / 1000L);
    }

    public void saveToStorage() {
        // Writes per-player records and the room score under this room's name.
        StorageManager storage = this.plugin.getStorageManager();
        storage.saveTeamStats(roomName, buildPlayerRecords());
        RoomStats stats = new RoomStats(roomName, mode.getKey());
        stats.setRedScore(getRedTeam().getScore());
        stats.setBlueScore(getBlueTeam().getScore());
        stats.setRound(round);
        stats.setOvertime(overtime);
        // The finished flag is true only in FINISHED, so saves made by endRound store it as false.
        stats.setFinished(state == GameState.FINISHED);
        storage.saveScore(stats);
    }

    private Map<String, PlayerStats> buildPlayerRecords() {
        // Records are keyed by the UUID string; a player without a side is stored with a null side
        // name.
        Map<String, PlayerStats> records = new HashMap<String, PlayerStats>();
        for (PlayerSession session : players.values()) {
            records.put(session.getUuid().toString(), new PlayerStats(session.getUuid().toString(), session.getSide() == null ? null : session.getSide().name(), session.getLives(), session.getKills(), session.isEliminated()));
        }
        return records;
    }

    public void forceReset() {
        // Cancels every task and stops helpers, restores blocks, unregisters every player and
        // empties the room back to WAITING.
        cancelStatusTask();
        cancelCountdown();
        if (roundEndTask != null) {
            roundEndTask.cancel();
            roundEndTask = null;
        }
        if (finishTask != null) {
            finishTask.cancel();
            finishTask = null;
        }
        this.resourceGenerators.stopGenerators();
        this.respawnManager.cancelAll();
        this.sumoController.reset();
        restoreBlocks();
        // Players are moved to the main scoreboard but not teleported or otherwise reset here.
        for (PlayerSession session : players.values()) {
            Player player = session.getPlayer();
            if (player != null) {
                player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            }
            this.plugin.getGameManager().unregisterPlayer(session.getUuid());
        }
        // Team lists are reset through resetAll after the session map is cleared.
        players.clear();
        offlinePlayers.clear();
        offlineCountdowns.clear();
        redTeam.resetAll();
        blueTeam.resetAll();
        redOfflineTicks = 0;
        blueOfflineTicks = 0;
        state = GameState.WAITING;
        round = 1;
    }

    public BedWarsBO6 getPlugin() {
        return plugin;
    }

    public String getRoomName() {
        return roomName;
    }

    public ArenaMode getMode() {
        return mode;
    }

    public Arena getMap() {
        return map;
    }

    public Map<UUID, PlayerSession> getPlayers() {
        // Returns the live map, so changes made through it affect the room directly.
        return players;
    }

    public PlayerSession getPlayerData(UUID uuid) {
        return players.get(uuid);
    }

    // 玩家是否在此房间中。
    public boolean containsPlayer(UUID uuid) {
        return players.containsKey(uuid);
    }

    public int getMaxPlayers() {
        // Uses the mode's raw team size, without the clamp that getTeamSize applies.
        return mode.getTeamSize() * 2;
    }

    public boolean canJoin() {
        // Joining needs a lobby phase and a free seat.
        if (state != GameState.WAITING && state != GameState.COUNTDOWN) {
            return false;
        }
        return players.size() < getMaxPlayers();
    }

    // 对局进行中且房间未满。
    public boolean canJoinInProgress() {
        // True during any match phase while a seat is free.
        return (state == GameState.SIDE_CHOOSE || state == GameState.SIDE_PICK
                || state == GameState.ROUND_RUNNING || state == GameState.ROUND_END)
                && players.size() < getMaxPlayers();
    }

    // 中途重连：已在房间的玩家恢复原位；不在房间的补进人少的一队。
    // 若所属队伍正处于整队掉线倒计时，重连后该队本小局判负。
    public boolean rejoin(Player player) {
        // Null players are refused.
        if (player == null) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        // 本场已被取消资格的玩家（掉线/离开超时后已释放）不得重新加入。
        if (this.revokedPlayers.contains(uuid) && !containsPlayer(uuid)) {
            player.sendMessage(this.plugin.getMessageManager().formatMessageOrDefault("rejoin-revoked",
                    "&c你因掉线/离开超时未归，已失去本场重新加入的资格。"));
            return false;
        }
        // A newcomer who is not yet seated is refused when the room is full.
        if (!containsPlayer(uuid)) {
            if (players.size() >= getMaxPlayers()) {
                return false;
            }
            // A newcomer goes to the side with fewer list members, red on a tie, with lives chosen
            // by that side's current role.
            TeamColor side = redTeam.getMemberCount() <= blueTeam.getMemberCount()
                    ? TeamColor.RED : TeamColor.BLUE;
            PlayerSession session = new PlayerSession(uuid, side);
            session.setLives(getLivesFor(getTeam(side)));
            players.put(uuid, session);
            getTeam(side).addMember(uuid);
            this.plugin.getGameManager().registerPlayer(uuid, this);
        }
        // Clearing both sets counts the player as present and online again for the timers and for
        // surrender.
        this.offlinePlayers.remove(uuid);
        this.disconnectedPlayers.remove(uuid);
        PlayerSession session = getPlayerData(uuid);
        TeamData team = session == null || session.getSide() == null ? null : getTeam(session.getSide());
        // A team-wide offline countdown in ROUND_END also counts as pending, but handleRejoin
        // only gives the round away while ROUND_RUNNING.
        boolean wasRunning = (state == GameState.ROUND_RUNNING || state == GameState.ROUND_END) && hasPendingRejoin(team);
        if (session != null) {
            session.setSeatSeconds(0);
        }
        // wasRunning was computed before these timers are cleared, because hasPendingRejoin reads
        // the very timers cleared here.
        if (team != null) {
            this.offlineCountdowns.remove(team.getTeam());
            setOfflineTicks(team, 0);
        }
        // The player is restored first, so they are back in place before any forfeit the rejoin
        // may trigger.
        restorePlayerState(player);
        // If the team was in a whole-team offline countdown, the round goes to the opponent.
        handleRejoin(team, wasRunning);
        broadcast(this.plugin.getMessageManager().formatMessage("rejoin-success"));
        return true;
    }

    private void restorePlayerState(Player player) {
        // Returns for non-members; with no map the player is sent to the lobby instead.
        PlayerSession session = getPlayerData(player.getUniqueId());
        if (session == null) {
            return;
        }
        // With no map the room cannot place the player, so the game manager's lobby takes over.
        if (map == null) {
            this.plugin.getGameManager().sendToLobby(player);
            return;
        }
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        // SIDE_CHOOSE: when sumo is active the controller respawns the player, and sumo-eliminated
        // players come back as spectators at the wait spawn.
        if (state == GameState.SIDE_CHOOSE) {
            // The sumo branch returns early only for eliminated players; everyone else falls
            // through to the normal equip below.
            if (this.sumoController.isActive()) {
                this.sumoController.respawnPlayer(player);
                if (this.sumoController.isEliminated(session.getUuid())) {
                    // 已淘汰的玩家以旁观模式回到等待点。
                    setGameModeSafe(player, GameMode.SPECTATOR);
                    player.getInventory().clear();
                    player.getInventory().setArmorContents(new ItemStack[4]);
                    Location waitSpawn = map.getWaitSpawn();
                    if (waitSpawn != null) {
                        player.teleport(waitSpawn);
                    }
                    updateScoreboard();
                    return;
                }
            }
            // Active players get armour, plus a weapon unless sumo mode is on, at their team spawn
            // or the sumo location.
            player.setGameMode(GameMode.SURVIVAL);
            player.getInventory().clear();
            player.getInventory().setArmorContents(new ItemStack[4]);
            this.respawnManager.equipArmor(player);
            // 相扑模式不发武器。
            if (!this.plugin.getConfigManager().isSumoMode()) {
                this.respawnManager.giveWeapon(player);
            }
            // Falls back to the sumo location when the map has no team spawn for the side.
            Location sideSpawn = map.getTeamSpawn(session.getSide());
            player.teleport(sideSpawn != null ? sideSpawn : getSumoLocation());
            updateScoreboard();
            return;
        }
        // SIDE_PICK and ROUND_END hand out no gear: eliminated players spectate at the wait spawn,
        // everyone else waits at the sumo location.
        if (state == GameState.SIDE_PICK || state == GameState.ROUND_END) {
            player.setGameMode(session.isEliminated() ? GameMode.SPECTATOR : GameMode.SURVIVAL);
            player.getInventory().clear();
            player.getInventory().setArmorContents(new ItemStack[4]);
            if (session.isEliminated()) {
                Location waitSpawn = map.getWaitSpawn();
                if (waitSpawn != null) {
                    player.teleport(waitSpawn);
                }
            } else {
                player.teleport(getSumoLocation());
            }
            updateScoreboard();
            return;
        }
        // Every remaining phase, a running round among them, equips active players and teleports
        // them to their role spawn, falling back to the map spawn.
        player.setGameMode(session.isEliminated() ? GameMode.SPECTATOR : GameMode.SURVIVAL);
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        if (!session.isEliminated()) {
            this.respawnManager.equipArmor(player);
            this.respawnManager.giveWeapon(player);
            this.trapManager.applyEnchants(player);
        }
        // getSpawnOf follows the current role pointers, so a rejoining player lands on their
        // side's current spawn.
        Location sideSpawn = map != null ? getSpawnOf(session.getSide()) : null;
        if (sideSpawn == null) {
            sideSpawn = map.getSpawn();
        }
        if (sideSpawn != null) {
            player.teleport(sideSpawn);
        }
        updateScoreboard();
    }

    // 切换游戏模式失败时静默忽略。
    private void setGameModeSafe(Player player, GameMode mode) {
        try {
            player.setGameMode(mode);
        } catch (Throwable ignored) {
        }
    }

    private Location getSumoLocation() {
        // Uses the map spawn when no sumo spawn is set.
        Location loc = map.getSumoSpawn();
        if (loc == null) {
            loc = map.getSpawn();
        }
        return loc;
    }

    // 强制重置房间对局状态，保留房间内的玩家。
    public void hardReset() {
        // Stops all timers, clears offline, revoked and released tracking and scores, restores
        // blocks and resets sessions, but keeps players and team membership.
        cancelCountdown();
        cancelStatusTask();
        if (roundEndTask != null) {
            roundEndTask.cancel();
            roundEndTask = null;
        }
        if (finishTask != null) {
            finishTask.cancel();
            finishTask = null;
        }
        this.resourceGenerators.stopGenerators();
        this.respawnManager.cancelAll();
        offlinePlayers.clear();
        disconnectedPlayers.clear();
        revokedPlayers.clear();
        releasedPlayers.clear();
        offlineCountdowns.clear();
        // The teamA and teamB role pointers are left as they are.
        state = GameState.WAITING;
        round = 1;
        tickCounter = 0;
        overtime = false;
        overtimeRedScore = 0;
        overtimeBlueScore = 0;
        overtimeStartRound = 0;
        redOfflineTicks = 0;
        blueOfflineTicks = 0;
        warnedTeams.clear();
        redTeam.setScore(0);
        blueTeam.setScore(0);
        restoreBlocks();
        // Sessions stay seated; only their round and item state is reset.
        for (PlayerSession session : players.values()) {
            session.resetRound();
            session.resetItems();
        }
        updateScoreboard();
    }

    public TeamData getRedTeam() {
        return redTeam;
    }

    public TeamData getBlueTeam() {
        return blueTeam;
    }

    public TeamData getTeamA() {
        return teamA;
    }

    public TeamData getTeamB() {
        return teamB;
    }

    public TeamData getWinner() {
        return winner;
    }

    public GameState getState() {
        return state;
    }

    public int getRound() {
        return round;
    }

    public int getRoundTimeLeft() {
        return roundTimeLeft;
    }

    public int getCountdown() {
        return countdown;
    }

    public boolean isOvertime() {
        return overtime;
    }

    public int getOvertimeRed() {
        return overtimeRedScore;
    }

    public int getOvertimeBlue() {
        return overtimeBlueScore;
    }

    public TeamData getTeam(TeamColor side) {
        // Null gives null; any colour other than RED gives the blue team.
        if (side == null) return null;
        return side == TeamColor.RED ? redTeam : blueTeam;
    }

    public TeamData getOpponent(TeamData team) {
        // Any argument other than redTeam, including null, yields redTeam.
        return team == redTeam ? blueTeam : redTeam;
    }

    public void setTeamA(TeamData team) {
        // Role pointers can be set from outside; getSpawnOf, getLivesFor and the end logic all
        // follow whatever is stored.
        this.teamA = team;
    }

    public void setTeamB(TeamData team) {
        this.teamB = team;
    }

    public void setState(GameState state) {
        // Sets the phase with no checks; tickRound, endRound and the join checks all branch on
        // this value.
        this.state = state;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public SideChooser getSideChooser() {
        return sideChooser;
    }

    public RespawnManager getRespawnManager() {
        return respawnManager;
    }

    public ResourceGenerators getResourceGenerators() {
        return resourceGenerators;
    }

    public TrapManager getTrapManager() {
        return trapManager;
    }

    public SumoController getSumoController() {
        return sumoController;
    }

    public int getLivesFor(TeamData team) {
        // Attackers get attacker lives; the defending side or a null team gets defender lives.
        if (team == null) return this.plugin.getConfigManager().getDefenderLives();
        return team == teamA ? this.plugin.getConfigManager().getAttackerLives()
                : this.plugin.getConfigManager().getDefenderLives();
    }

    public void handleSideDeath(Player player) {
        // Deaths count as sumo eliminations only during SIDE_CHOOSE.
        if (state == GameState.SIDE_CHOOSE) {
            this.sumoController.eliminate(player);
        }
    }

    /**
     * BED scores for the attackers, ELIMINATION for the surviving side, TIMEOUT gives both sides a
     * point with a null winner, and FORFEIT scores the side that stayed.
     */
    public static enum EndCause {
        BED,
        ELIMINATION,
        TIMEOUT,
        FORFEIT;
    }
}
