// Stand-in for the Paper API (not served by Maven Central).
package org.bukkit.potion;

public enum PotionEffectType {
    GLOWING
}
