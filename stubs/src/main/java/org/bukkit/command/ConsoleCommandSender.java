package org.bukkit.command;

import org.bukkit.Server;

/** Stand-in for the server console as a command sender: it holds every permission. */
public class ConsoleCommandSender implements CommandSender {

	private final Server server;

	public ConsoleCommandSender(Server server) {
		this.server = server;
	}

	public String getName() {
		return "CONSOLE";
	}

	public void sendMessage(String message) {
		server.print(message);
	}

	public boolean hasPermission(String permission) {
		return true;
	}
}
