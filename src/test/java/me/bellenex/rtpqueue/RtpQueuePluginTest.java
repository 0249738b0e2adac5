/*
 * Drives the RtpQueue plug-in end to end: each test builds a fresh server over a temporary plugins
 * folder, loads the plug-in from plugin.yml, and joins alice (en_us, not op) and boris (ru_ru,
 * op). Tests then type commands and advance the scheduler tick by tick. They read replies back
 * from each sender's recorded messages and action bars, and read position, glowing and shown
 * effects from the player objects. Edits to config.yml or a language file only count after a
 * reload.
 */
package me.bellenex.rtpqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RtpQueuePluginTest {
    /**
     * JUnit gives each test a new empty folder, so files written by one test never reach another.
     */
    @TempDir
    File plugins;
    Server server;
    JavaPlugin plugin;
    Player alice;
    Player boris;

    @BeforeEach
    void load() throws Exception {
        server = new Server();
        plugin = server.load(plugins);
        alice = server.join("alice", "en_us", false);
        boris = server.join("boris", "ru_ru", true);
    }

    /**
     * Returns the newest message the sender holds, which is the reply when the command sends one;
     * a sender with no messages yet makes the index -1 and get throws.
     */
    private String type(CommandSender sender, String line) {
        server.command(sender, line);
        return sender.messages.get(sender.messages.size() - 1);
    }

    /**
     * Replaces config.yml whole, then reloads as boris, the operator, since alice is refused
     * reload; the assertion proves the reload ran before the test goes on.
     */
    private void config(String yaml) throws Exception {
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), yaml);
        assertEquals("RtpQueue reloaded.", type(boris, "/rtpqueue reload"));
    }

    @Test
    void enableWritesFilesAndDisableStopsTheQueue() {
        for (String file : List.of("config.yml", "lang/en.yml", "lang/ru.yml")) {
            assertTrue(new File(plugins, "RtpQueue/" + file).isFile(), file);
        }
        type(alice, "/rtpqueue join");
        // Disabling while alice waits must stop the timers: 40 more ticks add no action bar beyond
        // the one already there, and she is no longer queued.
        plugin.onDisable();
        server.tick(40);
        assertEquals(1, alice.actionBars.size());
        assertEquals("You are not in queue.", type(alice, "/rtpqueue status"));
    }

    @Test
    void joinLeaveStatusAndToggle() {
        assertEquals("You joined the queue.", type(alice, "/rtpqueue join"));
        assertEquals("You are already in queue.", type(alice, "/rtpqueue JOIN"));
        assertEquals("You are in queue.", type(alice, "/rtpqueue status"));
        assertEquals("You left the queue.", type(alice, "/rtpqueue leave"));
        assertEquals("You are not in queue.", type(alice, "/rtpqueue leave"));
        // With no argument the command toggles, joining when out of the queue and leaving when in
        // it.
        assertEquals("You joined the queue.", type(alice, "/rtpqueue"));
        assertEquals("You left the queue.", type(alice, "/rtpqueue"));
        alice.permissions.put("rtpqueue.use", false);
        assertEquals("You do not have permission.", type(alice, "/rtpqueue join"));
    }

    @Test
    void tickMatchesTwoPlayersFacingEachOtherAndGlowsThemForAWhile() {
        Player carol = server.join("carol", "en_us", false);
        for (Player player : List.of(alice, boris, carol)) {
            type(player, "/rtpqueue join");
        }
        // The first two to join, alice and boris, are paired within 20 ticks; carol has no
        // location because she was never teleported.
        server.tick(20);
        Location a = alice.getLocation();
        Location b = boris.getLocation();
        assertEquals("world", a.getWorld().getName());
        assertEquals(a.getWorld(), b.getWorld());
        for (Location at : List.of(a, b)) {
            // The clone comes first because add moves the Location in place; the block below must
            // be grass and the feet block passable.
            assertEquals(Material.GRASS_BLOCK, at.clone().add(0, -1, 0).getBlock().getType());
            assertTrue(at.getBlock().isPassable());
        }
        double dx = b.getX() - a.getX();
        double dz = b.getZ() - a.getZ();
        double distance = Math.hypot(dx, dz);
        assertEquals(4.0, distance, 1.5);
        // Yaw 0 faces +z, and the facing vector is (-sin yaw, cos yaw); its dot product with the
        // offset to the other player equals their distance only when facing straight at them.
        // Example: dx 0, dz 4 and alice at yaw 0 give 0 + 1·4 = 4, and boris at yaw 180 gives 0·0
        // − (−1)·4 = 4.
        assertEquals(distance, -Math.sin(Math.toRadians(a.getYaw())) * dx + Math.cos(Math.toRadians(a.getYaw())) * dz, 1e-4);
        assertEquals(distance, Math.sin(Math.toRadians(b.getYaw())) * dx - Math.cos(Math.toRadians(b.getYaw())) * dz, 1e-4);

        // Index 0 holds the join reply, and two earlier action bars precede the opponent bar.
        assertEquals("Opponent found: boris", alice.messages.get(1));
        assertEquals("Opponent: boris", alice.actionBars.get(2));
        assertEquals("Соперник найден: alice", boris.messages.get(1));
        assertEquals("Соперник: alice", boris.actionBars.get(2));
        assertTrue(alice.isGlowing() && boris.isGlowing());
        assertEquals(Set.of(PotionEffectType.GLOWING), alice.shownEffects.get(boris));
        assertEquals(Set.of(PotionEffectType.GLOWING), boris.shownEffects.get(alice));
        assertNull(carol.getLocation());
        assertEquals("You are in queue.", type(carol, "/rtpqueue status"));

        // The glow, both the flag and the effect alice's client shows of boris, still holds at
        // tick 120 but is gone by tick 122.
        server.tick(100);
        assertTrue(alice.isGlowing());
        server.tick(2);
        assertFalse(alice.isGlowing() || boris.isGlowing());
        assertEquals(Set.of(), alice.shownEffects.get(boris));

        type(carol, "/rtpqueue leave");
        // After two back-to-back matches, neither player may still glow 102 ticks after the last
        // one.
        for (int match = 0; match < 2; match++) {
            type(alice, "/rtpqueue join");
            type(boris, "/rtpqueue join");
            server.tick(20);
        }
        server.tick(102);
        assertFalse(alice.isGlowing() || boris.isGlowing());
    }

    @Test
    void waitingActionBarEachSecondUnlessDisabled() throws Exception {
        type(alice, "/rtpqueue join");
        // Three bars arrive over 40 ticks of waiting, one about each second; once the action bar
        // is turned off in config the count stays at three.
        server.tick(40);
        assertEquals(List.of("You are in queue.", "You are in queue.", "You are in queue."), alice.actionBars);
        config("rtpqueue:\n  actionbar:\n    enabled: false\n");
        server.tick(40);
        assertEquals(3, alice.actionBars.size());
    }

    @Test
    void quittingLeavesTheQueue() throws Exception {
        type(alice, "/rtpqueue join");
        // quit removes alice from the server and fires the quit event; typing through the same
        // object still works because commands go to the sender directly.
        server.quit("alice");
        assertEquals("You are not in queue.", type(alice, "/rtpqueue status"));
    }

    @Test
    void reloadNeedsAdminAndTheConsoleCannotJoin() throws Exception {
        assertEquals("No permission.", type(alice, "/rtpqueue reload"));
        assertEquals("You joined the queue.", type(alice, "/rtpqueue join"));
        // An en.yml holding only the left message; after the console's reload, alice's leave reply
        // comes from it.
        Files.writeString(new File(plugins, "RtpQueue/lang/en.yml").toPath(), "messages:\n  rtpqueue:\n    left: Out!\n");
        assertEquals("RtpQueue reloaded.", type(server.console, "/rtpqueue reload"));
        assertEquals("Out!", type(alice, "/rtpqueue leave"));
        assertEquals("Only players can use this command.", type(server.console, "/rtpqueue join"));
    }

    @Test
    void tabCompletesSubcommandsByPrefix() {
        assertEquals(List.of("join", "leave", "status"), server.tabComplete(alice, "/rtpqueue", ""));
        assertEquals(List.of("join", "leave", "status", "reload"), server.tabComplete(boris, "/rtpqueue", ""));
        assertEquals(List.of("leave"), server.tabComplete(alice, "/rtpqueue", "L"));
        assertEquals(List.of(), server.tabComplete(alice, "/rtpqueue", "join", ""));
    }

    @Test
    void languageFallsBackToTheDefaultAndConfigOverridesIt() throws Exception {
        Player dieter = server.join("dieter", "de_de", false);
        // dieter's de_de locale falls back to the configured default ru; the colour codes and tags
        // vanish because replies are recorded as plain text.
        config("language:\n  default: ru\nrtpqueue:\n  messages:\n    joined: \"&aIn &lnow\"\n    left: \"<red>Out <bold>now\"\n");
        assertEquals("Вы не в очереди.", type(dieter, "/rtpqueue leave"));
        assertEquals("In now", type(alice, "/rtpqueue join"));
        assertEquals("Out now", type(alice, "/rtpqueue leave"));
    }

    @Test
    void disablingRefusesCommandsAndDropsTheQueue() throws Exception {
        type(alice, "/rtpqueue join");
        config("rtpqueue:\n  enabled: false\n");
        server.tick(20);
        assertEquals("RTP queue is disabled.", alice.messages.get(1));
        assertEquals("RTP queue is disabled.", type(alice, "/rtpqueue status"));
        config("rtpqueue:\n  enabled: true\n");
        assertEquals("You are not in queue.", type(alice, "/rtpqueue status"));
    }

    @Test
    void failedMatchesTellBothAndKeepThemQueued() throws Exception {
        server.worlds.put("sea", new World("sea", Material.WATER));
        type(alice, "/rtpqueue join");
        type(boris, "/rtpqueue join");
        config("rtpqueue:\n  worlds: [nether]\n");
        server.tick(20);
        // boris's notice sits at index 2 because the reply to the reload in config() took index 1.
        assertEquals("No valid worlds configured.", alice.messages.get(1));
        assertEquals("Нет доступных миров.", boris.messages.get(2));
        config("rtpqueue:\n  worlds: [sea]\n");
        server.tick(20);
        assertEquals("Could not find a safe location.", alice.messages.get(2));
        assertEquals("You are in queue.", type(alice, "/rtpqueue status"));
        assertEquals("Вы в очереди.", type(boris, "/rtpqueue status"));
    }
}
