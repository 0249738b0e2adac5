// Stand-in for the Paper API (not served by Maven Central).
package org.bukkit.entity;

public interface LivingEntity {
    String getName();
}
