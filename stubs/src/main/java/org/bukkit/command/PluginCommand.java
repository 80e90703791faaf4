package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for a command declared by a plugin, with the executor that the plugin sets. */
public class PluginCommand extends Command {

	private final JavaPlugin owner;
	private CommandExecutor executor;

	public PluginCommand(JavaPlugin owner) {
		this.owner = owner;
	}

	public JavaPlugin getPlugin() {
		return owner;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public CommandExecutor getExecutor() {
		return executor;
	}
}
