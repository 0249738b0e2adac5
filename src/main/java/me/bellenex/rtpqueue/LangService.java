/*
 * Looks up a player's message text from YAML language files under the plugin's data folder's lang
 * directory. The player's client locale picks the file. A missing file falls back first to the
 * bare language code, then to the configured default, then to en.yml. Each parsed file is cached
 * under the code that was asked for, until reload() drops the cache.
 */
package me.bellenex.rtpqueue;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LangService {
    private final RtpQueuePlugin plugin;
    /**
     * Keyed by the normalized code that was requested, not by the file that was found. So "de_at"
     * may cache the same parsed file that "de" or "en" would use.
     */
    private final Map<String, YamlConfiguration> cache = new HashMap<>();

    public LangService(RtpQueuePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only clears the cache, so each code is read from disk again on its next lookup.
     */
    public void reload() {
        cache.clear();
    }

    /**
     * Keys are read under a "messages." prefix; for example "rtpqueue.joined" reads
     * messages.rtpqueue.joined, and the caller's fallback is used when that path is unset.
     */
    public String text(Player player, String key, String fallback) {
        String code = resolveLocale(player);
        YamlConfiguration config = loadLang(code);
        return config.getString("messages." + key, fallback);
    }

    /**
     * A null player gets the configured default as it stands, without lowercasing.
     */
    private String resolveLocale(Player player) {
        String fallback = plugin.getConfig().getString("language.default", "en");
        if (player == null) {
            return fallback;
        }
        try {
            String locale = player.getLocale();
            if (locale != null && !locale.isBlank()) {
                // Client locales such as "en-US" become "en_us", matching the lowercase underscore
                // file names that loadLang looks for.
                return locale.toLowerCase(Locale.ROOT).replace('-', '_');
            }
        } catch (Throwable ignored) {
            // Fallback to config default if Player#getLocale is unavailable.
        }
        return fallback.toLowerCase(Locale.ROOT);
    }

    private YamlConfiguration loadLang(String code) {
        // A null or blank code maps to "en" so the cache key and file name are never empty.
        String normalized = code == null || code.isBlank() ? "en" : code.toLowerCase(Locale.ROOT);
        YamlConfiguration existing = cache.get(normalized);
        if (existing != null) {
            return existing;
        }

        File langDir = new File(plugin.getDataFolder(), "lang");
        File selected = new File(langDir, normalized + ".yml");
        // Strips the region before the first underscore; for example "pt_br.yml" missing then
        // tries "pt.yml".
        if (!selected.exists() && normalized.contains("_")) {
            selected = new File(langDir, normalized.substring(0, normalized.indexOf('_')) + ".yml");
        }
        if (!selected.exists()) {
            selected = new File(langDir, plugin.getConfig().getString("language.default", "en").toLowerCase(Locale.ROOT) + ".yml");
        }
        if (!selected.exists()) {
            selected = new File(langDir, "en.yml");
        }

        // The file chosen by the fallback chain is parsed once and stored under the requested
        // code, so later lookups skip both the disk checks and the parse.
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(selected);
        cache.put(normalized, loaded);
        return loaded;
    }
}
