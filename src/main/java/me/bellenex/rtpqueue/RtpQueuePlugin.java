/*
 * Bukkit plugin entry point that creates the language lookup and the queue, wires the rtpqueue
 * command and the quit listener to the queue, and starts its repeating tick. A reload re-reads the
 * config, restores any missing language files and clears the cached translations. The queue reads
 * the config live each time, so new settings apply on its next use.
 */
package me.bellenex.rtpqueue;

import java.io.File;
import java.util.Objects;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class RtpQueuePlugin extends JavaPlugin {
    private LangService langService;
    private QueueService queueService;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before the services exist, so the first language lookup can already find ru.yml and
        // en.yml.
        ensureLangFiles();

        this.langService = new LangService(this);
        this.queueService = new QueueService(this, langService);

        // Fails the enable with a clear message when the command isn't declared.
        PluginCommand command = Objects.requireNonNull(getCommand("rtpqueue"), "rtpqueue command is missing in plugin.yml");
        command.setExecutor(queueService);
        command.setTabCompleter(queueService);
        getServer().getPluginManager().registerEvents(queueService, this);
        queueService.start();
    }

    @Override
    public void onDisable() {
        if (queueService != null) {
            queueService.stop();
            // Set to null so a repeated disable does not stop the queue twice.
            queueService = null;
        }
    }

    public void reloadRtpQueue() {
        reloadConfig();
        ensureLangFiles();
        if (langService != null) {
            langService.reload();
        }
    }

    /**
     * Each file is copied from the jar only when absent, so edits made by server owners survive
     * restarts and reloads.
     */
    private void ensureLangFiles() {
        File langDir = new File(getDataFolder(), "lang");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }

        File ruFile = new File(langDir, "ru.yml");
        if (!ruFile.exists()) {
            saveResource("lang/ru.yml", false);
        }
        File enFile = new File(langDir, "en.yml");
        if (!enFile.exists()) {
            saveResource("lang/en.yml", false);
        }
    }
}
