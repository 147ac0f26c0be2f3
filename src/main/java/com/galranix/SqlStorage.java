/*
 * Persists room state, per-room player data, team upgrade levels and lifetime player statistics in
 * either SQLite or MySQL through plain JDBC, picking the dialect from a constructor flag.
 * connect() must run first: it opens the single shared Connection and creates or extends the
 * schema. Every later query goes through prepareStatement, which checks the connection and
 * reconnects by calling connect() again. Most saves delete the existing rows for a key and then
 * insert fresh ones. SQL errors are logged through the plugin's debug logger rather than thrown,
 * so loads return empty maps, a default room or null on failure.
 */
package com.galranix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SQL 存储 - 同时支持 SQLite 和 MySQL
 */
public class SqlStorage implements StorageProvider {

    /**
     * Supplies the config values (connection settings, SQLite path, server id), the server's world
     * container and the debug logger that every method reports to.
     */
    private final BedWarsBO6 plugin;
    /**
     * Fixed at construction; selects the driver, the URL form and the auto-increment syntax in
     * createTables.
     */
    private final boolean useMysql;
    /**
     * Shared by every statement and replaced by connect() when prepareStatement finds the old one
     * unusable.
     */
    private Connection connection;
    /**
     * Set only after createTables succeeds and cleared by disconnect; isConnected also requires a
     * live connection.
     */
    private boolean connected;

    public SqlStorage(BedWarsBO6 plugin, boolean useMysql) {
        this.plugin = plugin;
        this.useMysql = useMysql;
    }

    @Override
    public String getTypeName() { return useMysql ? "MYSQL" : "SQLITE"; }

    @Override
    public void connect() throws Exception {
        // The newer MySQL driver class is tried first, and the older class name is the fallback;
        // if neither loads, the ClassNotFoundException leaves connect().
        if (useMysql) {
            try {
                Class.forName("com.mysql.cj.jdbc.Driver");
            } catch (ClassNotFoundException e) {
                Class.forName("com.mysql.jdbc.Driver");
            }
            // Builds host:port/database and appends the SSL flag from config, so an SSL value of
            // false gives "?useSSL=false&useUnicode=true...".
            String url = "jdbc:mysql://" + plugin.getConfigManager().getMysqlHost() + ":"
                    + plugin.getConfigManager().getMysqlPort() + "/" + plugin.getConfigManager().getMysqlDatabase()
                    + "?useSSL=" + plugin.getConfigManager().isMysqlUseSsl()
                    + "&useUnicode=true&characterEncoding=utf8"
                    + "&autoReconnect=true";
            connection = DriverManager.getConnection(url, plugin.getConfigManager().getMysqlUsername(), plugin.getConfigManager().getMysqlPassword());
        } else {
            Class.forName("org.sqlite.JDBC");
            String sqlitePath = plugin.getConfigManager().getSqliteFilePath();
            File file;
            // A path starting with "/" or containing a drive colon such as "C:\data\bw.db" is used
            // as given; anything else, such as "data/bw.db", resolves under the server's world
            // container.
            if (sqlitePath.startsWith("/") || sqlitePath.contains(":")) {
                file = new File(sqlitePath);
            } else {
                file = new File(plugin.getServer().getWorldContainer(), sqlitePath);
            }
            // SQLite creates the database file but not missing folders, so the parent directory is
            // created first; a bare file name has a null parent and skips this step.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        }
        // Schema setup runs on every connect, including reconnects; if it throws, connected is not
        // set and the exception reaches the caller.
        createTables();
        connected = true;
        plugin.debug().logData("[" + getTypeName() + "] 初始化完成");
    }

    private void createTables() throws SQLException {
        // Only bw_score_record uses a generated key, and MySQL and SQLite spell the auto-increment
        // column differently.
        String ai = useMysql ? "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY" : "id INTEGER PRIMARY KEY AUTOINCREMENT";

        executeSql("CREATE TABLE IF NOT EXISTS bw_room (room_id VARCHAR(64) PRIMARY KEY,mode VARCHAR(16),round_index INT DEFAULT 1,attacker VARCHAR(16),defender VARCHAR(16),red_score INT DEFAULT 0,blue_score INT DEFAULT 0,is_finish INT DEFAULT 0,server_id VARCHAR(64),create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

        executeSql("CREATE TABLE IF NOT EXISTS bw_player_temp (room_id VARCHAR(64),uuid VARCHAR(64),team VARCHAR(16),respawn_left INT DEFAULT 0,round_kills INT DEFAULT 0,eliminated INT DEFAULT 0,server_id VARCHAR(64),update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(room_id, uuid))");

        executeSql("CREATE TABLE IF NOT EXISTS bw_team_upgrade (room_id VARCHAR(64),team VARCHAR(16),upgrade_type VARCHAR(32),level INT DEFAULT 0,server_id VARCHAR(64),update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(room_id, team, upgrade_type))");

        // Columns xp, quest_date, quest_kill and quest_bed are absent here, so on a brand-new
        // table the first four ALTER statements below are the ones that add them.
        executeSql("CREATE TABLE IF NOT EXISTS bw_player_stats (uuid VARCHAR(64) PRIMARY KEY,player_name VARCHAR(32),kills INT DEFAULT 0,deaths INT DEFAULT 0,beds INT DEFAULT 0,wins INT DEFAULT 0,losses INT DEFAULT 0,draws INT DEFAULT 0,games INT DEFAULT 0,quickbuy VARCHAR(255),teamcolor VARCHAR(16) DEFAULT '',abandons INT DEFAULT 0,surrenders INT DEFAULT 0,playtime BIGINT DEFAULT 0,best_kills INT DEFAULT 0,best_beds INT DEFAULT 0,mvp INT DEFAULT 0,last_played BIGINT DEFAULT 0,streak INT DEFAULT 0,streak_best INT DEFAULT 0,server_id VARCHAR(64),update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

        // 逐条添加新增字段（已存在时会抛异常，忽略即可）
        String[] alterColumns = {
            "ALTER TABLE bw_player_stats ADD COLUMN xp BIGINT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN quest_date VARCHAR(16) DEFAULT ''",
            "ALTER TABLE bw_player_stats ADD COLUMN quest_kill INT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN quest_bed INT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN abandons INT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN surrenders INT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN playtime BIGINT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN best_kills INT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN best_beds INT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN mvp INT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN last_played BIGINT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN streak INT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN streak_best INT DEFAULT 0",
            "ALTER TABLE bw_player_stats ADD COLUMN teamcolor VARCHAR(16) DEFAULT ''",
            "ALTER TABLE bw_player_stats ADD COLUMN draws INT DEFAULT 0"
        };
        // Each ALTER runs separately so that one failure, typically a column that already exists,
        // does not stop the rest.
        for (String sql : alterColumns) {
            try { executeSql(sql); } catch (SQLException ignored) {}
        }

        executeSql("CREATE TABLE IF NOT EXISTS bw_score_record (" + ai + ",room_id VARCHAR(64),round_index INT,winner VARCHAR(16),red_score INT,blue_score INT,record_text VARCHAR(255),server_id VARCHAR(64),create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
    }

    /**
     * Runs one DDL statement on the raw connection without the reconnect check, and always closes
     * the statement, even when execute fails.
     */
    private void executeSql(String sql) throws SQLException {
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            stmt.execute(sql);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Close errors are swallowed so cleanup in finally blocks never hides the original exception.
     */
    private void closeStatement(Statement stmt) {
        if (stmt != null) {
            try { stmt.close(); } catch (SQLException ignored) {}
        }
    }

    /**
     * Reports lost when the connection is missing, closed, fails a validity check within 2
     * seconds, or when checking itself throws.
     */
    private boolean isConnectionLost()
    {
        try
        {
            if (connection == null || connection.isClosed()) return true;
            return !connection.isValid(2);
        }
        catch (SQLException e) { return true; }
    }

    /**
     * Every statement passes through here, so each prepare costs one validity check; a failed
     * reconnect is rethrown as SQLException, which the public methods log.
     */
    private PreparedStatement prepareStatement(String sql) throws SQLException
    {
        if (isConnectionLost())
        {
            // 尝试重连
            try { connection.close(); } catch (SQLException ignored) {}
            try { connect(); } catch (Exception e)
            {
                throw new SQLException("重连失败: " + e.getMessage());
            }
        }
        return connection.prepareStatement(sql);
    }

    /**
     * Replaces the rows matching where with a single new row: the where placeholders bind from
     * whereArgs and values bind in the same order as columns.
     */
    private void replaceRows(String table, String where, Object[] whereArgs, String[] columns, Object[] values) throws SQLException {
        PreparedStatement ps = null;
        try {
            // The delete and the insert are separate statements with no transaction around them
            // here, so a failing insert leaves the matching rows already removed.
            ps = prepareStatement("DELETE FROM " + table + " WHERE " + where);
            for (int i = 0; i < whereArgs.length; i++) ps.setObject(i + 1, whereArgs[i]);
            ps.executeUpdate();
        } finally { closeStatement(ps); }

        // For columns {"a","b"} and table t this builds "INSERT INTO t (a,b) VALUES (?,?)", one
        // placeholder per column.
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) { if (i > 0) sql.append(","); sql.append(columns[i]); }
        sql.append(") VALUES (");
        for (int i = 0; i < columns.length; i++) { if (i > 0) sql.append(","); sql.append("?"); }
        sql.append(")");

        ps = null;
        try {
            ps = prepareStatement(sql.toString());
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        } finally { closeStatement(ps); }
    }

    @Override
    public void disconnect() {
        // Closes only an open connection; connected is cleared even when close fails.
        try { if (connection != null && !connection.isClosed()) connection.close(); }
        catch (SQLException ignored) {}
        connected = false;
    }

    /**
     * Rechecks connection validity on each call, so it can turn false after a dropped link even
     * though connect() succeeded.
     */
    @Override public boolean isConnected() { return connected && !isConnectionLost(); }

    @Override
    public void saveTeamUpgrades(String roomId, String team, Map<String, Integer> upgrades) {
        long start = System.nanoTime();
        try {
            // Removes every stored upgrade for this room and team first, so types missing from the
            // map disappear and an empty map leaves no rows.
            PreparedStatement del = prepareStatement("DELETE FROM bw_team_upgrade WHERE room_id=? AND team=?");
            del.setString(1, roomId); del.setString(2, team); del.executeUpdate(); del.close();
            for (Map.Entry<String, Integer> entry : upgrades.entrySet()) {
                // A fresh statement is prepared per entry, each with its own connection check and
                // the current server id and timestamp.
                PreparedStatement ins = prepareStatement("INSERT INTO bw_team_upgrade (room_id,team,upgrade_type,level,server_id,update_time) VALUES (?,?,?,?,?,?)");
                ins.setString(1, roomId); ins.setString(2, team); ins.setString(3, entry.getKey());
                ins.setInt(4, entry.getValue()); ins.setString(5, plugin.getConfigManager().getServerId());
                ins.setTimestamp(6, new Timestamp(System.currentTimeMillis())); ins.executeUpdate(); ins.close();
            }
            // Elapsed time is measured with System.nanoTime and passed in nanoseconds.
            plugin.debug().timing("[" + getTypeName() + "] saveTeamUpgrade room=" + roomId + " team=" + team, (System.nanoTime() - start));
        } catch (SQLException e) {
            plugin.debug().error("[" + getTypeName() + "] saveTeamUpgrade 失败", e);
        }
    }

    @Override
    public Map<String, Integer> loadTeamUpgrades(String roomId, String team) {
        // Stays empty when no rows match or the query fails, so callers cannot tell the two apart
        // from the result.
        Map<String, Integer> result = new HashMap<>();
        long start = System.nanoTime();
        try {
            PreparedStatement ps = prepareStatement("SELECT upgrade_type,level FROM bw_team_upgrade WHERE room_id=? AND team=?");
            ps.setString(1, roomId); ps.setString(2, team); ResultSet rs = ps.executeQuery();
            while (rs.next()) result.put(rs.getString("upgrade_type"), rs.getInt("level"));
            rs.close(); ps.close();
            plugin.debug().timing("[" + getTypeName() + "] loadTeamUpgrade room=" + roomId + " team=" + team, (System.nanoTime() - start));
        } catch (SQLException e) { plugin.debug().error("[" + getTypeName() + "] loadTeamUpgrade 失败", e); }
        return result;
    }

    @Override
    public void saveRoom(RoomStats room) {
        long start = System.nanoTime();
        try {
            // The room's mode is stored in the mode column, and loadRoom passes it back
            // through setMode. attacker and defender are not written and keep their column
            // defaults.
            replaceRows("bw_room", "room_id=?", new Object[]{room.getRoomId()},
                    new String[]{"room_id","mode","round_index","red_score","blue_score","is_finish","server_id","update_time"},
                    new Object[]{room.getRoomId(), room.getMode(), room.getRound(), room.getRedScore(),
                            room.getBlueScore(), room.isFinished() ? 1 : 0, plugin.getConfigManager().getServerId(), new Timestamp(System.currentTimeMillis())});
            // Score records are rewritten in full: all old rows for the room go, then one row per
            // entry in getRecords().
            PreparedStatement del = prepareStatement("DELETE FROM bw_score_record WHERE room_id=?");
            del.setString(1, room.getRoomId()); del.executeUpdate(); del.close();
            for (String record : room.getRecords()) {
                PreparedStatement ins = prepareStatement("INSERT INTO bw_score_record (room_id,round_index,winner,red_score,blue_score,record_text,server_id) VALUES (?,?,?,?,?,?,?)");
                // Every record row gets the room's current round, winner and scores at save time,
                // not values tied to that record.
                ins.setString(1, room.getRoomId()); ins.setInt(2, room.getRound()); ins.setString(3, room.getWinner());
                ins.setInt(4, room.getRedScore()); ins.setInt(5, room.getBlueScore());
                // Text over 250 characters is cut to its first 250, keeping it within the
                // 255-character record_text column.
                ins.setString(6, record.length() > 250 ? record.substring(0, 250) : record);
                ins.setString(7, plugin.getConfigManager().getServerId()); ins.executeUpdate(); ins.close();
            }
            plugin.debug().timing("[" + getTypeName() + "] saveScore room=" + room.getRoomId(), (System.nanoTime() - start));
        } catch (SQLException e) { plugin.debug().error("[" + getTypeName() + "] saveScore 失败", e); }
    }

    @Override
    public RoomStats loadRoom(String roomId) {
        // Created before querying, so a missing row or an SQL error still returns a room with this
        // id and mode "".
        RoomStats room = new RoomStats(roomId, "");
        try {
            PreparedStatement ps = prepareStatement("SELECT * FROM bw_room WHERE room_id=?");
            ps.setString(1, roomId); ResultSet rs = ps.executeQuery();
            if (rs.next()) { room.setMode(rs.getString("mode")); room.setRound(rs.getInt("round_index")); room.setRedScore(rs.getInt("red_score")); room.setBlueScore(rs.getInt("blue_score")); room.setFinished(rs.getInt("is_finish") == 1); }
            rs.close(); ps.close();
            // Records come back with no ORDER BY, so their order is whatever the database returns.
            PreparedStatement ps2 = prepareStatement("SELECT record_text FROM bw_score_record WHERE room_id=?");
            ps2.setString(1, roomId); ResultSet rs2 = ps2.executeQuery();
            while (rs2.next()) room.addRecord(rs2.getString("record_text"));
            rs2.close(); ps2.close();
        } catch (SQLException e) { plugin.debug().error("[" + getTypeName() + "] loadScore 失败", e); }
        return room;
    }

    @Override
    public void savePlayerTemps(String roomId, Map<String, PlayerStats> players) {
        try {
            // All temp rows for the room are deleted first, so players absent from the map lose
            // their stored entry.
            PreparedStatement del = prepareStatement("DELETE FROM bw_player_temp WHERE room_id=?");
            del.setString(1, roomId); del.executeUpdate(); del.close();
            for (Map.Entry<String, PlayerStats> e : players.entrySet()) {
                PlayerStats t = e.getValue();
                PreparedStatement ins = prepareStatement("INSERT INTO bw_player_temp (room_id,uuid,team,respawn_left,round_kills,eliminated,server_id,update_time) VALUES (?,?,?,?,?,?,?,?)");
                // The map key, not a field of PlayerStats, is stored as uuid.
                ins.setString(1, roomId); ins.setString(2, e.getKey()); ins.setString(3, t.getTeam());
                // respawn_left holds getWins() and round_kills holds getLosses(); loadPlayerTemps
                // reads them back into the same two fields.
                ins.setInt(4, t.getWins()); ins.setInt(5, t.getLosses());
                ins.setInt(6, t.isEliminated() ? 1 : 0); ins.setString(7, plugin.getConfigManager().getServerId());
                ins.setTimestamp(8, new Timestamp(System.currentTimeMillis())); ins.executeUpdate(); ins.close();
            }
            plugin.debug().logData("[" + getTypeName() + "] savePlayerTemp room=" + roomId + " count=" + players.size());
        } catch (SQLException e) { plugin.debug().error("[" + getTypeName() + "] savePlayerTemp 失败", e); }
    }

    @Override
    public Map<String, PlayerStats> loadPlayerTemps(String roomId) {
        Map<String, PlayerStats> result = new HashMap<>();
        try {
            PreparedStatement ps = prepareStatement("SELECT * FROM bw_player_temp WHERE room_id=?");
            ps.setString(1, roomId); ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // The uuid column is stored as the name and used as the map key, so the keys
                // passed to savePlayerTemps come back unchanged.
                PlayerStats t = new PlayerStats(); t.setName(rs.getString("uuid"));
                t.setTeam(rs.getString("team")); t.setWins(rs.getInt("respawn_left"));
                t.setLosses(rs.getInt("round_kills")); t.setEliminated(rs.getInt("eliminated") == 1);
                result.put(t.getName(), t);
            }
            rs.close(); ps.close();
        } catch (SQLException e) { plugin.debug().error("[" + getTypeName() + "] loadPlayerTemp 失败", e); }
        return result;
    }

    @Override
    public void saveStats(PlayerStats stats) {
        try {
            StringBuilder sb = new StringBuilder();
            // Joins quick-buy ids with commas, e.g. ["sword","wool"] gives "sword,wool"; an empty
            // list stores "".
            for (String item : stats.getQuickBuyIds()) { if (sb.length() > 0) sb.append(","); sb.append(item); }

            // 先删除旧的
            PreparedStatement del = prepareStatement("DELETE FROM bw_player_stats WHERE uuid=?");
            // Delete-then-insert replaces the whole row; nothing from the old row survives unless
            // it is in the new PlayerStats.
            del.setString(1, stats.getUuid()); del.executeUpdate(); del.close();

            // 全量插入
            PreparedStatement ps = prepareStatement(
                "INSERT INTO bw_player_stats (uuid,player_name,kills,deaths,beds,wins,losses,draws,games," +
                    "xp,quest_date,quest_kill,quest_bed," +
                    "quickbuy,teamcolor,abandons,surrenders,playtime," +
                    "best_kills,best_beds,mvp,last_played,streak,streak_best," +
                    "server_id,update_time) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // The 26 setters below must follow the exact column order of the INSERT; adding a
            // column means adding both a name, a placeholder and a setter at the same position.
            int idx = 1;
            ps.setString(idx++, stats.getUuid());
            ps.setString(idx++, stats.getName());
            ps.setInt(idx++, stats.getKills());
            ps.setInt(idx++, stats.getDeaths());
            ps.setInt(idx++, stats.getBedsBroken());
            ps.setInt(idx++, stats.getWins());
            ps.setInt(idx++, stats.getLosses());
            ps.setInt(idx++, stats.getDraws());
            ps.setInt(idx++, stats.getGames());
            ps.setLong(idx++, stats.getExperience());
            ps.setString(idx++, stats.getQuestDate());
            ps.setInt(idx++, stats.getQuestKills());
            ps.setInt(idx++, stats.getQuestBeds());
            ps.setString(idx++, sb.toString());
            ps.setString(idx++, stats.getTeamColor());
            ps.setInt(idx++, stats.getAbandons());
            ps.setInt(idx++, stats.getSurrenders());
            ps.setLong(idx++, stats.getPlaytime());
            ps.setInt(idx++, stats.getPeakKills());
            ps.setInt(idx++, stats.getPeakBeds());
            ps.setInt(idx++, stats.getMvps());
            ps.setLong(idx++, stats.getLastPlayedAt());
            ps.setInt(idx++, stats.getStreak());
            ps.setInt(idx++, stats.getBestStreak());
            ps.setString(idx++, plugin.getConfigManager().getServerId());
            ps.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
            ps.close();

            plugin.debug().logData("[" + getTypeName() + "] saveStats uuid=" + stats.getUuid());
        } catch (SQLException e) {
            plugin.debug().error("[" + getTypeName() + "] saveStats 失败", e);
        }
    }
    @Override
    public PlayerStats loadStats(String uuid) {
        try {
            PreparedStatement ps = prepareStatement("SELECT * FROM bw_player_stats WHERE uuid=?");
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // A row was found; fields outside the columns read here keep whatever defaults the
                // two-argument PlayerStats constructor gives.
                PlayerStats r = new PlayerStats(uuid, rs.getString("player_name"));
                r.setKills(rs.getInt("kills"));
                r.setDeaths(rs.getInt("deaths"));
                r.setBedsBroken(rs.getInt("beds"));
                r.setWins(rs.getInt("wins"));
                r.setLosses(rs.getInt("losses"));
                r.setGames(rs.getInt("games"));

                // ★ 新增字段安全读取（旧表没有这些字段时跳过）
                try { r.setExperience(rs.getLong("xp")); } catch (SQLException ignored) {}
                // Grouped reads: if one column of a group is missing, the remaining setters of
                // that group are skipped, e.g. no abandons column also leaves playtime through
                // streak_best unset.
                try {
                    r.setQuestDate(rs.getString("quest_date"));
                    r.setQuestKills(rs.getInt("quest_kill"));
                    r.setQuestBeds(rs.getInt("quest_bed"));
                } catch (SQLException ignored) {}
                try {
                    r.setAbandons(rs.getInt("abandons"));
                    r.setSurrenders(rs.getInt("surrenders"));
                    r.setPlaytime(rs.getLong("playtime"));
                    r.setPeakKills(rs.getInt("best_kills"));
                    r.setPeakBeds(rs.getInt("best_beds"));
                    r.setMvps(rs.getInt("mvp"));
                    r.setLastPlayedAt(rs.getLong("last_played"));
                    r.setStreak(rs.getInt("streak"));
                    r.setBestStreak(rs.getInt("streak_best"));
                } catch (SQLException ignored) {}
                try { r.setTeamColor(rs.getString("teamcolor")); } catch (SQLException ignored) {}
                try { r.setDraws(rs.getInt("draws")); } catch (SQLException ignored) {}

                // Splitting "sword,wool" adds "sword" and "wool" to the list returned by
                // getQuickBuyIds.
                String qb = rs.getString("quickbuy");
                if (qb != null && !qb.isEmpty())
                    for (String s : qb.split(",")) r.getQuickBuyIds().add(s);

                rs.close(); ps.close();
                return r;
            }
            rs.close(); ps.close();
        } catch (SQLException e) {
            plugin.debug().error("[" + getTypeName() + "] loadStats 失败", e);
        }
        // Reached when no row matches or a query fails, so callers must handle null.
        return null;
    }

    @Override
    public void clearRoom(String roomId) {
        try {
            // Table names are fixed constants, so concatenating them into the SQL is limited to
            // these four; an error on one table stops the remaining deletes.
            String[] tables = {"bw_room", "bw_player_temp", "bw_team_upgrade", "bw_score_record"};
            for (String table : tables) {
                PreparedStatement ps = prepareStatement("DELETE FROM " + table + " WHERE room_id=?");
                ps.setString(1, roomId); ps.executeUpdate(); ps.close();
            }
            plugin.debug().logData("[" + getTypeName() + "] clearRoom room=" + roomId);
        } catch (SQLException e) { plugin.debug().error("[" + getTypeName() + "] clearRoom 失败", e); }
    }

    @Override
    public Set<String> listRooms() {
        Set<String> result = new HashSet<>();
        try {
            // Only rooms with a bw_room row are listed; rooms whose data exists only in the other
            // tables are not.
            PreparedStatement ps = prepareStatement("SELECT room_id FROM bw_room");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) result.add(rs.getString("room_id"));
            rs.close(); ps.close();
        } catch (SQLException e) { plugin.debug().error("[" + getTypeName() + "] listRooms 失败", e); }
        return result;
    }

    /**
     * Has no body here; disconnect is the call that closes the connection.
     */
    @Override
    public void shutdown() {
    }
}
