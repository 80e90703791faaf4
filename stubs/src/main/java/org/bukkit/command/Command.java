package org.bukkit.command;

/** Stand-in for a command that a plugin declared. */
public class Command {
}
