/*
 * Stores and queries player punishments in a pooled SQL database, either MariaDB/MySQL or an
 * SQLite file chosen from the config. init must run first: it builds the Hikari pool and creates
 * the tables, and every other public method borrows a connection from that pool and runs its SQL
 * through CompletableFuture on the common fork-join pool, off the caller's thread. Each punishment
 * is written to the punishments table, mirrored into active_punishments when its type is tracked
 * as active, and logged in history. The active lookups join the first two tables and drop rows
 * whose expiry has passed. Times are stored as UTC text in whole seconds, written by formatDate
 * and read back by parseDate.
 */
package net.tellero.punish.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.tellero.punish.config.ConfigManager;
import net.tellero.punish.model.HistoryEntry;
import net.tellero.punish.model.PunishmentEntry;
import net.tellero.punish.model.PunishmentType;

import org.slf4j.Logger;

/**
 * Holds no cached results; each query method reads the database again, so repeated calls reflect
 * whatever is stored at that moment.
 */
public class DatabaseManager {
    
    private final Logger logger;
    private final ConfigManager configManager;
    /**
     * Null until init runs, so getConnection, and with it every query, fails with a
     * NullPointerException before that; shutdown closes it.
     */
    private HikariDataSource dataSource;
    
    /**
     * An Instant carries no time zone, so the formatter needs withZone to format one. The
     * fixed-width text sorts in time order, which lets SQLite compare TEXT columns such as
     * expires_at > ? correctly.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.of("UTC"));
    
    /**
     * Only stores the collaborators; no connection is opened until init.
     */
    public DatabaseManager(Logger logger, ConfigManager configManager) {
        this.logger = logger;
        this.configManager = configManager;
    }
    
    public void init() {
        // Upper-casing makes the setting case-insensitive, so mysql and MySQL both pick the
        // MariaDB branch.
        String type = configManager.getDatabaseType().toUpperCase();
        HikariConfig config = new HikariConfig();
        
        switch (type) {
            // Both names use the MariaDB JDBC driver and URL form; host, port, database name and
            // credentials all come from the config.
            case "MYSQL", "MARIADB" -> {
                config.setDriverClassName("org.mariadb.jdbc.Driver");
                config.setJdbcUrl("jdbc:mariadb://" + configManager.getDatabaseHost() + ":" 
                        + configManager.getDatabasePort() + "/" + configManager.getDatabaseName() 
                        + "?useSSL=false&characterEncoding=utf8mb4");
                config.setUsername(configManager.getDatabaseUsername());
                config.setPassword(configManager.getDatabasePassword());
            }
            // SQLite keeps the database in a file named after the configured database name plus
            // .db, resolved against the working directory. The credentials are empty because
            // SQLite has none.
            case "SQLITE" -> {
                config.setDriverClassName("org.sqlite.JDBC");
                config.setJdbcUrl("jdbc:sqlite:" + configManager.getDatabaseName() + ".db");
                config.setUsername("");
                config.setPassword("");
            }
            // Any other type value falls back to the same SQLite setup instead of failing.
            default -> {
                config.setDriverClassName("org.sqlite.JDBC");
                config.setJdbcUrl("jdbc:sqlite:" + configManager.getDatabaseName() + ".db");
                config.setUsername("");
                config.setPassword("");
            }
        }
        
        // Pool size, idle count and the three timeouts come straight from the config; Hikari reads
        // the timeouts as milliseconds.
        config.setMaximumPoolSize(configManager.getPoolMaxSize());
        config.setMinimumIdle(configManager.getPoolMinIdle());
        config.setConnectionTimeout(configManager.getPoolConnectionTimeout());
        config.setIdleTimeout(configManager.getPoolIdleTimeout());
        config.setMaxLifetime(configManager.getPoolMaxLifetime());
        config.setPoolName("Nimbus-Punish-Pool");
        // Hikari runs this query to check that a connection still works before handing it out.
        config.setConnectionTestQuery("SELECT 1");
        
        // Tables are created right after the pool exists, so they are in place before any query
        // method can run.
        dataSource = new HikariDataSource(config);
        createTables();
        logger.info("Database connection established ({})", type);
    }
    
    public void shutdown() {
        // Does nothing if init never ran or the pool is already closed, so a second call has no
        // effect.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            logger.info("Database connection closed");
        }
    }
    
    /**
     * The caller must close the returned connection, which hands it back to the pool; the
     * try-with-resources blocks below do that.
     */
    private Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
    
    private void createTables() {
        // The type is read from the config again rather than passed in from init; only the exact
        // upper-cased value SQLITE selects the SQLite column types.
        String type = configManager.getDatabaseType().toUpperCase();
        boolean sqlite = type.equals("SQLITE");
        
        // SQLite needs the INTEGER PRIMARY KEY form for an auto-incrementing key and has no native
        // boolean or datetime, so flags become 0/1 integers and times become text. MariaDB gets
        // DATETIME(3), and VARCHAR(36) fits a UUID string of exactly 36 characters.
        String autoIncrement = sqlite ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT AUTO_INCREMENT PRIMARY KEY";
        String textType = sqlite ? "TEXT" : "VARCHAR(36)";
        String datetimeType = sqlite ? "TEXT" : "DATETIME(3)";
        String booleanType = sqlite ? "INTEGER" : "BOOLEAN";
        String longType = "BIGINT";
        
        // Every punishment ever issued. active stays TRUE until removeActivePunishment clears it,
        // and expires_at is null for permanent ones.
        String createPunishments = "CREATE TABLE IF NOT EXISTS punishments (" +
                "id " + autoIncrement + "," +
                "player_uuid " + textType + " NOT NULL," +
                "player_name " + (sqlite ? "TEXT" : "VARCHAR(16)") + " NOT NULL," +
                "type " + (sqlite ? "TEXT" : "VARCHAR(20)") + " NOT NULL," +
                "reason_key " + (sqlite ? "TEXT" : "VARCHAR(50)") + " NOT NULL," +
                "reason_display " + (sqlite ? "TEXT" : "VARCHAR(100)") + " NOT NULL," +
                "duration " + longType + " NOT NULL," +
                "staff_uuid " + textType + " NOT NULL," +
                "staff_name " + (sqlite ? "TEXT" : "VARCHAR(16)") + " NOT NULL," +
                "created_at " + datetimeType + " NOT NULL," +
                "expires_at " + datetimeType + "," +
                "active " + booleanType + " NOT NULL DEFAULT " + (sqlite ? "1" : "TRUE") +
                ")";
        
        // One row per tracked punishment, pointing back at punishments.id through punishment_id.
        // There is no foreign key, so only the code in this class keeps that link consistent.
        String createActive = "CREATE TABLE IF NOT EXISTS active_punishments (" +
                "id " + autoIncrement + "," +
                "player_uuid " + textType + " NOT NULL," +
                "type " + (sqlite ? "TEXT" : "VARCHAR(20)") + " NOT NULL," +
                "punishment_id " + longType + " NOT NULL," +
                "created_at " + datetimeType + " NOT NULL," +
                "expires_at " + datetimeType +
                ")";
        
        // Log of actions; action is free text, so it holds punishment type names as well as any
        // action string given to addHistoryEntry.
        String createHistory = "CREATE TABLE IF NOT EXISTS history (" +
                "id " + autoIncrement + "," +
                "player_uuid " + textType + " NOT NULL," +
                "player_name " + (sqlite ? "TEXT" : "VARCHAR(16)") + " NOT NULL," +
                "action " + (sqlite ? "TEXT" : "VARCHAR(20)") + " NOT NULL," +
                "reason_key " + (sqlite ? "TEXT" : "VARCHAR(50)") + " NOT NULL," +
                "reason_display " + (sqlite ? "TEXT" : "VARCHAR(100)") + " NOT NULL," +
                "duration " + longType + " NOT NULL," +
                "staff_uuid " + textType + " NOT NULL," +
                "staff_name " + (sqlite ? "TEXT" : "VARCHAR(16)") + " NOT NULL," +
                "created_at " + datetimeType + " NOT NULL" +
                ")";
        
        String createStaffActions = "CREATE TABLE IF NOT EXISTS staff_actions (" +
                "id " + autoIncrement + "," +
                "staff_uuid " + textType + " NOT NULL," +
                "action " + (sqlite ? "TEXT" : "VARCHAR(20)") + " NOT NULL," +
                "player_uuid " + textType + " NOT NULL," +
                "created_at " + datetimeType + " NOT NULL" +
                ")";
        
        // IF NOT EXISTS lets this run on every start without touching existing tables or data. A
        // failure is logged and not rethrown, so init still completes and logs its success
        // message.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(createPunishments);
            stmt.execute(createActive);
            stmt.execute(createHistory);
            stmt.execute(createStaffActions);
            
            // Indexes are created only for MariaDB/MySQL; on SQLite the tables stay without them.
            if (!sqlite) {
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_punishments_player ON punishments(player_uuid)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_punishments_active ON punishments(active)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_active_player ON active_punishments(player_uuid)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_history_player ON history(player_uuid)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_staff_actions_staff ON staff_actions(staff_uuid)");
            }
            logger.info("Database tables created successfully");
        } catch (SQLException e) {
            logger.error("Failed to create database tables", e);
        }
    }
    
    /**
     * The future completes with the stored entry, or exceptionally with the wrapped SQLException
     * if any of the inserts fails. duration is in milliseconds, and a negative value means
     * permanent.
     */
    public CompletableFuture<PunishmentEntry> createPunishment(
            UUID playerUuid, String playerName, PunishmentType type, String reasonKey, 
            String reasonDisplay, long duration, UUID staffUuid, String staffName) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "INSERT INTO punishments (player_uuid, player_name, type, reason_key, reason_display, " +
                    "duration, staff_uuid, staff_name, created_at, expires_at, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            
            try (Connection conn = getConnection(); 
                 PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                
                // One instant serves as created_at here and in the active and history rows, so all
                // three records agree.
                Instant now = Instant.now();
                // Example: a duration of 3600000 at 12:00:00 gives an expiry of 13:00:00, while -1
                // gives null, which the active queries treat as never expiring. A duration of 0
                // expires at once, because expires_at > now fails within the same second.
                Instant expiresAt = duration < 0 ? null : now.plusMillis(duration);
                
                ps.setString(1, playerUuid.toString());
                ps.setString(2, playerName);
                ps.setString(3, type.name());
                ps.setString(4, reasonKey);
                ps.setString(5, reasonDisplay);
                ps.setLong(6, duration);
                ps.setString(7, staffUuid.toString());
                ps.setString(8, staffName);
                // Times are bound as text for both databases; MariaDB converts the text into its
                // DATETIME column.
                ps.setString(9, formatDate(now));
                ps.setString(10, expiresAt != null ? formatDate(expiresAt) : null);
                ps.setBoolean(11, true);
                
                ps.executeUpdate();
                
                long id;
                // Falls back to -1 when the driver returns no generated key; that value then goes
                // into active_punishments and into the returned entry.
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    id = rs.next() ? rs.getLong(1) : -1;
                }
                
                // Track as active if the type requires it
                if (type.isActiveTracking()) {
                    // Runs on the same borrowed connection instead of taking a second one from the
                    // pool.
                    addActivePunishment(conn, playerUuid, type, id, now, expiresAt);
                }
                
                // Add to history
                addHistory(conn, playerUuid, playerName, type.name(), reasonKey, reasonDisplay, 
                        duration, staffUuid, staffName, now);
                
                // Built from the arguments rather than read back, so its times keep millisecond
                // precision while the stored copies are cut to whole seconds.
                return new PunishmentEntry(id, playerUuid, playerName, type, reasonKey, 
                        reasonDisplay, duration, staffUuid, staffName, now, expiresAt, true);
                
            } catch (SQLException e) {
                throw new RuntimeException("Failed to create punishment", e);
            }
        });
    }
    
    /**
     * Uses the caller's connection and leaves closing it to the caller; an SQLException propagates
     * up to createPunishment.
     */
    private void addActivePunishment(Connection conn, UUID playerUuid, PunishmentType type, 
                                     long punishmentId, Instant createdAt, Instant expiresAt) throws SQLException {
        String sql = "INSERT INTO active_punishments (player_uuid, type, punishment_id, created_at, expires_at) " +
                "VALUES (?, ?, ?, ?, ?)";
        
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, type.name());
            ps.setLong(3, punishmentId);
            ps.setString(4, formatDate(createdAt));
            ps.setString(5, expiresAt != null ? formatDate(expiresAt) : null);
            ps.executeUpdate();
        }
    }
    
    /**
     * Removes every tracked row for this player and type, not just one, then clears the active
     * flag on the matching punishments rows. The future completes exceptionally on a database
     * error.
     */
    public CompletableFuture<Void> removeActivePunishment(UUID playerUuid, PunishmentType type) {
        return CompletableFuture.runAsync(() -> {
            String sql = "DELETE FROM active_punishments WHERE player_uuid = ? AND type = ?";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, type.name());
                ps.executeUpdate();
                
                // Also mark the player's active punishments of this type as inactive
                String updatePunishment = "UPDATE punishments SET active = ? WHERE player_uuid = ? AND type = ? AND active = ?";
                try (PreparedStatement ps2 = conn.prepareStatement(updatePunishment)) {
                    ps2.setBoolean(1, false);
                    ps2.setString(2, playerUuid.toString());
                    ps2.setString(3, type.name());
                    ps2.setBoolean(4, true);
                    ps2.executeUpdate();
                }
            } catch (SQLException e) {
                throw new RuntimeException("Failed to remove active punishment", e);
            }
        });
    }
    
    public CompletableFuture<Optional<PunishmentEntry>> getActivePunishment(UUID playerUuid, PunishmentType type) {
        return CompletableFuture.supplyAsync(() -> {
            // Only rows still tracked in active_punishments and not yet expired count, so an
            // expired row that cleanupExpired has not removed yet is filtered out by the time
            // check. With no ORDER BY, which match LIMIT 1 returns when several exist is up to the
            // database.
            String sql = "SELECT p.* FROM punishments p " +
                    "INNER JOIN active_punishments ap ON p.id = ap.punishment_id " +
                    "WHERE ap.player_uuid = ? AND ap.type = ? " +
                    "AND (ap.expires_at IS NULL OR ap.expires_at > ?) LIMIT 1";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, type.name());
                ps.setString(3, formatDate(Instant.now()));
                
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(mapPunishment(rs));
                    }
                }
            } catch (SQLException e) {
                // Errors are logged and reported as an empty Optional, the same result as having
                // no punishment.
                logger.error("Failed to get active punishment", e);
            }
            return Optional.empty();
        });
    }
    
    /**
     * The newest punishment stored under this name, compared without regard to case. It gives the
     * UUID of a player who is not online, such as a banned one.
     */
    public CompletableFuture<Optional<PunishmentEntry>> getLatestPunishmentByName(String playerName) {
        return CompletableFuture.supplyAsync(() -> {
            // created_at holds only whole seconds, so id DESC decides between two punishments
            // stored in the same second.
            String sql = "SELECT * FROM punishments WHERE LOWER(player_name) = LOWER(?) " +
                    "ORDER BY created_at DESC, id DESC LIMIT 1";

            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerName);

                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(mapPunishment(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get punishment by name", e);
            }
            return Optional.empty();
        });
    }
    
    /**
     * All unexpired tracked punishments of every type for one player, in no set order; the list is
     * empty when nothing matches or on error.
     */
    public CompletableFuture<List<PunishmentEntry>> getActivePunishments(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            List<PunishmentEntry> result = new ArrayList<>();
            String sql = "SELECT p.* FROM punishments p " +
                    "INNER JOIN active_punishments ap ON p.id = ap.punishment_id " +
                    "WHERE ap.player_uuid = ? AND (ap.expires_at IS NULL OR ap.expires_at > ?)";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, formatDate(Instant.now()));
                
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(mapPunishment(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get active punishments", e);
            }
            return result;
        });
    }
    
    public CompletableFuture<List<PunishmentEntry>> getActiveBans() {
        // The three ban-like types are read together in one query, newest first.
        return getActivePunishmentsByTypes(PunishmentType.BAN, PunishmentType.SICHERHEITSBAN, PunishmentType.HAUSVERBOT);
    }
    
    /**
     * Every player's unexpired tracked punishments of the one given type, newest first; an empty
     * list on error.
     */
    public CompletableFuture<List<PunishmentEntry>> getActiveBansByType(PunishmentType type) {
        return CompletableFuture.supplyAsync(() -> {
            List<PunishmentEntry> result = new ArrayList<>();
            String sql = "SELECT p.* FROM punishments p " +
                    "INNER JOIN active_punishments ap ON p.id = ap.punishment_id " +
                    "WHERE ap.type = ? AND (ap.expires_at IS NULL OR ap.expires_at > ?) " +
                    "ORDER BY p.created_at DESC";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, type.name());
                ps.setString(2, formatDate(Instant.now()));
                
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(mapPunishment(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get active bans by type", e);
            }
            return result;
        });
    }
    
    private CompletableFuture<List<PunishmentEntry>> getActivePunishmentsByTypes(PunishmentType... types) {
        return CompletableFuture.supplyAsync(() -> {
            List<PunishmentEntry> result = new ArrayList<>();
            // Builds one placeholder per type: three types give "?,?,?," and the trailing comma is
            // then cut. An empty types array makes substring throw, which completes the future
            // exceptionally.
            String placeholders = "?,".repeat(types.length);
            placeholders = placeholders.substring(0, placeholders.length() - 1);
            
            String sql = "SELECT p.* FROM punishments p " +
                    "INNER JOIN active_punishments ap ON p.id = ap.punishment_id " +
                    "WHERE ap.type IN (" + placeholders + ") " +
                    "AND (ap.expires_at IS NULL OR ap.expires_at > ?) " +
                    "ORDER BY p.created_at DESC";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < types.length; i++) {
                    ps.setString(i + 1, types[i].name());
                }
                // The time bound follows the type values, so with three types it is parameter 4.
                ps.setString(types.length + 1, formatDate(Instant.now()));
                
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(mapPunishment(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get active punishments by types", e);
            }
            return result;
        });
    }
    
    /**
     * Counts every punishment of this type ever stored for the player, active or not; 0 when
     * nothing matches or on error.
     */
    public CompletableFuture<Integer> getPunishmentCount(UUID playerUuid, PunishmentType type) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT COUNT(*) FROM punishments WHERE player_uuid = ? AND type = ?";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, type.name());
                
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (SQLException e) {
                logger.error("Failed to get punishment count", e);
            }
            return 0;
        });
    }
    
    /**
     * Newest history row of any action, including whatever action strings addHistoryEntry
     * recorded.
     */
    public CompletableFuture<Optional<HistoryEntry>> getLastPunishment(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT * FROM history WHERE player_uuid = ? ORDER BY created_at DESC LIMIT 1";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(mapHistory(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get last punishment", e);
            }
            return Optional.empty();
        });
    }
    
    /**
     * Newest first and capped at 100 rows, so older entries are not returned.
     */
    public CompletableFuture<List<HistoryEntry>> getHistory(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            List<HistoryEntry> result = new ArrayList<>();
            String sql = "SELECT * FROM history WHERE player_uuid = ? ORDER BY created_at DESC LIMIT 100";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(mapHistory(rs));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get history", e);
            }
            return result;
        });
    }
    
    // Punish tracking methods
    public CompletableFuture<Optional<String>> getPunishedBy(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            // Ascending order returns the first staff member who gave the player one of these four
            // actions. Errors become an empty Optional without being logged.
            String sql = "SELECT staff_name FROM history WHERE player_uuid = ? AND action IN ('BAN', 'MUTE', 'WARN', 'KICK') ORDER BY created_at ASC LIMIT 1";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rs.getString("staff_name")) : Optional.empty();
                }
            } catch (SQLException e) {
                return Optional.empty();
            }
        });
    }
    
    public CompletableFuture<Optional<String>> getUnbannedBy(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            // The newest matching row wins here, the opposite order from getPunishedBy; errors
            // again become an empty Optional.
            String sql = "SELECT staff_name FROM history WHERE player_uuid = ? AND action IN ('UNBAN', 'UNSICHERHEITSBAN', 'UNHAUSVERBOT') ORDER BY created_at DESC LIMIT 1";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rs.getString("staff_name")) : Optional.empty();
                }
            } catch (SQLException e) {
                return Optional.empty();
            }
        });
    }
    
    public CompletableFuture<Optional<String>> getUnmutedBy(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            // Same newest-first lookup, for the single UNMUTE action.
            String sql = "SELECT staff_name FROM history WHERE player_uuid = ? AND action = 'UNMUTE' ORDER BY created_at DESC LIMIT 1";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rs.getString("staff_name")) : Optional.empty();
                }
            } catch (SQLException e) {
                return Optional.empty();
            }
        });
    }
    
    /**
     * Writes a history row at the current time; the action can be any string, including one not
     * tied to a PunishmentType.
     */
    public CompletableFuture<Void> addHistoryEntry(UUID playerUuid, String playerName, String action,
            String reasonKey, String reasonDisplay, long duration, UUID staffUuid, String staffName) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Passing null makes addHistory open and close its own pooled connection.
                addHistory(null, playerUuid, playerName, action, reasonKey, reasonDisplay,
                        duration, staffUuid, staffName, Instant.now());
            } catch (SQLException e) {
                throw new RuntimeException("Failed to add history entry", e);
            }
        });
    }
    
    /**
     * A non-null conn belongs to the caller and stays open. A null one is replaced by a pooled
     * connection that this method closes in finally, even when the insert throws.
     */
    private void addHistory(Connection conn, UUID playerUuid, String playerName, String action,
                            String reasonKey, String reasonDisplay, long duration, 
                            UUID staffUuid, String staffName, Instant createdAt) throws SQLException {
        boolean closeConn = false;
        try {
            if (conn == null) {
                conn = getConnection();
                closeConn = true;
            }

            String sql = "INSERT INTO history (player_uuid, player_name, action, reason_key, reason_display, " +
                    "duration, staff_uuid, staff_name, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, playerName);
                ps.setString(3, action);
                ps.setString(4, reasonKey);
                ps.setString(5, reasonDisplay);
                ps.setLong(6, duration);
                ps.setString(7, staffUuid.toString());
                ps.setString(8, staffName);
                ps.setString(9, formatDate(createdAt));
                ps.executeUpdate();
            }
        } finally {
            if (closeConn && conn != null) {
                conn.close();
            }
        }
    }
    
    /**
     * Deletes tracked rows whose expiry has already passed, while permanent rows with a null
     * expiry stay. The punishments rows and their active flag are left unchanged, and the lookups
     * already skip expired rows, so this only trims the table.
     */
    public CompletableFuture<Void> cleanupExpired() {
        return CompletableFuture.runAsync(() -> {
            String sql = "DELETE FROM active_punishments WHERE expires_at IS NOT NULL AND expires_at < ?";
            
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                // Strict less-than keeps a row whose expiry equals the current second; a later run
                // removes it.
                ps.setString(1, formatDate(Instant.now()));
                int removed = ps.executeUpdate();
                if (removed > 0) {
                    logger.info("Cleaned up {} expired punishments", removed);
                }
            } catch (SQLException e) {
                logger.error("Failed to cleanup expired punishments", e);
            }
        });
    }
    
    /**
     * Column names must match the punishments schema. An unknown type name or malformed UUID text
     * throws an unchecked exception, which escapes the SQLException handlers and completes the
     * caller's future exceptionally.
     */
    private PunishmentEntry mapPunishment(ResultSet rs) throws SQLException {
        return new PunishmentEntry(
                rs.getLong("id"),
                UUID.fromString(rs.getString("player_uuid")),
                rs.getString("player_name"),
                PunishmentType.valueOf(rs.getString("type")),
                rs.getString("reason_key"),
                rs.getString("reason_display"),
                rs.getLong("duration"),
                UUID.fromString(rs.getString("staff_uuid")),
                rs.getString("staff_name"),
                parseDate(rs.getString("created_at")),
                rs.getString("expires_at") != null ? parseDate(rs.getString("expires_at")) : null,
                rs.getBoolean("active")
        );
    }
    
    /**
     * Same mapping for history rows, with action kept as a plain string.
     */
    private HistoryEntry mapHistory(ResultSet rs) throws SQLException {
        return new HistoryEntry(
                rs.getLong("id"),
                UUID.fromString(rs.getString("player_uuid")),
                rs.getString("player_name"),
                rs.getString("action"),
                rs.getString("reason_key"),
                rs.getString("reason_display"),
                rs.getLong("duration"),
                UUID.fromString(rs.getString("staff_uuid")),
                rs.getString("staff_name"),
                parseDate(rs.getString("created_at"))
        );
    }
    
    /**
     * Example: an instant at 10:11:12.789 UTC becomes text ending in 10:11:12, dropping the
     * milliseconds.
     */
    private String formatDate(Instant instant) {
        return DATE_FORMAT.format(instant);
    }
    
    /**
     * Null or empty text gives null. SQLite returns the stored text as written; MariaDB returns a
     * DATETIME(3) column with its fraction ("2026-12-18 10:11:12.000"), which the optional part
     * reads. Text that fits neither yields the current time instead of an error, so a bad stored
     * value shows up as "now".
     */
    private Instant parseDate(String date) {
        if (date == null || date.isEmpty()) return null;
        try {
            return LocalDateTime.parse(date, 
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]"))
                    .atZone(ZoneId.of("UTC"))
                    .toInstant();
        } catch (Exception e) {
            return Instant.now();
        }
    }
}
