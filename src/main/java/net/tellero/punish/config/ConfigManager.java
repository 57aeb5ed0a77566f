/*
 * Reads config.yml from the data directory, first copying the bundled default there if the file is
 * absent, and turns its sections into typed settings: database and pool values, two webhooks,
 * punishment reasons and message texts. load parses the YAML once into a map, and four section
 * loaders each pull their part from it, falling back to built-in defaults for any missing key. The
 * whole map is also kept so getMessage can look up texts later. The static duration helpers turn
 * strings such as "1d 12h" into milliseconds, with -1 meaning permanent, and turn milliseconds
 * back into short or German-worded text.
 */
package net.tellero.punish.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tellero.punish.model.PunishmentType;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

public class ConfigManager {

    // Matches durations like "7d", "1d 12h", "30min" or "45s"
    private static final Pattern DURATION_PATTERN = Pattern.compile(
            "(?:(\\d+)\\s*d(?:ay)?(?:s)?)?" +
            "\\s*(?:(\\d+)\\s*h(?:our)?(?:s)?)?" +
            "\\s*(?:(\\d+)\\s*m(?:in(?:ute)?(?:s)?)?)?" +
            "\\s*(?:(\\d+)\\s*s(?:ec(?:ond)?(?:s)?)?)?",
            Pattern.CASE_INSENSITIVE
    );

    private final Logger logger;
    private final Path dataDirectory;
    /**
     * Keyed by the upper-cased reason key. The linked map keeps reasons in the order they were
     * inserted, which getReasons and getReasonKeysFormatted expose.
     */
    private final Map<String, PunishmentReason> reasons = new LinkedHashMap<>();
    
    // Database settings
    private String databaseType = "SQLITE";
    /**
     * These initial values match the fallbacks in loadDatabaseConfig, so a first load that fails
     * on IOException leaves the same settings as a config with no database section.
     */
    private String databaseHost = "localhost";
    private int databasePort = 3306;
    private String databaseName = "example_punish";
    private String databaseUsername = "root";
    private String databasePassword = "";
    
    // Pool settings
    private int poolMaxSize = 10;
    private int poolMinIdle = 2;
    private int poolConnectionTimeout = 30000;
    private int poolIdleTimeout = 600000;
    private int poolMaxLifetime = 1800000;
    
    // Webhook settings
    private boolean staffWebhookEnabled = false;
    private String staffWebhookUrl = "";
    private boolean publicWebhookEnabled = false;
    private String publicWebhookUrl = "";
    
    // Messages
    private List<String> banScreenTemporary = new ArrayList<>();
    private List<String> banScreenPermanent = new ArrayList<>();
    private List<String> muteMessage = new ArrayList<>();
    private List<String> kickMessage = new ArrayList<>();
    private Map<String, List<String>> staffAlerts = new HashMap<>();
    private String prefix = "";
    
    private Map<String, Object> rawConfig = new HashMap<>();

    public ConfigManager(Logger logger, Path dataDirectory) {
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    /**
     * The order matters: the default file must be in place before it is read, and rawConfig is
     * replaced before the section loaders run. On an IOException, such as an unreadable file, the
     * error is logged and every field keeps the value from the previous load or its initializer.
     */
    @SuppressWarnings("unchecked")
    public void load() {
        saveDefaultConfig();
        
        Path configPath = dataDirectory.resolve("config.yml");
        try (InputStream in = Files.newInputStream(configPath)) {
            Yaml yaml = new Yaml();
            // Kept whole because getMessage reads the messages section from it on every call. An
            // empty file parses to null and reads as an empty config, so every setting takes its
            // default.
            Map<String, Object> loaded = yaml.load(in);
            rawConfig = loaded != null ? loaded : new HashMap<>();
            
            loadDatabaseConfig(rawConfig);
            loadWebhookConfig(rawConfig);
            loadReasons(rawConfig);
            loadMessages(rawConfig);
            
            logger.info("Configuration loaded successfully");
        } catch (IOException e) {
            logger.error("Failed to load config.yml", e);
        }
    }
    
    /**
     * Rereads the file from disk. loadReasons clears the map before refilling it, so a reason
     * removed from the file disappears, while the other fields are simply overwritten.
     */
    public void reload() {
        load();
    }

    /**
     * Writes only when config.yml is absent, so an existing file is left untouched. If the
     * classpath has no config.yml resource, nothing is copied and the read in load then fails and
     * is logged.
     */
    private void saveDefaultConfig() {
        try {
            Files.createDirectories(dataDirectory);
            Path configPath = dataDirectory.resolve("config.yml");
            if (Files.notExists(configPath)) {
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                    if (in != null) {
                        Files.copy(in, configPath);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Failed to save default config", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadDatabaseConfig(Map<String, Object> config) {
        // A missing section becomes an empty map, so it yields the same defaults as missing keys
        // inside it.
        Map<String, Object> db = (Map<String, Object>) config.getOrDefault("database", new HashMap<>());
        
        this.databaseType = (String) db.getOrDefault("type", "SQLITE");
        this.databaseHost = (String) db.getOrDefault("host", "localhost");
        // Port and pool values go through toInt, so both YAML numbers and quoted numbers such as
        // "5432" are accepted, while non-numeric text becomes 0.
        this.databasePort = toInt(db.getOrDefault("port", 3306));
        this.databaseName = (String) db.getOrDefault("database", "example_punish");
        this.databaseUsername = (String) db.getOrDefault("username", "root");
        this.databasePassword = (String) db.getOrDefault("password", "");
        
        // The pool section is nested inside the database section, not at the top level.
        Map<String, Object> pool = (Map<String, Object>) db.getOrDefault("pool", new HashMap<>());
        this.poolMaxSize = toInt(pool.getOrDefault("max-size", 10));
        this.poolMinIdle = toInt(pool.getOrDefault("min-idle", 2));
        this.poolConnectionTimeout = toInt(pool.getOrDefault("connection-timeout", 30000));
        this.poolIdleTimeout = toInt(pool.getOrDefault("idle-timeout", 600000));
        this.poolMaxLifetime = toInt(pool.getOrDefault("max-lifetime", 1800000));
    }

    @SuppressWarnings("unchecked")
    private void loadWebhookConfig(Map<String, Object> config) {
        Map<String, Object> webhooks = (Map<String, Object>) config.getOrDefault("webhooks", new HashMap<>());
        
        Map<String, Object> staff = (Map<String, Object>) webhooks.getOrDefault("staff", new HashMap<>());
        // The cast unboxes a Boolean, so enabled must be a YAML boolean such as true rather than a
        // quoted string.
        this.staffWebhookEnabled = (boolean) staff.getOrDefault("enabled", false);
        this.staffWebhookUrl = (String) staff.getOrDefault("url", "");
        
        Map<String, Object> pub = (Map<String, Object>) webhooks.getOrDefault("public", new HashMap<>());
        this.publicWebhookEnabled = (boolean) pub.getOrDefault("enabled", false);
        this.publicWebhookUrl = (String) pub.getOrDefault("url", "");
    }

    @SuppressWarnings("unchecked")
    private void loadReasons(Map<String, Object> config) {
        // Cleared first so that a reload does not keep reasons that are no longer in the file.
        reasons.clear();
        Map<String, Object> reasonsSection = (Map<String, Object>) config.getOrDefault("reasons", new HashMap<>());
        
        for (Map.Entry<String, Object> entry : reasonsSection.entrySet()) {
            String key = entry.getKey();
            // Each reason entry must itself be a mapping of settings.
            Map<String, Object> reasonConfig = (Map<String, Object>) entry.getValue();
            
            // Without display-name, the key as written in the file, not the upper-cased one, is
            // shown.
            String displayName = (String) reasonConfig.getOrDefault("display-name", key);
            String typeStr = (String) reasonConfig.getOrDefault("type", "WARN");
            PunishmentType type;
            try {
                // Upper-casing lets "ban" in the file match the enum constant. An unknown name
                // falls back to WARN and logs a warning instead of dropping the reason.
                type = PunishmentType.valueOf(typeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid punishment type '{}' for reason '{}', using WARN", typeStr, key);
                type = PunishmentType.WARN;
            }
            
            // A missing duration reaches parseDuration as null and comes back as -1, so such a
            // reason counts as permanent.
            long duration = parseDuration(reasonConfig.get("duration"));
            
            List<Object> escalationRaw = (List<Object>) reasonConfig.get("escalation");
            List<Long> escalation = new ArrayList<>();
            if (escalationRaw != null) {
                for (Object dur : escalationRaw) {
                    // Entries go through parseDuration like the base duration, so a bare number is
                    // read as days, and "perm" or an unparsable entry becomes -1 in the list.
                    escalation.add(parseDuration(dur));
                }
            }
            
            // The key is stored upper-cased, as getReason upper-cases its argument, so a key
            // written in any case is found.
            reasons.put(key.toUpperCase(), new PunishmentReason(key, displayName, type, duration, escalation));
        }

        logger.info("Loaded {} punishment reasons", reasons.size());
    }

    @SuppressWarnings("unchecked")
    private void loadMessages(Map<String, Object> config) {
        // prefix, mute-message, kick-message and staff-alerts are top-level keys; only the two ban
        // screens sit under the ban-screen section.
        this.prefix = (String) config.getOrDefault("prefix", "");
        
        Map<String, Object> banScreen = (Map<String, Object>) config.getOrDefault("ban-screen", new HashMap<>());
        this.banScreenTemporary = (List<String>) banScreen.getOrDefault("temporary", new ArrayList<>());
        this.banScreenPermanent = (List<String>) banScreen.getOrDefault("permanent", new ArrayList<>());
        
        this.muteMessage = (List<String>) config.getOrDefault("mute-message", new ArrayList<>());
        this.kickMessage = (List<String>) config.getOrDefault("kick-message", new ArrayList<>());
        this.staffAlerts = (Map<String, List<String>>) config.getOrDefault("staff-alerts", new HashMap<>());
    }

    // Reasons
    public Map<String, PunishmentReason> getReasons() {
        // A read-only view of the same map, so it reflects a later reload.
        return Collections.unmodifiableMap(reasons);
    }

    /**
     * Matches case-insensitively and returns null for an unknown key. The key must not be null.
     */
    public PunishmentReason getReason(String key) {
        return reasons.get(key.toUpperCase());
    }
    
    /**
     * The map's live key set, holding the upper-cased keys; it changes when a reload refills the
     * map.
     */
    public Set<String> getReasonKeys() {
        return reasons.keySet();
    }
    
    /**
     * Example: reasons "spam" and "hacking" give "SPAM, HACKING". With no reasons the result is an
     * empty string.
     */
    public String getReasonKeysFormatted() {
        return String.join(", ", reasons.keySet());
    }

    // Database
    public String getDatabaseType() { return databaseType; }
    public String getDatabaseHost() { return databaseHost; }
    public int getDatabasePort() { return databasePort; }
    public String getDatabaseName() { return databaseName; }
    public String getDatabaseUsername() { return databaseUsername; }
    public String getDatabasePassword() { return databasePassword; }
    public int getPoolMaxSize() { return poolMaxSize; }
    public int getPoolMinIdle() { return poolMinIdle; }
    public int getPoolConnectionTimeout() { return poolConnectionTimeout; }
    public int getPoolIdleTimeout() { return poolIdleTimeout; }
    public int getPoolMaxLifetime() { return poolMaxLifetime; }

    // Webhooks
    public boolean isStaffWebhookEnabled() { return staffWebhookEnabled; }
    public String getStaffWebhookUrl() { return staffWebhookUrl; }
    public boolean isPublicWebhookEnabled() { return publicWebhookEnabled; }
    public String getPublicWebhookUrl() { return publicWebhookUrl; }

    // Messages
    public List<String> getBanScreenTemporary() { return banScreenTemporary; }
    public List<String> getBanScreenPermanent() { return banScreenPermanent; }
    public List<String> getMuteMessage() { return muteMessage; }
    public List<String> getKickMessage() { return kickMessage; }
    public Map<String, List<String>> getStaffAlerts() { return staffAlerts; }
    public String getPrefix() { return prefix; }

    /**
     * The notice a command sends when one of its database steps fails.
     */
    public String getErrorMessage() {
        return prefix + " <red>Ein Fehler ist aufgetreten. Bitte versuche es später erneut.</red>";
    }
    
    // Plugin messages
    public String getMessage(String path) {
        // With no placeholders, only <prefix> is substituted.
        return getMessage(path, Map.of());
    }
    
    @SuppressWarnings("unchecked")
    public String getMessage(String path, Map<String, String> placeholders) {
        String result = null;
        
        Map<String, Object> messages = (Map<String, Object>) rawConfig.get("messages");
        if (messages != null) {
            Object value = messages.get(path);
            if (value instanceof String text) {
                result = text;
            }
        }
        
        if (result == null) {
            result = "<red>Message not found: " + path + "</red>";
        }
        
        // <prefix> is replaced before the caller's placeholders, so a placeholder value that
        // itself contains <prefix> stays as is. Example: "<prefix> <target> muted" with prefix
        // "[P]" and {target=X} gives "[P] X muted".
        result = result.replace("<prefix>", prefix != null ? prefix : "");
        
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("<" + entry.getKey() + ">", entry.getValue());
        }
        
        return result;
    }

    // Static utility methods
    public static long parseDuration(Object value) {
        if (value instanceof String str) {
            str = str.toLowerCase();
            if (str.equals("permanent") || str.equals("perm")) {
                return -1;
            }
            return parseDurationString(str);
        } else if (value instanceof Number num) {
            return TimeUnit.DAYS.toMillis(num.longValue());
        }
        return -1;
    }

    /**
     * Returns -1 for null, blank, permanent or unparsable input.
     */
    public static long parseDurationString(String str) {
        if (str == null || str.isBlank()) {
            return -1;
        }
        
        str = str.trim().toLowerCase();
        
        if (str.equals("permanent") || str.equals("perm")) {
            return -1;
        }

        // Every group is optional, but matches() must cover the whole string, so units must come
        // in the order d, h, m, s. A bare number such as "10" fails the pattern and the fallback
        // reads it as days, while "1h 1d" also fails and ends as -1.
        Matcher matcher = DURATION_PATTERN.matcher(str);
        if (!matcher.matches()) {
            try {
                return TimeUnit.DAYS.toMillis(Long.parseLong(str));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        
        // Example: "1d 12h" fills the day and hour groups, giving 86400000 + 43200000 = 129600000.
        long total = 0;
        String days = matcher.group(1);
        String hours = matcher.group(2);
        String minutes = matcher.group(3);
        String seconds = matcher.group(4);
        
        if (days != null) total += TimeUnit.DAYS.toMillis(Long.parseLong(days));
        if (hours != null) total += TimeUnit.HOURS.toMillis(Long.parseLong(hours));
        if (minutes != null) total += TimeUnit.MINUTES.toMillis(Long.parseLong(minutes));
        if (seconds != null) total += TimeUnit.SECONDS.toMillis(Long.parseLong(seconds));
        
        // A string that matches but sums to zero, such as "0s", gives -1, the same value as
        // permanent.
        return total > 0 ? total : -1;
    }

    /**
     * Example: 90061000 gives "1d 1h 1min 1s". Zero units are skipped, so 3600000 gives "1h"; 0
     * gives "0s", leftover milliseconds are dropped, and any negative value gives "Permanent".
     */
    public static String formatDuration(long millis) {
        if (millis < 0) {
            return "Permanent";
        }

        long days = TimeUnit.MILLISECONDS.toDays(millis);
        // toHours counts total hours, so % 24 keeps only the hours left after whole days; minutes
        // and seconds use % 60 the same way.
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("min ");
        // Seconds are also written when nothing else was, so the result is never empty; trim
        // removes the trailing space left by the other units.
        if (seconds > 0 || sb.isEmpty()) sb.append(seconds).append("s");

        return sb.toString().trim();
    }
    
    /**
     * Same split as formatDuration but with German words and plural endings: 90000000 gives "1 Tag
     * und 1 Stunde", and two days give "2 Tage". Uses no instance state.
     */
    public String formatDurationLocalized(long millis) {
        if (millis < 0) {
            return "Permanent";
        }

        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        List<String> parts = new ArrayList<>();
        
        if (days > 0) parts.add(days + " Tag" + (days != 1 ? "e" : ""));
        if (hours > 0) parts.add(hours + " Stunde" + (hours != 1 ? "n" : ""));
        if (minutes > 0) parts.add(minutes + " Minute" + (minutes != 1 ? "n" : ""));
        if (seconds > 0 || parts.isEmpty()) parts.add(seconds + " Sekunde" + (seconds != 1 ? "n" : ""));
        
        if (parts.isEmpty()) return "0 Sekunden";
        if (parts.size() == 1) return parts.get(0);
        
        // The last part is taken off so "und" can join it. Example: [1 Tag, 2 Stunden, 3 Minuten]
        // gives "1 Tag, 2 Stunden und 3 Minuten".
        String last = parts.remove(parts.size() - 1);
        return String.join(", ", parts) + " und " + last;
    }
    
    /**
     * Numbers are narrowed with intValue, so a fractional value such as 2.9 becomes 2. Other
     * values are parsed from their text, and non-numeric text gives 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
