/*
 * Tracks game rooms per arena mode and which room each player is bound to, and routes players into
 * those rooms. Solo joins reuse the first room with space or open a new one on a free arena, while
 * a party leader brings all online members into one room picked by findRoomForParty. The
 * playerRooms binding is kept in step with each room's own player list by join, joinParty,
 * tryRejoin, leave and the lobby resets. pendingPlayers marks players who opened the mode menu and
 * is cleared once they join or are reset. A lobby reset clears gear and vitals, teleports to the
 * configured lobby and gives the menu compass when that option is enabled.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class RoomManager {

    private final BedWarsBO6 plugin;
    /**
     * The constructor puts an empty list for every mode, which createRoom relies on; LinkedHashMap
     * keeps mode order, so getAllRooms lists 1v1 rooms first.
     */
    private final Map<ArenaMode, List<GameRoom>> roomsByMode = new LinkedHashMap<>();
    /**
     * A key here means the player counts as in a room: join, joinParty, tryRejoin and openModeMenu
     * all refuse such players.
     */
    private final Map<UUID, GameRoom> playerRooms = new HashMap<>();
    private final Set<UUID> pendingPlayers = new HashSet<>();
    /**
     * Shared by all modes and only ever incremented, so the first 1v1 room is 1v1-1 and a later
     * 2v2 room may be 2v2-2.
     */
    private int roomCounter = 1;

    public RoomManager(BedWarsBO6 plugin) {
        this.plugin = plugin;
        for (ArenaMode mode : ArenaMode.values()) {
            roomsByMode.put(mode, new ArrayList<GameRoom>());
        }
    }

    /**
     * Builds a new list on each call; adding to or removing from it leaves the stored per-mode
     * lists unchanged.
     */
    public Collection<GameRoom> getAllRooms() {
        List<GameRoom> rooms = new ArrayList<>();
        for (List<GameRoom> modeRooms : roomsByMode.values()) {
            rooms.addAll(modeRooms);
        }
        return rooms;
    }

    /**
     * Returns the stored list itself for a known mode; an unknown or null mode gets a new empty
     * list.
     */
    public List<GameRoom> getRooms(ArenaMode mode) {
        List<GameRoom> rooms = roomsByMode.get(mode);
        return rooms == null ? new ArrayList<GameRoom>() : rooms;
    }

    public GameRoom getPlayerRoom(UUID uuid) {
        return playerRooms.get(uuid);
    }

    /**
     * Takes the room out of every mode list; players still mapped to it in playerRooms are not
     * touched.
     */
    public void removeRoom(GameRoom room) {
        if (room == null) {
            return;
        }
        for (List<GameRoom> modeRooms : roomsByMode.values()) {
            modeRooms.remove(room);
        }
    }

    /**
     * A null room unbinds the player, the same as unregisterPlayer.
     */
    public void registerPlayer(UUID uuid, GameRoom room) {
        if (room == null) {
            playerRooms.remove(uuid);
        } else {
            playerRooms.put(uuid, room);
        }
    }

    public void unregisterPlayer(UUID uuid) {
        playerRooms.remove(uuid);
    }

    /**
     * 断线后重进：尝试把玩家接回原来那场游戏。
     * 接不回就明确告诉他。
     */
    public boolean tryRejoin(Player player) {
        UUID uuid = player.getUniqueId();
        if (playerRooms.containsKey(uuid)) {
            player.sendMessage(plugin.getMessageManager().formatMessage("already-in-room"));
            return false;
        }

        // 优先找他所属的那间房
        GameRoom target = null;
        // A room that still lists this UUID is chosen before any other candidate.
        for (GameRoom room : getAllRooms()) {
            if (room.containsPlayer(uuid)) {
                target = room;
                break;
            }
        }

        // 找不到所属房间：挑一间可中途加入、人数最多的房间
        if (target == null) {
            for (GameRoom room : getAllRooms()) {
                // Strict greater-than keeps the first room on ties, in getAllRooms order.
                if (room.canJoinInProgress() && (target == null || room.getPlayers().size() > target.getPlayers().size())) {
                    target = room;
                }
            }
        }

        // The binding is recorded only after room.rejoin succeeds; otherwise nothing changes and
        // rejoin-fail is sent.
        if (target != null && target.rejoin(player)) {
            playerRooms.put(uuid, target);
            player.sendMessage(plugin.getMessageManager().formatMessage("rejoin-success"));
            return true;
        }

        player.sendMessage(plugin.getMessageManager().formatMessage("rejoin-fail"));
        return false;
    }

    private GameRoom createRoom(ArenaMode mode, Arena arena) {
        // For example, a 3v3 room with roomCounter at 5 is named 3v3-5 and leaves the counter at
        // 6.
        String roomName = mode.getKey() + "-" + roomCounter++;
        GameRoom room = new GameRoom(plugin, roomName, mode, arena);
        roomsByMode.get(mode).add(room);
        return room;
    }

    /**
     * Returns the first room in creation order that accepts the given count, or null; unlike
     * findRoomForParty it does not rank by fullness.
     */
    private GameRoom findRoom(ArenaMode mode, int players) {
        for (GameRoom room : getRooms(mode)) {
            if (room.canAddPlayers(players)) {
                return room;
            }
        }
        return null;
    }

    public boolean join(Player player, ArenaMode mode) {
        if (mode == null) {
            return false;
        }

        UUID uuid = player.getUniqueId();
        if (playerRooms.containsKey(uuid)) {
            player.sendMessage(plugin.getMessageManager().formatMessage("already-in-room"));
            return false;
        }

        // Only a party with at least two online members diverts: members are refused and the
        // leader goes to joinParty; a party with one online member falls through to a solo join.
        if (plugin.getPartyManager().isPartyEnabled()) {
            Party party = plugin.getPartyManager().getParty(uuid);
            if (party != null && plugin.getPartyManager().getOnlineMembers(party).size() >= 2) {
                if (!party.isLeader(uuid)) {
                    player.sendMessage(plugin.getMessageManager().formatMessageOrDefault("party-join-leader-only",
                            "&c你在组队里，只有队长才能带队进对局：让队长来点菜单 / &f/p join&c，或先 &f/p leave &c退队再自己进。"));
                    return false;
                }
                // 在队里且是队长：把整队同进一局
                return joinParty(player, mode);
            }
        }

        // 单人进局
        GameRoom room = findRoom(mode, 1);
        // A new room is opened only if the arena manager yields a free arena for this mode.
        if (room == null) {
            Arena arena = plugin.getArenaManager().pickAvailableArena(mode, getAllRooms());
            if (arena == null) {
                player.sendMessage(plugin.getMessageManager().getNoArenaMessage(player));
                return false;
            }
            room = createRoom(mode, arena);
        }

        // If joinPlayer refuses, the player stays unbound and gets room-full.
        if (!room.joinPlayer(player)) {
            player.sendMessage(plugin.getMessageManager().formatMessage("room-full"));
            return false;
        }

        // The pending mark is cleared and the binding recorded only after a successful join.
        pendingPlayers.remove(uuid);
        playerRooms.put(uuid, room);
        return true;
    }

    /** 队长点菜单：把整队带进一局。mode 为 null 且配置允许时按队伍人数自动定档。 */
    public boolean joinParty(Player leader, ArenaMode requestedMode) {
        PartyManager pm = plugin.getPartyManager();
        Party party = pm.getParty(leader.getUniqueId());
        if (party == null) {
            leader.sendMessage(plugin.getMessageManager().formatMessageOrDefault("party-not-in",
                    "&c你没在任何组队里。&7/party create 开一队，或让队长 /party invite 你。"));
            return false;
        }
        // Repeats join's leader-only check because joinParty is public and can be reached
        // directly.
        if (pm.getOnlineMembers(party).size() >= 2 && !party.isLeader(leader.getUniqueId())) {
            leader.sendMessage(plugin.getMessageManager().formatMessageOrDefault("party-join-leader-only",
                    "&c你在组队里，只有队长才能带队进对局：让队长来点菜单 / &f/p join&c，或先 &f/p leave &c退队再自己进。"));
            return false;
        }

        // 只算在线成员
        List<Player> members = pm.getOnlineMembers(party);
        int size = members.size();
        if (size <= 1) {
            // 没组成队：就是个独狼
            if (requestedMode == null) {
                leader.sendMessage(plugin.getMessageManager().formatMessageOrDefault("party-join-need-mode",
                        "&c组队里只有你一个在线，直接点菜单选档位吧。"));
                return false;
            }
            // join will not route back here, since fewer than two members are online.
            return join(leader, requestedMode);
        }

        ArenaMode mode = requestedMode;
        // modeForSize can still return null, which the next check reports with the party size.
        if (mode == null && plugin.getConfigManager().isPartyAutoMode()) {
            mode = pm.modeForSize(size);
        }
        if (mode == null) {
            leader.sendMessage(plugin.getMessageManager().formatMessageOrDefault("party-join-no-mode",
                    "&c{0} 人的组队没有能进的档位：2人→2v2 · 3人→3v3 · 4人→2v2包场 · 6人→3v3包场（5 人先踢一个）。", size));
            return false;
        }
        // The deny message gets size, key, team size and twice the team size, e.g. for 3v3 {2} is
        // 3 and {3} is 6.
        if (!pm.fitsMode(size, mode)) {
            leader.sendMessage(plugin.getMessageManager().formatMessageOrDefault("party-join-mode-deny",
                    "&c{0} 人的组队进不了 {1}：{1} 里要么整队挤在同一边（最多 {2} 人），要么正好 {3} 人包场（2人1v1 · 4人2v2 · 6人3v3）。",
                    size, mode.getKey(), mode.getTeamSize(), mode.getTeamSize() * 2));
            return false;
        }

        // 有人正在别的房间：拒绝
        for (Player member : members) {
            // Every member is checked before anyone is added, so one busy member stops the whole
            // party.
            if (playerRooms.containsKey(member.getUniqueId())) {
                leader.sendMessage(plugin.getMessageManager().formatMessageOrDefault("party-join-busy",
                        "&c{0} 正在别的房间里，先让他 /hub 出来再带队进。", member.getName()));
                return false;
            }
        }

        GameRoom room = findRoomForParty(size, mode);
        if (room == null) {
            leader.sendMessage(plugin.getMessageManager().formatMessageOrDefault("party-join-no-room",
                    "&c现在没有能整队同队的空位（{0} 人要挤在同一个队里）：等有人退出，或让管理员加一张空图。", size));
            return false;
        }

        // joinPlayers returns how many were actually added; zero or less means nobody got in.
        int added = room.joinPlayers(members);
        if (added <= 0) {
            leader.sendMessage(plugin.getMessageManager().formatMessage("room-full"));
            return false;
        }
        for (Player member : members) {
            // Only members the room now contains get bound and lose their pending mark; any it did
            // not take stay unbound.
            if (room.containsPlayer(member.getUniqueId())) {
                pendingPlayers.remove(member.getUniqueId());
                playerRooms.put(member.getUniqueId(), room);
            }
        }
        pm.broadcast(party, plugin.getMessageManager()
                .formatMessageOrDefault("party-join-ok", "&a全队进 &f{0} &a了（{1} 人）。", mode.getKey(), added));
        return true;
    }

    /** 找能整队同队的房间：同档位、人塞得下的最挤那间；包场组队要独占空房。 */
    private GameRoom findRoomForParty(int size, ArenaMode mode) {
        // A party of at least twice the team size takes a whole room: 4 players in 2v2 gives 4 >=
        // 4, so only empty rooms qualify, while 2 players can share. Math.max keeps the threshold
        // at 2 or more.
        boolean needEmpty = size >= Math.max(1, mode.getTeamSize()) * 2;
        GameRoom best = null;
        for (GameRoom room : getRooms(mode)) {
            if (!room.canAddPlayers(size)) {
                continue;
            }
            if (needEmpty && room.getPlayers().size() != 0) {
                continue;
            }
            // Picks the room already holding the most players, the first one on ties, so partly
            // filled rooms are used before emptier ones.
            if (best == null || room.getPlayers().size() > best.getPlayers().size()) {
                best = room;
            }
        }
        if (best != null) {
            return best;
        }
        // 没能装下的房：建一间新图
        Arena arena = plugin.getArenaManager().pickAvailableArena(mode, getAllRooms());
        // The new room is returned without the canAddPlayers check applied to existing rooms.
        return arena == null ? null : createRoom(mode, arena);
    }

    public void leave(Player player) {
        UUID uuid = player.getUniqueId();
        // The binding is removed before the room is told, then resetToLobby clears the pending
        // mark and gear; the false flag differs from removePlayer below, which passes true.
        GameRoom room = playerRooms.remove(uuid);
        if (room != null) {
            room.removePlayer(player, false);
            resetToLobby(player);
            player.sendMessage(plugin.getMessageManager().formatMessage("left-room"));
        } else {
            player.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
        }
    }

    /**
     * Unbinds and clears the pending mark without resetting the inventory or location and without
     * sending a message.
     */
    public void removePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        GameRoom room = playerRooms.remove(uuid);
        pendingPlayers.remove(uuid);
        if (room != null) {
            room.removePlayer(player, true);
        }
    }

    public Location getLobbyLocation() {
        ConfigManager cfg = plugin.getConfigManager();
        // Resolution order: the main lobby if its world is loaded, then the lobby world's spawn,
        // then the first loaded world's spawn; null only when no world is available.
        if (cfg.hasMainLobby()) {
            World world = Bukkit.getWorld(cfg.getMainLobbyWorld());
            if (world != null) {
                return new Location(world,
                        cfg.getMainLobbyX(),
                        cfg.getMainLobbyY(),
                        cfg.getMainLobbyZ(),
                        cfg.getMainLobbyYaw(),
                        cfg.getMainLobbyPitch());
            }
        }

        World world = Bukkit.getWorld(cfg.getLobbyWorld());
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().get(0);
        }
        return world == null ? null : world.getSpawnLocation();
    }

    public void resetToLobby(Player player) {
        player.closeInventory();

        pendingPlayers.remove(player.getUniqueId());
        playerRooms.remove(player.getUniqueId());

        player.setGameMode(GameMode.ADVENTURE);
        player.getInventory().clear();
        // A new array of four nulls empties every armor slot.
        player.getInventory().setArmorContents(new ItemStack[4]);

        // Restores full health, food and saturation to 20, and puts out fire.
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
        player.setFireTicks(0);

        Location lobby = getLobbyLocation();
        // With no lobby location the player is reset where they stand.
        if (lobby != null) {
            player.teleport(lobby);
        }

        if (plugin.getConfigManager().getLobbyGiveSelector()) {
            // The compass is set after the clear, so slot 0 keeps it.
            player.getInventory().setItem(0, createCompassItem());
        }

        // The board is removed and then rebuilt through updatePlayer.
        plugin.getScoreboardManager().removeBoard(player);
        plugin.getScoreboardManager().updatePlayer(player);
    }

    /** 重置玩家状态并送回大厅。 */
    public void sendToLobby(Player player) {
        resetAndTeleport(player, getLobbyLocation());
    }

    /**
     * Same steps as resetToLobby with the destination passed in; sendToLobby passes
     * getLobbyLocation, so both end in the same place.
     */
    private void resetAndTeleport(Player player, Location loc) {
        player.closeInventory();

        pendingPlayers.remove(player.getUniqueId());
        playerRooms.remove(player.getUniqueId());

        player.setGameMode(GameMode.ADVENTURE);
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);

        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
        player.setFireTicks(0);

        if (loc != null) {
            player.teleport(loc);
        }

        if (plugin.getConfigManager().getLobbyGiveSelector()) {
            player.getInventory().setItem(0, createCompassItem());
        }

        plugin.getScoreboardManager().removeBoard(player);
        plugin.getScoreboardManager().updatePlayer(player);
    }

    public ItemStack createCompassItem() {
        return ItemUtils.createItem(
                Material.COMPASS,
                "§a菜单 §7(右键点击)",
                "§7个人数据 / 选择对局档位"
        );
    }

    public void openStatsMenu(Player player) {
        plugin.getStatsMenuManager().openMainMenu(player);
    }

    public ItemStack createLobbyItem() {
        return ItemUtils.createItem(
                Material.DIAMOND,
                "§c返回主大厅 §7(右键点击)",
                "§7退出当前房间，回到选图大厅"
        );
    }

    /** 对局内喊话：发到所在房间并抄送控制台。 */
    public void broadcastShout(Player player, String text) {
        // Null, empty or whitespace-only text is ignored without a message.
        if (player == null || text == null || text.trim().isEmpty()) {
            return;
        }
        GameRoom room = getPlayerRoom(player.getUniqueId());
        // Shouting is refused outside a room and while it is WAITING or COUNTDOWN.
        if (room == null || room.getState() == GameState.WAITING || room.getState() == GameState.COUNTDOWN) {
            player.sendMessage(plugin.getMessageManager().formatMessage("chat-shout-lobby-deny"));
            return;
        }
        PlayerSession session = room.getPlayerData(player.getUniqueId());
        // Without session data or a team for the player's side, the name is just the level prefix
        // plus the plain name.
        TeamData team = session == null ? null : room.getTeam(session.getSide());
        String levelPrefix = plugin.getLevelManager().getLevelPrefix(player.getUniqueId());
        String name = team != null
                ? levelPrefix + team.getTeam().getChatColor() + player.getName()
                : levelPrefix + player.getName();
        // The template gets the coloured name and the text as its two arguments.
        String line = plugin.getMessageManager().formatMessage("chat-shout", new Object[]{name, text});
        room.broadcast(line);
        // The console copy has colour codes stripped.
        Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(line));
    }

    public void openModeMenu(Player player) {
        UUID uuid = player.getUniqueId();
        if (playerRooms.containsKey(uuid)) {
            player.sendMessage(plugin.getMessageManager().formatMessage("already-in-room"));
            return;
        }

        // 开了组队时按在线队伍人数显示各档位能否进入
        int partySize = 1;
        if (plugin.getPartyManager().isPartyEnabled()) {
            Party party = plugin.getPartyManager().getParty(uuid);
            if (party != null) {
                // Math.max keeps partySize at 1 or more even if no member is reported online.
                partySize = Math.max(1, plugin.getPartyManager().getOnlineMembers(party).size());
            }
        }

        // A 27-slot chest with the three modes at slots 11, 13 and 15 of the middle row.
        Inventory inv = Bukkit.createInventory(null, 27, "§6选择对局档位");
        inv.setItem(11, createModeItem(ArenaMode.ONE_V_ONE, partySize));
        inv.setItem(13, createModeItem(ArenaMode.TWO_V_TWO, partySize));
        inv.setItem(15, createModeItem(ArenaMode.THREE_V_THREE, partySize));
        player.openInventory(inv);
        // The player is marked pending once the menu has been opened.
        pendingPlayers.add(uuid);
    }

    private boolean hasActiveGame(ArenaMode mode) {
        for (GameRoom room : getRooms(mode)) {
            // A room counts as active once it has left WAITING and has a map.
            if (room.getState() != GameState.WAITING && room.getMap() != null) {
                return true;
            }
        }
        return false;
    }

    private ItemStack createModeItem(ArenaMode mode, int partySize) {
        int totalPlayers = 0;
        GameRoom partySpot = null;
        for (GameRoom room : getRooms(mode)) {
            totalPlayers += room.getPlayers().size();
            // partySpot is the first room able to take the whole party, the same order findRoom
            // uses.
            if (partySpot == null && room.canAddPlayers(partySize)) {
                partySpot = room;
            }
        }
        int freeArenas = plugin.getArenaManager().countAvailableArenas(mode, getAllRooms());

        List<String> lore = new ArrayList<>();
        lore.add("§7总游玩人数 §f" + totalPlayers + "§7 · 空闲服务器 §f" + freeArenas);
        String status;
        // Status checks in order of priority: a party size the mode cannot take, an existing room
        // with space, a free arena for a new room, a running game, and finally no way in.
        if (partySize > 1 && !plugin.getPartyManager().fitsMode(partySize, mode)) {
            status = "§c你的组队（" + partySize + " 人）进不了这个档位";
        } else if (partySpot != null) {
            status = "§a有空位 · 点击加入";
        } else if (plugin.getArenaManager().pickAvailableArena(mode, getAllRooms()) != null) {
            status = "§a有空位 · 点击加入 §7(会开一张新图)";
        } else if (hasActiveGame(mode)) {
            status = "§e对局中 · 暂无可加入的空位";
        } else {
            status = "§c暂时无法加入";
        }
        lore.add(status);
        String[] loreArray = lore.toArray(new String[lore.size()]);

        String key = mode.getKey();
        // The icon and title follow the key; any key other than 1v1 or 2v2 gets the 3v3
        // chestplate.
        if ("1v1".equals(key)) {
            return ItemUtils.createItem(Material.IRON_SWORD, "§a1v1 §7(2人)", loreArray);
        }
        if ("2v2".equals(key)) {
            return ItemUtils.createItem(Material.DIAMOND_SWORD, "§a2v2 §7(4人)", loreArray);
        }
        return ItemUtils.createItem(Material.DIAMOND_CHESTPLATE, "§a3v3 §7(6人)", loreArray);
    }

    public Set<UUID> getPendingPlayers() {
        // Returns the stored set itself, so changes made by callers change this manager's pending
        // tracking.
        return pendingPlayers;
    }

    /** 重置所有房间（含对局中的），并删除各房间的存档数据。 */
    public void resetAll() {
        for (GameRoom room : getAllRooms()) {
            // Each room gets resetMatch then hardReset, and its stored data is cleared by room
            // name; the rooms stay registered.
            room.resetMatch();
            room.hardReset();
            plugin.getStorageManager().clearRoom(room.getRoomName());
        }
        playerRooms.clear();
        pendingPlayers.clear();
        // The logged count is of rooms still registered, since nothing here removes them.
        plugin.debug().logFunc("resetAllRooms()", "已重置 " + getAllRooms().size() + " 个房间");
    }

    public void shutdown() {
        for (GameRoom room : getAllRooms()) {
            // forceReset runs on every room before the room lists and bindings are cleared.
            room.forceReset();
        }
        roomsByMode.clear();
        playerRooms.clear();
    }
}
