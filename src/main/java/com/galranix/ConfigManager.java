/*
 * Loads the plugin's settings from config/config.yml into fields, exposes them through getters,
 * and can write the main lobby location back into that file. The flow is: construct, then call
 * loadConfig(), which creates the config folder, copies the bundled file if none exists, parses it
 * and fills every field; callers then read the fields through getters. loadConfig() also
 * normalizes several values: it changes the case of mode strings, clamps quick-buy slots, party
 * size, detect window and kick time, and substitutes default lists. setMainLobby() updates both
 * the parsed configuration and the fields, then saveMainLobby() and upsertYamlEntries() rewrite
 * only the main_lobby lines of the file text, so setMainLobby() needs loadConfig() to have run
 * first.
 */
package com.galranix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds every setting read from config/config.yml. The constructor sets defaults that apply until
 * loadConfig() runs, and loadConfig() then reassigns each field. Many string settings use the current field
 * value as their fallback, so on a repeated load a key missing from the file keeps the previously
 * loaded value instead of the constructor default.
 */
public class ConfigManager {

    private final BedWarsBO6 plugin;
    /**
     * Assigned only in loadConfig(); saveMainLobby() rewrites this same file, so it relies on
     * loadConfig() having run.
     */
    private File configFile;
    /**
     * Parsed YAML from the last loadConfig(). setMainLobby() also sets the main_lobby values here,
     * but the file on disk is updated through a line-based rewrite of configFile rather than by
     * saving this object.
     */
    private FileConfiguration config;

    private StorageType storageMode;
    private boolean enableGlobalCache;
    private boolean autoClearExpireData;
    /**
     * Local cache directory. loadConfig() rewrites the exact value plugins/BedWarsBO6/data/ to
     * plugins/BedWarsBO6/cache/, so a configured folder with that path ends up as the cache
     * folder.
     */
    private String dataFolder;
    private String statsFolder;
    private int autoSaveTick;
    private int cacheSelfCheckTick;
    private boolean autoRepairFile;
    private String sqliteFilePath;
    private boolean sqliteSyncWrite;
    private boolean sqliteAutoMigrate;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlUser;
    private String mysqlPassword;
    private String mysqlDatabase;
    private boolean mysqlUseSsl;
    private int mysqlMaxPoolSize;
    private String mysqlServerId;
    private String redisHost;
    private int redisPort;
    private String redisPassword;
    private int redisDatabase;
    private int redisExpireSecond;

    private int mode1v1Players;
    private int mode2v2Players;
    private int mode3v3Players;
    private boolean disable4v4;
    private int lobbyCountdownTime;
    private int maxRound;
    private int winScore;
    private int killCreditSeconds;
    private int roundTimeLimit;
    private int roundIntermission;
    private int finishDelay;

    private boolean overtimeEnabled;
    private int overtimeWinScore;
    private int overtimeMaxRounds;
    private String overtimeOnMaxRounds;

    private int attackerLives;
    private int defenderLives;
    private int respawnTick;
    private boolean resetPerRound;

    private double ironGoldSpeedRate;
    private int ironBaseTick;
    private int goldPerIron;
    private boolean baseSpawnDiamond;
    private int dropDiamond1v1;
    private int dropDiamond2v2;
    private int dropDiamond3v3;
    private int dropItemExpire;
    private int poolIron;
    private int poolGold;
    private int poolDiamond;

    private boolean teamUpgradeGlobalSave;
    private boolean cheapEquipDeathClear;
    private boolean rareEquipDeathClear;
    private boolean clearItemPerRound;
    private boolean permanentBoots;
    private boolean keepArmorOnDeath;

    /**
     * Upper-cased in loadConfig(), which lets isSumoMode() compare it exactly.
     */
    private String sideChooseMode;
    /** TNT 引爆威力,默认 6。 */
    private double tntPower;
    /** 组队成员分到同一队伍,默认开启。 */
    private boolean teamPartySameTeam;
    /** 组队总开关,默认开启。 */
    private boolean partyEnabled;
    /** 最大组队人数,限制在 2~12,默认 6。 */
    private int partyMaxSize;
    /** 组队缓存文件路径,默认 cache/partycache.yml。 */
    private String partyCacheFile;
    /** 组队 auto_mode 配置项,默认 true。 */
    private boolean partyAutoMode;
    /** 是否检测外部组队,默认开启。 */
    private boolean partyDetectExternal;
    /** 外部组队检测窗口,最小 1,默认 3。 */
    private int partyDetectWindow;
    /** 离线成员踢出秒数,最小 0,默认 300。 */
    private int partyOfflineKickSeconds;

    private boolean enchantEnableTableBlock;
    private boolean enchantEnableCommand;
    private int trapRadius;
    private int trapCooldown;

    private boolean enableQuickBuy;
    /**
     * The constructor value 9 does not survive a load: loadConfig() turns a read 9 into 27 and
     * clamps every other value to 1..36.
     */
    private int quickBuySlots;

    private boolean levelEnabled;
    private String starSymbol;
    /**
     * The constructor sets &f[{level}], but loadConfig() falls back to &7[{level}] when the key is
     * absent, so the value before loading differs from the loaded fallback.
     */
    private String prefixFormat;
    private int xpPerKill;
    private int xpPerBed;
    private int xpPerWin;
    private int xpPerLoss;
    private int xpPerDraw;
    private int xpPerLevel;
    private int xpCapPerMatch;
    private String xpCapScope;
    private int rainbowAfterLevel;
    /**
     * Stays non-null: the constructor starts it empty, and loadConfig() replaces a missing or
     * empty list with seven default color codes.
     */
    private List<String> rainbowColors;
    private boolean questsEnabled;
    private int killQuestTarget;
    private int killQuestXp;
    private int bedQuestTarget;
    private int bedQuestXp;
    /**
     * Raw map entries from level.star_colors; this class does not check them.
     */
    private List<Map<?, ?>> starColors;

    private int boardRefreshTick;
    private boolean boardShowRoundTime;
    private boolean boardEnableLobby;

    private String lobbyWorld;
    private double lobbyX;
    private double lobbyY;
    private double lobbyZ;
    private float lobbyYaw;
    private float lobbyPitch;
    private boolean lobbyGiveSelector;
    /**
     * 全局主大厅：含独立朝向 yaw/pitch。config.yml 中存在 main_lobby 块时启用，
     * 缺少的子键回退到 lobby 的对应值。
     */
    private boolean hasMainLobby;
    /**
     * Null until main_lobby is read or set; saveMainLobby() writes lobbyWorld, or the literal
     * world, while it is still null.
     */
    private String mainLobbyWorld;
    private double mainLobbyX;
    private double mainLobbyY;
    private double mainLobbyZ;
    private float mainLobbyYaw;
    private float mainLobbyPitch;

    /** 语言代号（zh-cn/en-us/...），默认 zh-cn */
    private String language;

    private boolean buildRequireCommand;
    private boolean npcSilent;

    private boolean starterGiveSword;
    private String starterSwordMaterial;
    private boolean starterGiveBoots;
    private String starterBootsMaterial;
    /**
     * Extra starter item entries as read; loadConfig() replaces a null list with an empty one.
     */
    private List<String> starterExtraItems;

    private int sumoTime;
    private int sumoFallOffset;
    private boolean randomPickOnTimeout;
    private boolean randomWhenDraw;
    private int autoPickSeconds;
    private String autoPickDefault;

    private boolean debugMode;
    private boolean showFunctionLog;
    private boolean showDataSaveLog;
    private boolean autoResetErrorData;

    public double getTntPower() {
        return tntPower;
    }

    public boolean getTeamPartySameTeam() {
        return teamPartySameTeam;
    }

    public boolean isPartyEnabled() {
        return partyEnabled;
    }

    public String getPartyCacheFile() {
        return partyCacheFile;
    }

    public boolean isPartyAutoMode() {
        return partyAutoMode;
    }

    public int getPartyOfflineKickSeconds() {
        return partyOfflineKickSeconds;
    }

    public boolean isPartyDetectExternal() {
        return partyDetectExternal;
    }

    public int getPartyDetectWindow() {
        return partyDetectWindow;
    }

    /**
     * Seeds each field with a default so the getters return usable values before loadConfig().
     * Several of these differ from the fallbacks that loadConfig() uses, for example quickBuySlots
     * 9 versus 27 and lobbyX 0.0 versus 0.5.
     */
    public ConfigManager(BedWarsBO6 plugin) {
        this.plugin = plugin;
        this.storageMode = StorageType.LOCAL;
        this.enableGlobalCache = true;
        this.autoClearExpireData = true;
        this.dataFolder = "plugins/BedWarsBO6/cache/";
        this.statsFolder = "plugins/BedWarsBO6/stats/";
        this.autoSaveTick = 200;
        this.cacheSelfCheckTick = 6000;
        this.autoRepairFile = true;
        this.sqliteFilePath = "plugins/BedWarsBO6/sqlite/bedwars.db";
        this.sqliteSyncWrite = false;
        this.sqliteAutoMigrate = true;
        this.mysqlHost = "127.0.0.1";
        this.mysqlPort = 3306;
        this.mysqlUser = "root";
        this.mysqlPassword = "123456";
        this.mysqlDatabase = "bedwars_bo6";
        this.mysqlUseSsl = false;
        this.mysqlMaxPoolSize = 10;
        this.mysqlServerId = "bw-01";
        this.redisHost = "127.0.0.1";
        this.redisPort = 6379;
        this.redisPassword = "";
        this.redisDatabase = 0;
        this.redisExpireSecond = 1800;
        this.mode1v1Players = 2;
        this.mode2v2Players = 4;
        this.mode3v3Players = 6;
        this.disable4v4 = true;
        this.lobbyCountdownTime = 10;
        this.maxRound = 6;
        this.winScore = 4;
        this.killCreditSeconds = 30;
        this.roundTimeLimit = 720;
        this.roundIntermission = 5;
        this.finishDelay = 8;
        this.overtimeEnabled = true;
        this.overtimeWinScore = 2;
        this.overtimeMaxRounds = 20;
        this.overtimeOnMaxRounds = "DRAW";
        this.attackerLives = 4;
        this.defenderLives = -1;
        this.respawnTick = 100;
        this.resetPerRound = true;
        this.ironGoldSpeedRate = 1.05D;
        this.ironBaseTick = 40;
        this.goldPerIron = 6;
        this.baseSpawnDiamond = false;
        this.dropDiamond1v1 = 2;
        this.dropDiamond2v2 = 3;
        this.dropDiamond3v3 = 4;
        this.dropItemExpire = 60;
        this.poolIron = 64;
        this.poolGold = 32;
        this.poolDiamond = 16;
        this.teamUpgradeGlobalSave = false;
        this.cheapEquipDeathClear = true;
        this.rareEquipDeathClear = true;
        this.clearItemPerRound = true;
        this.permanentBoots = true;
        this.keepArmorOnDeath = true;
        this.sideChooseMode = "SUMO";
        this.sumoTime = 90;
        this.sumoFallOffset = 6;
        this.randomPickOnTimeout = true;
        this.randomWhenDraw = true;
        this.autoPickSeconds = 15;
        this.autoPickDefault = "ATTACK";
        this.enchantEnableTableBlock = true;
        this.enchantEnableCommand = true;
        this.trapRadius = 5;
        this.trapCooldown = 30;
        this.enableQuickBuy = true;
        this.quickBuySlots = 9;
        this.levelEnabled = true;
        this.starSymbol = "★";
        this.prefixFormat = "&f[{level}] ";
        this.xpPerKill = 10;
        this.xpPerBed = 50;
        this.xpPerWin = 250;
        this.xpPerLoss = 50;
        this.xpPerDraw = 50;
        this.xpPerLevel = 5000;
        this.xpCapPerMatch = 2000;
        this.xpCapScope = "MATCH";
        this.rainbowAfterLevel = 1000;
        this.rainbowColors = new ArrayList<String>();
        this.questsEnabled = true;
        this.killQuestTarget = 30;
        this.killQuestXp = 5000;
        this.bedQuestTarget = 6;
        this.bedQuestXp = 5000;
        this.starColors = new ArrayList<Map<?, ?>>();
        this.boardRefreshTick = 2;
        this.boardShowRoundTime = true;
        this.boardEnableLobby = true;
        this.lobbyWorld = "world";
        this.lobbyX = 0.0D;
        this.lobbyY = 64.0D;
        this.lobbyZ = 0.0D;
        this.lobbyYaw = 0.0F;
        this.lobbyPitch = 0.0F;
        this.lobbyGiveSelector = true;
        this.hasMainLobby = false;
        // No world until a main lobby exists, which matches hasMainLobby being false.
        this.mainLobbyWorld = null;
        this.mainLobbyX = 0.5D;
        this.mainLobbyY = 64.0D;
        this.mainLobbyZ = 0.5D;
        this.mainLobbyYaw = 0.0F;
        this.mainLobbyPitch = 0.0F;
        this.language = "zh-cn";
        this.buildRequireCommand = true;
        this.npcSilent = true;
        this.starterGiveSword = true;
        this.starterSwordMaterial = "WOOD_SWORD";
        this.starterGiveBoots = true;
        this.starterBootsMaterial = "LEATHER_BOOTS";
        this.starterExtraItems = new ArrayList<String>();
        this.tntPower = 6.0D;
        this.teamPartySameTeam = true;
        this.partyEnabled = true;
        this.partyMaxSize = 6;
        this.partyCacheFile = "cache/partycache.yml";
        this.partyAutoMode = true;
        this.partyDetectExternal = true;
        this.partyDetectWindow = 3;
        this.partyOfflineKickSeconds = 300;
        this.debugMode = false;
        this.showFunctionLog = false;
        this.showDataSaveLog = false;
        this.autoResetErrorData = true;
    }

    /**
     * Reads config/config.yml under the plugin data folder into every field. The order matters:
     * the directory and the bundled default are in place before parsing, and the lobby section is
     * read before main_lobby because main_lobby falls back to those lobby values. Each call parses
     * the file again from disk and replaces the configuration object that setMainLobby() later
     * edits.
     */
    public void loadConfig() {
        File configDir = new File(plugin.getDataFolder(), "config");
        if (!configDir.isDirectory()) {
            configDir.mkdirs();
        }
        this.configFile = new File(configDir, "config.yml");
        // The replace flag is false and the copy happens only when no file exists, so an edited
        // file on disk is kept.
        if (!this.configFile.exists()) {
            plugin.saveResource("config/config.yml", false);
        }
        // If the file cannot be read or parsed, loadConfiguration logs the error and returns an
        // empty configuration, so every setting below takes its fallback.
        this.config = YamlConfiguration.loadConfiguration(this.configFile);
        FileConfiguration c = this.config;

        this.storageMode = StorageType.fromKey(c.getString("database.storage_mode", "LOCAL"));
        this.enableGlobalCache = c.getBoolean("database.enable_global_cache", true);
        this.autoClearExpireData = c.getBoolean("database.auto_clear_expire_data", true);
        this.dataFolder = c.getString("database.local.data_folder", this.dataFolder);
        // Only this exact string is rewritten; the same path without the trailing slash is kept as
        // given.
        if ("plugins/BedWarsBO6/data/".equals(this.dataFolder)) {
            this.dataFolder = "plugins/BedWarsBO6/cache/";
        }
        this.statsFolder = c.getString("database.local.stats_folder", this.statsFolder);
        // Numeric and boolean settings use fixed literal fallbacks, so a key removed before a
        // reload goes back to that literal instead of keeping the earlier value.
        this.autoSaveTick = c.getInt("database.local.auto_save_tick", 200);
        this.cacheSelfCheckTick = c.getInt("database.cache_self_check_tick", 6000);
        this.autoRepairFile = c.getBoolean("database.local.auto_repair_file", true);
        this.sqliteFilePath = c.getString("database.sqlite.file_path", this.sqliteFilePath);
        this.sqliteSyncWrite = c.getBoolean("database.sqlite.sync_write", false);
        this.sqliteAutoMigrate = c.getBoolean("database.sqlite.auto_migrate", true);
        this.mysqlHost = c.getString("database.mysql.host", this.mysqlHost);
        this.mysqlPort = c.getInt("database.mysql.port", 3306);
        this.mysqlUser = c.getString("database.mysql.user", this.mysqlUser);
        this.mysqlPassword = c.getString("database.mysql.password", this.mysqlPassword);
        this.mysqlDatabase = c.getString("database.mysql.database", this.mysqlDatabase);
        this.mysqlUseSsl = c.getBoolean("database.mysql.use_ssl", false);
        this.mysqlMaxPoolSize = c.getInt("database.mysql.max_pool_size", 10);
        this.mysqlServerId = c.getString("database.mysql.server_id", this.mysqlServerId);
        this.redisHost = c.getString("database.redis.host", this.redisHost);
        this.redisPort = c.getInt("database.redis.port", 6379);
        // Unlike the other string settings, the Redis password falls back to an empty string
        // rather than to its previous value.
        this.redisPassword = c.getString("database.redis.password", "");
        this.redisDatabase = c.getInt("database.redis.database", 0);
        this.redisExpireSecond = c.getInt("database.redis.expire_second", 1800);

        this.mode1v1Players = c.getInt("basic.mode_1v1_players", 2);
        this.mode2v2Players = c.getInt("basic.mode_2v2_players", 4);
        this.mode3v3Players = c.getInt("basic.mode_3v3_players", 6);
        this.disable4v4 = c.getBoolean("basic.disable_4v4", true);
        this.lobbyCountdownTime = c.getInt("basic.lobby_countdown_time", 10);
        this.maxRound = c.getInt("basic.max_round", 6);
        this.winScore = c.getInt("basic.win_score", 4);
        this.killCreditSeconds = c.getInt("basic.kill_credit_seconds", 30);
        this.roundTimeLimit = c.getInt("basic.round_time_limit", 720);
        this.roundIntermission = c.getInt("basic.round_intermission", 5);
        this.finishDelay = c.getInt("basic.finish_delay", 8);
        // Lower-cased so that, for example, EN-US and en-us select the same language file in
        // MessageManager.
        this.language = c.getString("language", "zh-cn").toLowerCase();

        this.overtimeEnabled = c.getBoolean("overtime.enabled", true);
        this.overtimeWinScore = c.getInt("overtime.win_score", 2);
        this.overtimeMaxRounds = c.getInt("overtime.max_rounds", 20);
        // Kept in the case written in the file, unlike side_choose.mode and level.xp_cap_scope.
        this.overtimeOnMaxRounds = c.getString("overtime.on_max_rounds", "DRAW");

        this.attackerLives = c.getInt("respawn.attacker_lives", 4);
        this.defenderLives = c.getInt("respawn.defender_lives", -1);
        this.respawnTick = c.getInt("respawn.respawn_tick", 100);
        this.resetPerRound = c.getBoolean("respawn.reset_per_round", true);

        this.ironGoldSpeedRate = c.getDouble("resource.iron_gold_speed_rate", 1.05D);
        this.ironBaseTick = c.getInt("resource.iron_base_tick", 40);
        this.goldPerIron = c.getInt("resource.gold_per_iron", 6);
        this.baseSpawnDiamond = c.getBoolean("resource.base_spawn_diamond", false);
        this.dropDiamond1v1 = c.getInt("resource.drop_diamond_1v1", 2);
        this.dropDiamond2v2 = c.getInt("resource.drop_diamond_2v2", 3);
        this.dropDiamond3v3 = c.getInt("resource.drop_diamond_3v3", 4);
        this.dropItemExpire = c.getInt("resource.drop_item_expire", 60);
        this.poolIron = c.getInt("resource.pool_iron", 64);
        this.poolGold = c.getInt("resource.pool_gold", 32);
        this.poolDiamond = c.getInt("resource.pool_diamond", 16);

        this.teamUpgradeGlobalSave = c.getBoolean("data_save.team_upgrade_global_save", false);
        this.cheapEquipDeathClear = c.getBoolean("data_save.cheap_equip_death_clear", true);
        this.rareEquipDeathClear = c.getBoolean("data_save.rare_equip_death_clear", true);
        this.clearItemPerRound = c.getBoolean("data_save.clear_item_per_round", true);
        this.permanentBoots = c.getBoolean("data_save.permanent_boots", true);
        this.keepArmorOnDeath = c.getBoolean("data_save.keep_armor_on_death", true);

        // Because of the upper-casing, sumo, Sumo and SUMO in the file all select the same mode.
        this.sideChooseMode = c.getString("side_choose.mode", "SUMO").toUpperCase();
        this.sumoTime = c.getInt("side_choose.sumo_time", 90);
        this.sumoFallOffset = c.getInt("side_choose.sumo_fall_offset", 6);
        this.randomPickOnTimeout = c.getBoolean("side_choose.random_pick_on_timeout", true);
        this.randomWhenDraw = c.getBoolean("side_choose.random_when_draw", true);
        this.autoPickSeconds = c.getInt("side_choose.auto_pick_seconds", 15);
        this.autoPickDefault = c.getString("side_choose.auto_pick_default", "ATTACK");

        this.enchantEnableTableBlock = c.getBoolean("enchant.enable_table_block", true);
        this.enchantEnableCommand = c.getBoolean("enchant.enable_command", true);
        this.trapRadius = c.getInt("enchant.trap_radius", 5);
        this.trapCooldown = c.getInt("enchant.trap_cooldown", 30);

        this.enableQuickBuy = c.getBoolean("shop.enable_quick_buy", true);
        // The fallback here is 27, and the adjustments below apply whether the value came from the
        // file or from this fallback.
        this.quickBuySlots = c.getInt("shop.quick_buy_slots", 27);
        // 旧默认值 9 自动升级为 27（3 排），其余值限制在 1~36
        if (this.quickBuySlots == 9) {
            this.quickBuySlots = 27;
            plugin.getLogger().info("[BO6] shop.quick_buy_slots 检测到旧默认值 9，已自动升级为 27（3 排）；如需自定义请手动修改该配置项。");
        }
        // Clamp examples: 0 or -5 becomes 1, and 40 becomes 36. Because 9 was already rewritten to
        // 27, a configured 9 never stays 9.
        if (this.quickBuySlots < 1) this.quickBuySlots = 1;
        if (this.quickBuySlots > 36) this.quickBuySlots = 36;

        this.levelEnabled = c.getBoolean("level.enabled", true);
        this.starSymbol = c.getString("level.star_symbol", "★");
        this.prefixFormat = c.getString("level.prefix_format", "&7[{level}] ");
        this.xpPerKill = c.getInt("level.xp_per_kill", 10);
        this.xpPerBed = c.getInt("level.xp_per_bed", 50);
        this.xpPerWin = c.getInt("level.xp_per_win", 250);
        this.xpPerLoss = c.getInt("level.xp_per_loss", 50);
        this.xpPerDraw = c.getInt("level.xp_per_draw", 50);
        this.xpPerLevel = c.getInt("level.xp_per_level", 5000);
        this.xpCapPerMatch = c.getInt("level.xp_cap_per_match", 2000);
        // Upper-cased, so match and MATCH select the same scope.
        this.xpCapScope = c.getString("level.xp_cap_scope", "MATCH").toUpperCase();
        this.rainbowAfterLevel = c.getInt("level.rainbow.after_level", 1000);
        List<String> rc = c.getStringList("level.rainbow.colors");
        // A missing or empty colors list falls back to seven color codes. A supplied list is
        // copied into a new ArrayList, so the field does not share the list returned by the
        // configuration.
        this.rainbowColors = (rc == null || rc.isEmpty()) ? new ArrayList<>(Arrays.asList("&c", "&6", "&e", "&a", "&b", "&9", "&d")) : new ArrayList<>(rc);
        this.questsEnabled = c.getBoolean("level.quests.enabled", true);
        this.killQuestTarget = c.getInt("level.quests.kill.target", 30);
        this.killQuestXp = c.getInt("level.quests.kill.xp", 5000);
        this.bedQuestTarget = c.getInt("level.quests.bed.target", 6);
        this.bedQuestXp = c.getInt("level.quests.bed.xp", 5000);
        // No fallback is supplied, and the list is stored as returned.
        this.starColors = c.getMapList("level.star_colors");

        this.boardRefreshTick = c.getInt("board.refresh_tick", 2);
        this.boardShowRoundTime = c.getBoolean("board.show_round_time", true);
        this.boardEnableLobby = c.getBoolean("board.enable_lobby_board", true);

        this.lobbyWorld = c.getString("lobby.world", "world");
        // For x and z the fallback is 0.5, while the constructor uses 0.0.
        this.lobbyX = c.getDouble("lobby.x", 0.5D);
        this.lobbyY = c.getDouble("lobby.y", 64.0D);
        this.lobbyZ = c.getDouble("lobby.z", 0.5D);
        this.lobbyYaw = (float) c.getDouble("lobby.yaw", 0.0D);
        this.lobbyPitch = (float) c.getDouble("lobby.pitch", 0.0D);
        this.lobbyGiveSelector = c.getBoolean("lobby.give_selector", true);

        // main_lobby 块存在即视为已启用；缺少的子键取 lobby 的值
        if (c.contains("main_lobby")) {
            this.hasMainLobby = true;
            // Each fallback is the lobby value read just above. For example, a main_lobby block
            // containing only world: arena places the main lobby at the lobby's x, y, z, yaw and
            // pitch in world arena.
            this.mainLobbyWorld = c.getString("main_lobby.world", this.lobbyWorld);
            this.mainLobbyX = c.getDouble("main_lobby.x", this.lobbyX);
            this.mainLobbyY = c.getDouble("main_lobby.y", this.lobbyY);
            this.mainLobbyZ = c.getDouble("main_lobby.z", this.lobbyZ);
            this.mainLobbyYaw = (float) c.getDouble("main_lobby.yaw", this.lobbyYaw);
            this.mainLobbyPitch = (float) c.getDouble("main_lobby.pitch", this.lobbyPitch);
        } else {
            // Only the flag is cleared; the main lobby fields keep any earlier values, so the main
            // lobby getters are meaningful only while hasMainLobby() is true.
            this.hasMainLobby = false;
        }

        this.buildRequireCommand = c.getBoolean("build.require_command", true);
        this.npcSilent = c.getBoolean("npc.silent", true);

        this.starterGiveSword = c.getBoolean("starter.give_sword", true);
        this.starterSwordMaterial = c.getString("starter.sword_material", "WOOD_SWORD");
        this.starterGiveBoots = c.getBoolean("starter.give_boots", true);
        this.starterBootsMaterial = c.getString("starter.boots_material", "LEATHER_BOOTS");
        this.starterExtraItems = c.getStringList("starter.extra_items");
        if (this.starterExtraItems == null) this.starterExtraItems = new ArrayList<String>();

        this.tntPower = c.getDouble("explosion.tnt_power", 6.0D);

        this.teamPartySameTeam = c.getBoolean("team.party_same_team", true);

        this.partyEnabled = c.getBoolean("party.enabled", true);
        this.partyMaxSize = c.getInt("party.max_size", 6);
        // For example, 1 becomes 2 and 20 becomes 12.
        if (this.partyMaxSize < 2) this.partyMaxSize = 2;
        if (this.partyMaxSize > 12) this.partyMaxSize = 12;
        String cacheFile = c.getString("party.cache_file", "cache/partycache.yml");
        // Surrounding whitespace is trimmed, so ' data/p.yml ' becomes 'data/p.yml', and a blank
        // value restores cache/partycache.yml.
        this.partyCacheFile = (cacheFile == null || cacheFile.trim().isEmpty()) ? "cache/partycache.yml" : cacheFile.trim();
        this.partyAutoMode = c.getBoolean("party.auto_mode", true);
        this.partyDetectExternal = c.getBoolean("party.detect_external", true);
        this.partyDetectWindow = c.getInt("party.detect_window", 3);
        if (this.partyDetectWindow < 1) this.partyDetectWindow = 1;
        this.partyOfflineKickSeconds = c.getInt("party.offline_kick_seconds", 300);
        if (this.partyOfflineKickSeconds < 0) this.partyOfflineKickSeconds = 0;

        this.debugMode = c.getBoolean("debug.enable_debug_mode", false);
        this.showFunctionLog = c.getBoolean("debug.show_function_log", false);
        this.showDataSaveLog = c.getBoolean("debug.show_data_save_log", false);
        this.autoResetErrorData = c.getBoolean("debug.auto_reset_error_data", true);
    }

    /**
     * 把给定位置设为全局主大厅：更新内存配置与字段，并写回 config.yml。
     */
    public void setMainLobby(String world, double x, double y, double z, float yaw, float pitch) {
        // config and configFile are assigned only in loadConfig(), so calling this earlier fails
        // with a NullPointerException.
        this.config.set("main_lobby.world", world);
        this.config.set("main_lobby.x", x);
        this.config.set("main_lobby.y", y);
        this.config.set("main_lobby.z", z);
        this.config.set("main_lobby.yaw", yaw);
        this.config.set("main_lobby.pitch", pitch);
        // The fields are updated before saving because saveMainLobby() builds the new lines from
        // these fields, not from the parsed configuration.
        this.hasMainLobby = true;
        this.mainLobbyWorld = world;
        this.mainLobbyX = x;
        this.mainLobbyY = y;
        this.mainLobbyZ = z;
        this.mainLobbyYaw = yaw;
        this.mainLobbyPitch = pitch;
        // 只按行改写 main_lobby.* 各项，文件其余内容与注释保持不变
        saveMainLobby();
    }

    /**
     * 按行更新 config.yml 的 main_lobby 区块（world/x/y/z/yaw/pitch），保留其它行原样。
     */
    private void saveMainLobby() {
        // Every failure while reading, editing or writing is caught and logged as a warning, so
        // the in-memory main lobby stays set even when the file is not updated.
        try {
            Path path = this.configFile.toPath();
            // The lines are copied into an ArrayList so they can be edited in place. A missing
            // file starts as an empty list, which upsertYamlEntries() fills with a new main_lobby
            // section.
            List<String> lines = path.toFile().exists()
                ? new ArrayList<String>(Files.readAllLines(path, StandardCharsets.UTF_8))
                : new ArrayList<String>();
            // LinkedHashMap keeps insertion order, so the keys are handled in the order world, x,
            // y, z, yaw, pitch. When the section is absent, the first entry creates it and the
            // rest are added beneath it.
            LinkedHashMap<String, String> changes = new LinkedHashMap<String, String>();
            changes.put("main_lobby.world", this.mainLobbyWorld == null
                ? (this.lobbyWorld == null ? "world" : this.lobbyWorld)
                : this.mainLobbyWorld);
            // String.valueOf writes Java's number text; for example 12.5 stays 12.5, and a yaw of
            // 90.0F becomes 90.0.
            changes.put("main_lobby.x", String.valueOf(this.mainLobbyX));
            changes.put("main_lobby.y", String.valueOf(this.mainLobbyY));
            changes.put("main_lobby.z", String.valueOf(this.mainLobbyZ));
            changes.put("main_lobby.yaw", String.valueOf(this.mainLobbyYaw));
            changes.put("main_lobby.pitch", String.valueOf(this.mainLobbyPitch));
            // The file is written only when some line changed, so setting the same location twice
            // leaves the file untouched.
            if (upsertYamlEntries(lines, changes)) {
                Files.write(path, lines, StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("保存 config/config.yml 失败: " + ex.getMessage());
        }
    }

    /**
     * 行级 upsert：在 lines 内根据顶级节 + 子键，用按新值替换原值行，不存在就追加。注释/空行/其它区块原样保留。
     */
    private boolean upsertYamlEntries(List<String> lines, LinkedHashMap<String, String> changes) {
        boolean modified = false;
        for (Map.Entry<String, String> entry : changes.entrySet()) {
            String key = entry.getKey();
            // Only the first dot splits the key, so a.b.c gives section a and child b.c. Keys with
            // no dot, or with a dot at the start, are skipped.
            int dot = key.indexOf('.');
            if (dot <= 0) continue;
            String topKey = key.substring(0, dot);
            String childKey = key.substring(dot + 1);
            // 定位顶级节（以 topKey: 开头的行）
            int topLine = -1;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // The test uses startsWith without trimming, so only a header at column zero
                // counts; an indented main_lobby: nested in another block is not found.
                if (line.startsWith(topKey + ":")) {
                    topLine = i;
                    break;
                }
            }
            if (topLine < 0) {
                // 顶级节缺失：追加到文件末尾
                lines.add(topKey + ":");
                lines.add("  " + childKey + ": " + entry.getValue());
                modified = true;
                continue;
            }
            // 扫到节结束（下一行是非空且非缩进的顶级 key，或文件尾）
            int end = lines.size();
            // The section ends at the first non-empty line that starts with neither a space nor a
            // tab. Blank lines stay inside the section, while an unindented comment line such as #
            // notes ends it.
            for (int i = topLine + 1; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line.isEmpty()) continue;
                if (line.startsWith(" ") || line.startsWith("\t")) continue;
                end = i;
                break;
            }
            // 在 [topLine+1, end) 内查找子键
            int childLine = -1;
            for (int i = topLine + 1; i < end; i++) {
                String line = lines.get(i);
                // The line is trimmed before the test, so the child matches at any indentation,
                // including a deeper nested key of the same name. The colon in the test keeps
                // world from matching worlds:.
                if (line.trim().startsWith(childKey + ":")) {
                    childLine = i;
                    break;
                }
            }
            // Replacement lines always use two-space indentation and no quoting, so any inline
            // comment or other indent on the old line is dropped.
            String newLine = "  " + childKey + ": " + entry.getValue();
            if (childLine >= 0) {
                String old = lines.get(childLine);
                // An identical line does not count as a change.
                if (!old.equals(newLine)) {
                    lines.set(childLine, newLine);
                    modified = true;
                }
            } else {
                // A missing child is inserted at end, just before the next top-level line. For
                // example, with main_lobby: at index 10, a blank line at 13 and lobby: at 14, the
                // new line goes in at 14, after the blank line.
                lines.add(end, newLine);
                modified = true;
            }
        }
        // True if at least one line was replaced or added; the caller writes the file only in that
        // case.
        return modified;
    }

    /** 返回全局主大厅是否已设置。 */
    public boolean hasMainLobby() {
        // True after loadConfig() finds a main_lobby key or after setMainLobby() runs.
        return hasMainLobby;
    }

    /**
     * Before any main lobby exists, these return the constructor values: null world, 0.5, 64.0 and
     * 0.5, and zero angles, unless an earlier load or set assigned others.
     */
    public String getMainLobbyWorld() { return mainLobbyWorld; }
    public double getMainLobbyX() { return mainLobbyX; }
    public double getMainLobbyY() { return mainLobbyY; }
    public double getMainLobbyZ() { return mainLobbyZ; }
    public float getMainLobbyYaw() { return mainLobbyYaw; }
    public float getMainLobbyPitch() { return mainLobbyPitch; }

    public String getLanguage() {
        return language;
    }

    /**
     * Every constant other than TWO_V_TWO and THREE_V_THREE gets the 1v1 count, and a null mode
     * throws a NullPointerException at the switch.
     */
    public int getDropDiamondCount(ArenaMode mode) {
        switch (mode) {
            case TWO_V_TWO: return dropDiamond2v2;
            case THREE_V_THREE: return dropDiamond3v3;
            default: return dropDiamond1v1;
        }
    }

    public StorageType getStorageMode() { return storageMode; }
    public boolean isGlobalCacheEnabled() { return enableGlobalCache; }
    public String getLocalDataDir() { return dataFolder; }
    public String getStatsDataDir() { return statsFolder; }
    public int getAutoSaveTick() { return autoSaveTick; }
    public int getCacheSelfCheckTick() { return cacheSelfCheckTick; }
    /**
     * Backed by database.local.auto_repair_file.
     */
    public boolean isBrokenFileBackupEnabled() { return autoRepairFile; }
    public String getSqliteFilePath() { return sqliteFilePath; }
    public String getMysqlHost() { return mysqlHost; }
    public int getMysqlPort() { return mysqlPort; }
    public String getMysqlUsername() { return mysqlUser; }
    public String getMysqlPassword() { return mysqlPassword; }
    public String getMysqlDatabase() { return mysqlDatabase; }
    public boolean isMysqlUseSsl() { return mysqlUseSsl; }
    /**
     * Backed by database.mysql.server_id.
     */
    public String getServerId() { return mysqlServerId; }
    public String getRedisHost() { return redisHost; }
    public int getRedisPort() { return redisPort; }
    public String getRedisPassword() { return redisPassword; }
    public int getRedisDatabase() { return redisDatabase; }
    public int getRedisExpireSecond() { return redisExpireSecond; }

    public int getLobbyCountdownTime() { return lobbyCountdownTime; }
    public int getMaxRound() { return maxRound; }
    public int getWinScore() { return winScore; }
    public int getKillCreditSeconds() { return killCreditSeconds; }
    public int getRoundTimeLimit() { return roundTimeLimit; }
    public int getRoundIntermission() { return roundIntermission; }
    public int getFinishDelay() { return finishDelay; }

    public boolean isOvertimeEnabled() { return overtimeEnabled; }
    public int getOvertimeWinScore() { return overtimeWinScore; }
    public int getOvertimeMaxRounds() { return overtimeMaxRounds; }
    public String getOvertimeOnMaxRounds() { return overtimeOnMaxRounds; }

    public boolean isLevelEnabled() { return levelEnabled; }
    public String getStarSymbol() { return starSymbol; }
    public String getPrefixFormat() { return prefixFormat; }
    public int getXpPerKill() { return xpPerKill; }
    public int getXpPerBed() { return xpPerBed; }
    public int getXpPerWin() { return xpPerWin; }
    public int getXpPerLoss() { return xpPerLoss; }
    public int getXpPerDraw() { return xpPerDraw; }
    public int getXpPerLevel() { return xpPerLevel; }
    public int getXpCapPerMatch() { return xpCapPerMatch; }
    public String getXpCapScope() { return xpCapScope; }
    public int getRainbowAfterLevel() { return rainbowAfterLevel; }
    /**
     * Returns the stored list itself, so changes made by a caller last until the next loadConfig()
     * builds a new list.
     */
    public List<String> getRainbowColors() { return rainbowColors; }
    public boolean isQuestsEnabled() { return questsEnabled; }
    public int getKillQuestTarget() { return killQuestTarget; }
    public int getKillQuestXp() { return killQuestXp; }
    public int getBedQuestTarget() { return bedQuestTarget; }
    public int getBedQuestXp() { return bedQuestXp; }
    public List<Map<?, ?>> getStarColors() { return starColors; }

    public int getAttackerLives() { return attackerLives; }
    public int getDefenderLives() { return defenderLives; }
    public int getRespawnTick() { return respawnTick; }

    public double getIronGoldSpeedRate() { return ironGoldSpeedRate; }
    public boolean isNpcSilent() { return npcSilent; }
    public int getIronBaseTick() { return ironBaseTick; }
    public int getGoldPerIron() { return goldPerIron; }
    public boolean isBaseSpawnDiamond() { return baseSpawnDiamond; }
    /**
     * The three drop limits are the resource.pool_iron, pool_gold and pool_diamond values.
     */
    public int getIronDropLimit() { return poolIron; }
    public int getGoldDropLimit() { return poolGold; }
    public int getDiamondDropLimit() { return poolDiamond; }

    /**
     * Backed by data_save.clear_item_per_round.
     */
    public boolean isClearInventoryOnRoundEnd() { return clearItemPerRound; }

    public String getSideChooseMode() { return sideChooseMode; }
    /**
     * An exact match is enough here because sideChooseMode is upper-cased in loadConfig().
     */
    public boolean isSumoMode() { return "SUMO".equals(sideChooseMode); }
    public int getSumoTime() { return sumoTime; }
    public int getSumoFallOffset() { return sumoFallOffset; }
    public boolean isRandomPickOnTimeout() { return randomPickOnTimeout; }
    public boolean isRandomWhenDraw() { return randomWhenDraw; }
    public int getAutoPickSeconds() { return autoPickSeconds; }

    public int getTrapRadius() { return trapRadius; }
    public int getTrapCooldown() { return trapCooldown; }

    public int getQuickBuySlots() { return quickBuySlots; }

    public int getScoreboardRefreshTicks() { return boardRefreshTick; }
    public boolean isLobbyScoreboardEnabled() { return boardEnableLobby; }

    public String getLobbyWorld() { return lobbyWorld; }

    public boolean getLobbyGiveSelector() { return lobbyGiveSelector; }

    public String getStarterSwordMaterial() { return starterSwordMaterial; }

    public boolean isDebugEnabled() { return debugMode; }
    public boolean isFuncDebugEnabled() { return showFunctionLog; }
    public boolean isDataDebugEnabled() { return showDataSaveLog; }
    public boolean isAutoResetErrorData() { return autoResetErrorData; }
}
