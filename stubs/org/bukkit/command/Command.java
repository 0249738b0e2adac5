// Stand-in for the Paper API (not served by Maven Central): a command that senders type.
package org.bukkit.command;

public class Command {
}
