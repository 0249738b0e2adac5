// The stand-in for the Paper server (no Paper server can be had here): it loads a plug-in from plugin.yml as
// Paper does, and its main reads what players and the console type from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final Map<String, World> worlds = new LinkedHashMap<>();
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final Map<String, String> permissionDefaults = new HashMap<>();
    public final CommandSender console = new CommandSender("console");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();

    public Server() {
        // Each new Server takes over the static Bukkit server, whereas Bukkit's own setServer
        // throws once one is set.
        Bukkit.server = this;
        worlds.put("world", new World("world", Material.GRASS_BLOCK));
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** Reads plugin.yml from the classpath, creates its main class with the data folder plugins/NAME and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, ?>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(name -> commands.put(name, new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.getOrDefault("default", "op"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")));
        plugin.onEnable();
        return plugin;
    }

    public Player join(String name, String locale, boolean op) {
        Player player = new Player(name, locale, op);
        players.put(name, player);
        return player;
    }

    public void quit(String name) throws ReflectiveOperationException {
        Player player = players.remove(name);
        player.quit();
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    /** A typed command line such as "/rtpqueue join". */
    public void command(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" +");
        // Unlike Paper, no command permission is checked and a false return is ignored; a name
        // missing from commands gives a NullPointerException where Paper answers with an
        // unknown-command message.
        commands.get(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String command, String... args) {
        return commands.get(command.substring(1)).tabComplete(sender, command.substring(1), args);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        JavaPlugin plugin = server.load(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String typed = line.trim();
            String[] words = typed.split(" +");
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "world" -> server.worlds.put(words[1], new World(words[1], words[2].equals("water") ? Material.WATER : Material.GRASS_BLOCK));
                    case "join" -> server.join(words[1], words.length > 2 && !words[2].equals("op") ? words[2] : "en_us", typed.endsWith(" op"));
                    case "quit" -> server.quit(words[1]);
                    case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 20);
                    case "tab" -> System.out.println(server.tabComplete(server.sender(words[1]), words[2], words.length > 3 ? words[3] : ""));
                    default -> server.command(server.sender(words[0]), typed.substring(words[0].length()).trim());
                }
            } catch (Exception e) {
                System.out.println("Cannot do '" + line + "': " + e);
            }
        }
        plugin.onDisable();
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : players.get(name);
    }
}
