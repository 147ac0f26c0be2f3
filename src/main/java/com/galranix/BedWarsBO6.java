/*
 * Bootstraps the plugin: on enable it prepares the config folder, builds every manager in a fixed
 * order, registers listeners and commands, then starts the periodic tasks. On disable it tears
 * them down in its own order, and reloadAll reloads them in place. Managers live in fields and are
 * handed out through getters, and a static instance lets other code reach the running plugin.
 * Files from content/ are copied before the jar defaults are released, so a file placed in
 * content/ wins over the bundled default of the same name.
 */
package com.galranix;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BedWars BO6 极速攻防 —— 主插件类
 */
public class BedWarsBO6 extends JavaPlugin {

    /**
     * Set at the very start of onEnable, so it is non-null for everything created afterwards.
     */
    private static BedWarsBO6 instance;

    private DebugLogger debugLogger;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private StorageManager storageManager;
    private ArenaManager arenaManager;
    private RoomManager gameManager;
    private ScoreboardManager scoreboardManager;
    private ShopManager shopManager;
    private PlayerStatsCache statsManager;
    private LevelManager levelManager;
    private MenuManager menuManager;
    private StatsMenu statsMenuManager;
    private UpgradeShop enchantManager;
    private NpcManager npcManager;
    private AdminManager buildManager;
    private PartyManager partyManager;
    private MatchRecorder matchRecorder;

    @Override
    public void onEnable() {
        instance = this;

        // 将数据目录 content/ 下的文件复制到 config/，已存在的同名文件不覆盖
        File configDir = new File(getDataFolder(), "config");
        if (!configDir.isDirectory()) {
            configDir.mkdirs();
        }

        // Only the top level of content/ is copied. Subfolders fail isFile and existing targets
        // fail exists, so a restart never overwrites edits already made in config/.
        File contentDir = new File(getDataFolder(), "content");
        if (contentDir.isDirectory()) {
            File[] files = contentDir.listFiles();
            // listFiles returns null on an I/O error, which leaves config/ to the jar defaults
            // alone.
            if (files != null) {
                for (File src : files) {
                    File dest = new File(configDir, src.getName());
                    if (!dest.exists() && src.isFile()) {
                        // A failed copy is logged, so one bad file does not stop the rest or the
                        // startup.
                        try {
                            Files.copy(src.toPath(), dest.toPath());
                        } catch (Exception e) {
                            getLogger().warning("复制 content/" + src.getName() + " 失败: " + e);
                        }
                    }
                }
            }
        }

        // 兜底释放默认资源（config/... 路径），目录结构不变
        saveDefaultResource("config/config.yml");
        // Each default is released only when its target is absent. For example, if
        // content/shop.yml was just copied, config/shop.yml already exists and the bundled
        // shop.yml is skipped.
        saveDefaultResource("config/arenas.yml");
        saveDefaultResource("config/scoreboard.yml");
        saveDefaultResource("config/shop.yml");
        saveDefaultResource("config/messages.yml");
        saveDefaultResource("config/menus.yml");
        saveDefaultResource("config/enchant.yml");

        // Bukkit.getSpawnRadius reports the server's spawn-protection radius; a value above 0 only
        // produces this warning and nothing is changed.
        int spawnProtection = Bukkit.getSpawnRadius();
        if (spawnProtection > 0) {
            getLogger().warning("[BO6] 检测到 server.properties 的 spawn-protection=" + spawnProtection
                    + "：非 OP 玩家在世界出生点 " + spawnProtection + " 格内无法放置方块"
                    + "且没有任何提示（中岛搭路时方块会消失）。建议把 spawn-protection 改为 0 后重启服务器。");
        }

        // Config and messages are loaded before any of the managers below are constructed.
        debugLogger = new DebugLogger(this);
        configManager = new ConfigManager(this);
        configManager.loadConfig();
        messageManager = new MessageManager(this);
        messageManager.loadMessages();

        storageManager = new StorageManager(this);
        storageManager.initialize();

        arenaManager = new ArenaManager(this);
        arenaManager.load();

        gameManager = new RoomManager(this);
        scoreboardManager = new ScoreboardManager(this);
        scoreboardManager.reload();
        shopManager = new ShopManager(this);
        shopManager.reload();
        statsManager = new PlayerStatsCache(this);
        levelManager = new LevelManager(this);
        levelManager.reloadConfig();
        menuManager = new MenuManager(this);
        menuManager.loadMenus();
        statsMenuManager = new StatsMenu(this);
        enchantManager = new UpgradeShop(this);
        enchantManager.reload();
        // AdminManager is the one manager built without a plugin reference.
        buildManager = new AdminManager();
        npcManager = new NpcManager(this);
        npcManager.load();
        npcManager.scheduleVelocityReset();

        partyManager = new PartyManager(this);
        partyManager.loadParties();
        partyManager.startCleanupTask();

        matchRecorder = new MatchRecorder(this);

        // Listeners and commands are registered only after every field above is assigned, so
        // handlers that reach managers through the getters find them in place.
        registerListeners();
        registerCommands();
        scoreboardManager.startRefreshTask();
        storageManager.startSyncTask();

        getLogger().info("==================================================");
        getLogger().info(" BedWars BO6 极速攻防 已启用  版本 " + getDescription().getVersion());
        // The banner reads config and storage state, so it has to come after loadConfig and
        // initialize.
        getLogger().info(" 档位: 1v1 / 2v2 / 3v3  |  赛制: " + configManager.getMaxRound() + " 局 " + configManager.getWinScore() + " 胜夺冠");
        getLogger().info(" 存储模式: " + storageManager.getStorageType().getKey() + " | 缓存: " + storageManager.getCache().getBackendName());
        getLogger().info(" 竞技场: " + arenaManager.getArenas().size() + " 个"
                + (arenaManager.getArenas().isEmpty() ? " (请先使用 /bwb arena create 配置)" : ""));
        getLogger().info(" 组队: " + (configManager.isPartyEnabled() ? "内置 /party 已开启" : "内置 /party 已关闭"));
        getLogger().info(" 指令: /bwb (主) | /party (组队) | /bwbdebug (调试) | /level (等级) | /rejoin | /hub");
        getLogger().info("==================================================");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can follow an onEnable that stopped before
        // that manager was assigned. flushAll and saveParties run before rooms and storage are
        // shut down, and storage goes last.
        if (scoreboardManager != null) scoreboardManager.shutdown();
        if (npcManager != null) npcManager.removeAll();
        if (statsManager != null) statsManager.flushAll();
        if (partyManager != null) {
            partyManager.stopCleanupTask();
            partyManager.saveParties();
        }
        if (gameManager != null) gameManager.shutdown();
        if (storageManager != null) storageManager.shutdown();
        getLogger().info("BedWars BO6 极速攻防 已卸载。");
    }

    // ======================== 初始化 ========================

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        // Every listener is registered against this plugin; ChatChannelCommand is registered here
        // as a listener, not as a command executor.
        pm.registerEvents(new ConnectionListener(this), this);
        pm.registerEvents(new BlockListener(this), this);
        pm.registerEvents(new BlockProtectionListener(this), this);
        pm.registerEvents(new InventoryClickListener(this), this);
        pm.registerEvents(new InventoryListener(this), this);
        pm.registerEvents(new SurvivalListener(this), this);
        pm.registerEvents(new ChatChannelCommand(this), this);
    }

    private void registerCommands() {
        final BedWarsCommand bedWarsCommand = new BedWarsCommand(this);
        // One object serves as both executor and tab completer for /bwb.
        registerCommand("bwb", bedWarsCommand, bedWarsCommand);

        final DebugCommand debugCommand = new DebugCommand(this);
        PluginCommand dbg = getCommand("bwbdebug");
        if (dbg != null) {
            // bwbdebug gets no tab completer. It reuses DebugCommand by prepending "debug", so
            // "/bwbdebug foo" arrives as ["debug", "foo"] and a bare "/bwbdebug" as ["debug"].
            dbg.setExecutor(new CommandExecutor() {
                @Override
                public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                    String[] merged = new String[args.length + 1];
                    merged[0] = "debug";
                    System.arraycopy(args, 0, merged, 1, args.length);
                    return debugCommand.onCommand(sender, merged);
                }
            });
        }

        PluginCommand rejoin = getCommand("rejoin");
        if (rejoin != null) {
            rejoin.setExecutor(new CommandExecutor() {
                @Override
                public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                    // Returning true after the message keeps Bukkit from also printing the
                    // command's usage text.
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(getMessageManager().formatMessage("only-player"));
                        return true;
                    }
                    getGameManager().tryRejoin((Player) sender);
                    return true;
                }
            });
        }

        PluginCommand hub = getCommand("hub");
        if (hub != null) {
            // /hub, like /rejoin, /bwbdebug and /shout, is skipped quietly when plugin.yml lacks
            // it, whereas commands set up through registerCommand log a warning.
            hub.setExecutor(new LobbyCommand(this));
        }

        final LevelCommand levelCmd = new LevelCommand(this);
        registerCommand("level", levelCmd, levelCmd);

        final PartyCommand partyCmd = new PartyCommand(this);
        registerCommand("party", partyCmd, partyCmd);

        PluginCommand shout = getCommand("shout");
        if (shout != null) {
            shout.setExecutor(new CommandExecutor() {
                @Override
                public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(getMessageManager().formatMessage("only-player"));
                        return true;
                    }
                    if (args.length == 0) {
                        sender.sendMessage(getMessageManager().formatMessage("chat-shout-usage"));
                        return true;
                    }
                    // Arguments are joined with single spaces, so ["gg", "all"] is broadcast as
                    // "gg all".
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < args.length; i++) {
                        if (i > 0) sb.append(' ');
                        sb.append(args[i]);
                    }
                    getGameManager().broadcastShout((Player) sender, sb.toString());
                    return true;
                }
            });
        }
    }

    /**
     * getCommand returns null when the name is not declared in plugin.yml; the warning names the
     * command and registration carries on with the rest.
     */
    private void registerCommand(String name, CommandExecutor executor, TabCompleter completer) {
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            getLogger().warning("plugin.yml 中缺少指令: " + name);
            return;
        }
        cmd.setExecutor(executor);
        cmd.setTabCompleter(completer);
    }

    // ======================== 重载 ========================

    public void reloadAll() {
        // Reloads in place without recreating managers, so references already handed out by the
        // getters stay valid. Storage is shut down, re-initialized and its sync task restarted;
        // rooms are reset; and the scoreboard task is stopped before its config is reloaded and
        // the task started again.
        configManager.loadConfig();
        messageManager.loadMessages();
        arenaManager.load();
        shopManager.reload();
        if (menuManager != null) menuManager.loadMenus();
        if (levelManager != null) levelManager.reloadConfig();
        if (enchantManager != null) enchantManager.reload();
        if (npcManager != null) {
            // The same removeAll used in onDisable clears the current NPCs before load runs again.
            npcManager.removeAll();
            npcManager.load();
        }
        storageManager.shutdown();
        storageManager.initialize();
        storageManager.startSyncTask();
        gameManager.resetAll();
        scoreboardManager.shutdown();
        scoreboardManager.reload();
        scoreboardManager.startRefreshTask();
        debug().debug("配置已热重载");
    }

    /** 仅当 plugins/<插件>/config/ 下不存在同名文件时才从 jar 释放 */
    private void saveDefaultResource(String name) {
        // The name is relative to the data folder, e.g. "config/arenas.yml"; saveResource is
        // called with replace set to false, so it would not overwrite even if reached.
        if (new File(getDataFolder(), name).exists()) {
            return;
        }
        saveResource(name, false);
    }

    // ======================== Getter ========================

    public static BedWarsBO6 getInstance() {
        // Null until onEnable has started.
        return instance;
    }

    public DebugLogger debug() {
        return debugLogger;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    public RoomManager getGameManager() {
        return gameManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ShopManager getShopManager() {
        return shopManager;
    }

    public PlayerStatsCache getStatsManager() { return statsManager; }

    public LevelManager getLevelManager() { return levelManager; }

    public MenuManager getMenuManager() { return menuManager; }

    public StatsMenu getStatsMenuManager() { return statsMenuManager; }

    public UpgradeShop getEnchantManager() { return enchantManager; }

    public NpcManager getNpcManager() { return npcManager; }

    public PartyManager getPartyManager() { return partyManager; }

    public MatchRecorder getMatchRecorder() { return matchRecorder; }

    public AdminManager getBuildManager() { return buildManager; }
}
