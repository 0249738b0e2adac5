// Stand-in for the Paper API (not served by Maven Central).
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING_NO_LEAVES
}
