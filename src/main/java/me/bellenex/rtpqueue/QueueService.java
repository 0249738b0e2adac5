/*
 * Runs a first-come queue that pairs players two at a time and teleports each pair to nearby safe
 * spots, facing each other, in a randomly chosen configured world. Commands, a quit listener and a
 * one-second tick share a deque that keeps the order and a set used for membership checks, and
 * every add or remove touches both. Each tick drops offline entries, refreshes the action bars,
 * then pairs from the front; a failed match puts both players at the back and ends that tick.
 * After a match, the pair may glow for each other through reflectively found client-only potion
 * calls, plus server-side glowing guarded by per-player tokens. Message text comes from a config
 * override, then the language file, then a built-in fallback, and is parsed as MiniMessage or
 * legacy colour codes.
 */
package me.bellenex.rtpqueue;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class QueueService implements Listener, CommandExecutor, TabCompleter {
    private static final String USE_PERMISSION = "rtpqueue.use";
    private static final String ADMIN_PERMISSION = "rtpqueue.admin";
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    /**
     * Looked up once by reflection; null when the running Player API has no such method, in which
     * case applyClientGlow puts a real effect on the target instead.
     */
    private static final Method SEND_EFFECT = findPlayerMethod("sendPotionEffectChange", LivingEntity.class, PotionEffect.class);
    /**
     * If this is null, client glows that were sent are never removed by a task and simply run out
     * with their own duration.
     */
    private static final Method REMOVE_EFFECT = findPlayerMethod("sendPotionEffectChangeRemove", LivingEntity.class, PotionEffectType.class);

    private final RtpQueuePlugin plugin;
    private final LangService langService;
    /**
     * Holds the order of arrival. queuedPlayers holds the same UUIDs so contains checks don't scan
     * the deque.
     */
    private final Deque<UUID> queue = new ArrayDeque<>();
    private final Set<UUID> queuedPlayers = new HashSet<>();
    /**
     * Per-player counter raised by each server glow. Only the scheduled task holding the latest
     * value may turn glowing off.
     */
    private final Map<UUID, Integer> glowTokens = new HashMap<>();
    /**
     * Players who were already glowing when their first overlapping glow began, so the end of the
     * glow leaves them glowing.
     */
    private final Set<UUID> glowingBeforeMatch = new HashSet<>();
    private BukkitTask tickTask;

    public QueueService(RtpQueuePlugin plugin, LangService langService) {
        this.plugin = plugin;
        this.langService = langService;
    }

    public void start() {
        // First run after 20 ticks, then every 20 ticks, which is once a second at the normal tick
        // rate.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        // Both structures are cleared together to keep them in step; the glow maps are left as
        // they are.
        queue.clear();
        queuedPlayers.clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Without this, a player who quits would stay in the set until cleanupQueue or
        // pollNextPlayer drops them.
        removeFromQueue(event.getPlayer());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command toggles. Any word other than the four known actions also
        // reaches the toggle at the end, so "/rtpqueue foo" joins or leaves.
        String action = args.length == 0 ? "toggle" : args[0].toLowerCase(Locale.ROOT);

        // Checked before the player check so the console can reload. cleanupQueue then drops
        // anyone who went offline.
        if ("reload".equals(action)) {
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                sendRaw(sender, "&cNo permission.");
                return true;
            }
            plugin.reloadRtpQueue();
            cleanupQueue();
            sendRaw(sender, "&aRtpQueue reloaded.");
            return true;
        }

        if (!(sender instanceof Player player)) {
            sendRaw(sender, "&cOnly players can use this command.");
            return true;
        }

        if (!player.hasPermission(USE_PERMISSION)) {
            sendMessage(player, "rtpqueue.no_permission", "<#ff4444>You do not have permission.");
            return true;
        }

        // The disabled check comes before join, leave and status, so none of them work while the
        // queue is off. The tick empties the queue in that case anyway.
        if (!isEnabled()) {
            sendMessage(player, "rtpqueue.disabled", "<#ff4444>RTP queue is disabled.");
            return true;
        }

        if ("join".equals(action)) {
            joinQueue(player);
            return true;
        }
        if ("leave".equals(action)) {
            leaveQueue(player);
            return true;
        }
        if ("status".equals(action)) {
            if (queuedPlayers.contains(player.getUniqueId())) {
                sendMessage(player, "rtpqueue.status", "<#25d366>You are in queue.");
            } else {
                sendMessage(player, "rtpqueue.not_in_queue", "<#ffcc00>You are not in queue.");
            }
            return true;
        }

        if (queuedPlayers.contains(player.getUniqueId())) {
            leaveQueue(player);
        } else {
            joinQueue(player);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument completes. The match ignores case in what was typed, so "S"
        // offers "status", and "reload" appears only for admins.
        if (args.length != 1) {
            return List.of();
        }

        List<String> subcommands = new ArrayList<>(List.of("join", "leave", "status"));
        if (sender.hasPermission(ADMIN_PERMISSION)) {
            subcommands.add("reload");
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return subcommands.stream().filter(s -> s.startsWith(prefix)).toList();
    }

    private void tick() {
        if (!isEnabled()) {
            // While disabled, each online queued player is told once and the queue is emptied, so
            // later ticks find it empty and stay silent.
            if (!queue.isEmpty()) {
                // Iterates over a copy so that sending messages cannot disturb the deque before it
                // is cleared.
                for (UUID uuid : new ArrayList<>(queue)) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null && p.isOnline()) {
                        sendMessage(p, "rtpqueue.disabled", "<#ff4444>RTP queue is disabled.");
                    }
                }
                queue.clear();
                queuedPlayers.clear();
            }
            return;
        }

        cleanupQueue();
        sendQueueActionBar();

        // Pairs strictly in arrival order. For example, with A, B, C queued, A and B are matched
        // and C waits for the next arrival.
        while (queue.size() >= 2) {
            Player first = pollNextPlayer();
            Player second = pollNextPlayer();
            // pollNextPlayer returns null only when no online player is left in the deque.
            if (first == null || second == null) {
                return;
            }
            // On failure both players go to the back and the tick stops, so a broken world or
            // location search is retried at most once per second. For example, with A, B, C
            // queued, A and B failing leaves C, A, B, and the next tick tries C with A.
            if (!startMatch(first, second)) {
                enqueueBack(first);
                enqueueBack(second);
                return;
            }
        }
    }

    private void joinQueue(Player player) {
        UUID uuid = player.getUniqueId();
        // The set rejects duplicates, so a player holds at most one place in the deque.
        if (queuedPlayers.contains(uuid)) {
            sendMessage(player, "rtpqueue.already_in_queue", "<#ffcc00>You are already in queue.");
            return;
        }
        queuedPlayers.add(uuid);
        queue.addLast(uuid);
        sendMessage(player, "rtpqueue.joined", "<#25d366>You joined the queue.");
        sendActionBar(player, "rtpqueue.actionbar.queue_waiting", "<#25d366>You are in queue.", Map.of());
    }

    private void leaveQueue(Player player) {
        if (removeFromQueue(player)) {
            sendMessage(player, "rtpqueue.left", "<#ff4444>You left the queue.");
        } else {
            sendMessage(player, "rtpqueue.not_in_queue", "<#ffcc00>You are not in queue.");
        }
    }

    private boolean removeFromQueue(Player player) {
        UUID uuid = player.getUniqueId();
        // Removal from the set doubles as the membership test, so the linear removeIf runs only
        // for players who were actually queued.
        if (!queuedPlayers.remove(uuid)) {
            return false;
        }
        queue.removeIf(id -> id.equals(uuid));
        return true;
    }

    /**
     * Uses the iterator's remove so that entries can be dropped while walking the deque.
     */
    private void cleanupQueue() {
        Iterator<UUID> iterator = queue.iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                iterator.remove();
                queuedPlayers.remove(uuid);
            }
        }
    }

    private Player pollNextPlayer() {
        while (!queue.isEmpty()) {
            // Each entry is taken out of both structures even when its player is offline, so stale
            // entries are skipped and lost rather than retried.
            UUID uuid = queue.removeFirst();
            queuedPlayers.remove(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                return player;
            }
        }
        return null;
    }

    private void enqueueBack(Player player) {
        UUID uuid = player.getUniqueId();
        // Skips players who went offline and players already queued, keeping the
        // one-place-per-player rule.
        if (!player.isOnline() || queuedPlayers.contains(uuid)) {
            return;
        }
        queuedPlayers.add(uuid);
        queue.addLast(uuid);
    }

    private boolean startMatch(Player first, Player second) {
        World world = pickWorld();
        if (world == null) {
            sendMessage(first, "rtpqueue.world_not_found", "<#ff4444>No valid worlds configured.");
            sendMessage(second, "rtpqueue.world_not_found", "<#ff4444>No valid worlds configured.");
            return false;
        }

        Location[] duelPoints = findMatchLocations(world);
        if (duelPoints == null) {
            sendMessage(first, "rtpqueue.location_not_found", "<#ff4444>Could not find a safe location.");
            sendMessage(second, "rtpqueue.location_not_found", "<#ff4444>Could not find a safe location.");
            return false;
        }

        Location firstLocation = duelPoints[0];
        Location secondLocation = duelPoints[1];
        // Each location's yaw points at the other and pitch is levelled, so the two arrive looking
        // straight at each other.
        firstLocation.setYaw(yawTo(firstLocation, secondLocation));
        secondLocation.setYaw(yawTo(secondLocation, firstLocation));
        firstLocation.setPitch(0f);
        secondLocation.setPitch(0f);

        boolean firstResult = first.teleport(firstLocation, PlayerTeleportEvent.TeleportCause.PLUGIN);
        boolean secondResult = second.teleport(secondLocation, PlayerTeleportEvent.TeleportCause.PLUGIN);

        if (firstResult && secondResult) {
            // Insertion order is kept, so placeholders are replaced in the order put here; "world"
            // is available to message texts even though the fallbacks use only {opponent}.
            Map<String, String> firstPlaceholders = new LinkedHashMap<>();
            firstPlaceholders.put("opponent", second.getName());
            firstPlaceholders.put("world", world.getName());
            sendMessage(first, "rtpqueue.matched", "<#25d366>Opponent found: <white>{opponent}", firstPlaceholders);
            sendActionBar(first, "rtpqueue.actionbar.matched", "<#25d366>Opponent: <white>{opponent}", firstPlaceholders);

            Map<String, String> secondPlaceholders = new LinkedHashMap<>();
            secondPlaceholders.put("opponent", first.getName());
            secondPlaceholders.put("world", world.getName());
            sendMessage(second, "rtpqueue.matched", "<#25d366>Opponent found: <white>{opponent}", secondPlaceholders);
            sendActionBar(second, "rtpqueue.actionbar.matched", "<#25d366>Opponent: <white>{opponent}", secondPlaceholders);

            if (cfg().getBoolean("rtpqueue.glow.enabled", true)) {
                // Negative settings clamp to 0, and 0 turns the glow off entirely.
                int seconds = Math.max(0, cfg().getInt("rtpqueue.glow.seconds", 5));
                if (seconds > 0) {
                    applyMutualGlow(first, second, seconds);
                }
            }
            return true;
        }

        sendMessage(first, "rtpqueue.teleport_failed", "<#ff4444>Teleport failed.");
        sendMessage(second, "rtpqueue.teleport_failed", "<#ff4444>Teleport failed.");
        return false;
    }

    private void applyMutualGlow(Player first, Player second, int seconds) {
        // Try packet-level glow so only the duel pair can see each other's outline.
        applyClientGlow(first, second, seconds);
        applyClientGlow(second, first, seconds);

        // Also set server-side glowing on both players.
        applyServerGlow(first, seconds);
        applyServerGlow(second, seconds);
    }

    private void applyClientGlow(Player viewer, Player target, int seconds) {
        // The duration is seconds times 20 ticks. Amplifier 0 with ambient, particles and icon all
        // false gives a plain outline with no HUD icon.
        PotionEffect glowEffect = new PotionEffect(PotionEffectType.GLOWING, seconds * 20, 0, false, false, false);
        if (!sendClientEffect(viewer, target, glowEffect)) {
            target.addPotionEffect(glowEffect);
            return;
        }

        if (REMOVE_EFFECT != null) {
            // Scheduled one tick after the effect's own duration ends, and only when the remove
            // method exists.
            Bukkit.getScheduler().runTaskLater(plugin, () -> removeClientEffect(viewer, target), seconds * 20L + 1L);
        }
    }

    /**
     * Sends the effect only to viewer's client, describing target. It returns false when the
     * method is missing or the reflective call throws, including exceptions wrapped from inside
     * the method.
     */
    private boolean sendClientEffect(Player viewer, Player target, PotionEffect effect) {
        if (SEND_EFFECT == null) {
            return false;
        }
        try {
            SEND_EFFECT.invoke(viewer, target, effect);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private void removeClientEffect(Player viewer, Player target) {
        if (REMOVE_EFFECT == null) {
            return;
        }
        try {
            REMOVE_EFFECT.invoke(viewer, target, PotionEffectType.GLOWING);
        } catch (ReflectiveOperationException ignored) {
            // No-op: backup path is server-side glow removal.
        }
    }

    /**
     * Names that don't resolve to a loaded world are skipped. Of those left, one is chosen
     * uniformly at random; null means none resolved.
     */
    private World pickWorld() {
        List<World> worlds = new ArrayList<>();
        for (String worldName : cfg().getStringList("rtpqueue.worlds")) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                worlds.add(world);
            }
        }
        if (worlds.isEmpty()) {
            return null;
        }
        return worlds.get(ThreadLocalRandom.current().nextInt(worlds.size()));
    }

    private Location[] findMatchLocations(World world) {
        // Minimums keep the search usable: a radius of at least 1, players at least 2 blocks
        // apart, and at least 8 tries.
        int radius = Math.max(1, cfg().getInt("rtpqueue.radius", 500));
        double distance = Math.max(2.0, cfg().getDouble("rtpqueue.facing-distance", 4.0));
        int attempts = Math.max(8, cfg().getInt("rtpqueue.search-attempts", 64));

        for (int i = 0; i < attempts; i++) {
            // Centres are drawn from the square from -radius to +radius in world coordinates
            // around x=0, z=0, both ends included.
            int centerX = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
            int centerZ = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
            double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
            // Bukkit's Vector.multiply scales in place, so unit and half are the same object after
            // the next line.
            Vector unit = new Vector(Math.cos(angle), 0, Math.sin(angle));
            Vector half = unit.multiply(distance / 2.0);

            // The points lie half the distance either side of the centre. For example, with
            // distance 4, angle 0 and centre (10, -5), they are x=12 and x=8 at z=-5, which become
            // block centres 12.5 and 8.5, 4 blocks apart.
            Location first = findSafe(world, centerX + half.getX(), centerZ + half.getZ());
            Location second = findSafe(world, centerX - half.getX(), centerZ - half.getZ());
            // Both spots must be safe within the same try; one good spot alone is discarded.
            if (first != null && second != null) {
                return new Location[]{first, second};
            }
        }
        return null;
    }

    private Location findSafe(World world, double x, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Finds the top motion-blocking block, ignoring leaves, and stands the player one block
        // above it at the block's centre.
        int topY = world.getHighestBlockYAt(bx, bz, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        Location location = new Location(world, bx + 0.5, topY + 1.0, bz + 0.5);
        if (!isSafe(location)) {
            return null;
        }
        return location;
    }

    private boolean isSafe(Location loc) {
        Block feet = loc.getBlock();
        Block head = loc.clone().add(0, 1, 0).getBlock();
        Block below = loc.clone().add(0, -1, 0).getBlock();
        // Feet and head blocks must be passable and the block underfoot solid. Otherwise the spot
        // is rejected and the caller tries a new centre.
        return feet.isPassable() && head.isPassable() && below.getType().isSolid();
    }

    private float yawTo(Location from, Location to) {
        Vector delta = to.toVector().subtract(from.toVector());
        // Uses Minecraft yaw, where 0 faces +Z and -90 faces +X. For example, a target 4 blocks
        // east gives atan2(-4, 0) = -90 degrees.
        return (float) Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
    }

    private void sendQueueActionBar() {
        if (!cfg().getBoolean("rtpqueue.actionbar.enabled", true)) {
            return;
        }
        // Sent to every online queued player on each tick, so the waiting notice is refreshed once
        // a second.
        for (UUID uuid : queue) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                sendActionBar(player, "rtpqueue.actionbar.queue_waiting", "<#25d366>You are in queue.", Map.of());
            }
        }
    }

    private void sendMessage(Player player, String langKey, String fallback) {
        sendMessage(player, langKey, fallback, Map.of());
    }

    private void sendMessage(Player player, String langKey, String fallback, Map<String, String> placeholders) {
        // A non-blank config override under rtpqueue.messages.<last key segment> wins. For
        // example, "rtpqueue.world_not_found" reads rtpqueue.messages.world_not_found before the
        // language file.
        String overridePath = "rtpqueue.messages." + shortKey(langKey);
        String text = cfg().getString(overridePath, "");
        if (text == null || text.isBlank()) {
            text = langService.text(player, langKey, fallback);
        }
        player.sendMessage(parse(replace(text, placeholders)));
    }

    private void sendActionBar(Player player, String langKey, String fallback, Map<String, String> placeholders) {
        if (!cfg().getBoolean("rtpqueue.actionbar.enabled", true)) {
            return;
        }

        // Action bar overrides live under rtpqueue.actionbar.<last segment>. For example,
        // "rtpqueue.actionbar.matched" reads rtpqueue.actionbar.matched.
        String overridePath = "rtpqueue.actionbar." + shortKey(langKey);
        String text = cfg().getString(overridePath, "");
        if (text == null || text.isBlank()) {
            text = langService.text(player, langKey, fallback);
        }

        player.sendActionBar(parse(replace(text, placeholders)));
    }

    private String shortKey(String fullKey) {
        int idx = fullKey.lastIndexOf('.');
        // Returns the part after the last dot, or the whole key when there is no dot;
        // "rtpqueue.actionbar.queue_waiting" gives "queue_waiting".
        return idx == -1 ? fullKey : fullKey.substring(idx + 1);
    }

    private String replace(String text, Map<String, String> placeholders) {
        String result = text == null ? "" : text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Plain text replacement of {key} markers before parsing, so the inserted values are
            // parsed along with the template.
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    private Component parse(String text) {
        // '&' codes are turned into section-sign codes first, so both legacy styles work. Text
        // with both '<' and '>' is tried as MiniMessage, and any parse error drops back to the
        // legacy serializer.
        String normalized = ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
        if (normalized.contains("<") && normalized.contains(">")) {
            try {
                return MINI.deserialize(normalized);
            } catch (Exception ignored) {
                // Fall back to legacy parsing.
            }
        }
        return LEGACY.deserialize(normalized);
    }

    private void sendRaw(CommandSender sender, String text) {
        // Legacy colours only; used for the fixed texts sent before a player is known.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', text));
    }

    private boolean isEnabled() {
        return cfg().getBoolean("rtpqueue.enabled", true);
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    /**
     * Only public methods match. Absence yields null rather than an error at class load.
     */
    private static Method findPlayerMethod(String methodName, Class<?>... argTypes) {
        try {
            return Player.class.getMethod(methodName, argTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private void applyServerGlow(Player target, int seconds) {
        UUID uuid = target.getUniqueId();
        // While an earlier glow is still running, isGlowing() would report that glow, so the state
        // saved when that glow began is reused instead. For example, a player not glowing before
        // match 1 still counts as not glowing at match 2.
        boolean wasGlowing = glowTokens.containsKey(uuid) ? glowingBeforeMatch.contains(uuid) : target.isGlowing();
        if (wasGlowing) {
            glowingBeforeMatch.add(uuid);
        }
        // For example, matches at 0s and 3s with 5 seconds give tokens 1 and 2. The task at 5s
        // sees 2 and does nothing, and the task at 8s clears the state and turns glowing off.
        int token = glowTokens.getOrDefault(uuid, 0) + 1;
        glowTokens.put(uuid, token);
        target.setGlowing(true);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Integer currentToken = glowTokens.get(uuid);
            if (currentToken == null || currentToken != token) {
                return;
            }
            glowTokens.remove(uuid);
            glowingBeforeMatch.remove(uuid);
            // Glowing is turned off only for players who weren't glowing before, and only while
            // they are online.
            if (!wasGlowing && target.isOnline()) {
                target.setGlowing(false);
            }
        }, seconds * 20L + 1L);
    }
}
