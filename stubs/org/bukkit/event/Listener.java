// Stand-in for the Paper API (not served by Maven Central).
package org.bukkit.event;

public interface Listener {
}
