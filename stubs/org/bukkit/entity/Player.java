// Stand-in for the Paper API (not served by Maven Central): an online player of the stand-in server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends CommandSender implements LivingEntity {
    public final List<String> actionBars = new ArrayList<>();
    public final Map<String, Boolean> permissions = new HashMap<>();
    public final List<PotionEffect> effects = new ArrayList<>();
    /** What this player's client is shown of other entities' effects. */
    public final Map<LivingEntity, Set<PotionEffectType>> shownEffects = new HashMap<>();
    private final UUID id = UUID.randomUUID();
    private final String locale;
    private final boolean op;
    private boolean online = true;
    private boolean glowing;
    private Location location;

    public Player(String name, String locale, boolean op) {
        super(name);
        this.locale = locale;
        this.op = op;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isOnline() {
        return online;
    }

    public void quit() {
        online = false;
    }

    /**
     * Null until the first teleport, then the stored object itself, where Paper always returns a
     * new copy of a real position.
     */
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean given = permissions.get(permission);
        if (given != null) {
            return given;
        }
        String byDefault = Bukkit.getServer().permissionDefaults.getOrDefault(permission, "op");
        return byDefault.equals("true") || byDefault.equals("op") && op || byDefault.equals("not op") && !op;
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(show(" [action bar]", message));
    }

    /**
     * No PlayerTeleportEvent is fired, so unlike Paper the teleport can never be cancelled and
     * always succeeds.
     */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        location = to.clone();
        System.out.printf("%s -> %s %.1f %.1f %.1f %.0f%n", getName(), to.getWorld().getName(), to.getX(), to.getY(), to.getZ(), to.getYaw());
        return true;
    }

    /**
     * Effects are only recorded and never run out, while Paper removes them when their duration
     * ends.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        System.out.println(getName() + " gets " + effect.getType() + " for " + effect.getDuration() + " ticks");
        return effects.add(effect);
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        System.out.println(getName() + " glowing: " + glowing);
        this.glowing = glowing;
    }

    public void sendPotionEffectChange(LivingEntity entity, PotionEffect effect) {
        System.out.println(getName() + " sees " + entity.getName() + " with " + effect.getType() + " for " + effect.getDuration() + " ticks");
        shownEffects.computeIfAbsent(entity, e -> new HashSet<>()).add(effect.getType());
    }

    public void sendPotionEffectChangeRemove(LivingEntity entity, PotionEffectType type) {
        System.out.println(getName() + " no longer sees " + entity.getName() + " with " + type);
        shownEffects.getOrDefault(entity, new HashSet<>()).remove(type);
    }
}
