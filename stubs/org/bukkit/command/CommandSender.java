// Stand-in for the Paper API (not served by Maven Central): the console, which has every permission;
// Player extends it. What it is sent is kept and printed as plain text.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandSender implements Audience {
    public final List<String> messages = new ArrayList<>();
    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The console passes every check here, even for a permission whose default is false, which
     * Paper refuses it.
     */
    public boolean hasPermission(String permission) {
        return true;
    }

    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(show("", message));
    }

    protected String show(String channel, Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        System.out.println(name + channel + ": " + text);
        return text;
    }
}
