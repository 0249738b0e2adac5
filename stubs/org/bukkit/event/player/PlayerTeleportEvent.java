// Stand-in for the Paper API (not served by Maven Central).
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    public enum TeleportCause {
        PLUGIN
    }
}
