package de.cysavik.playervip;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the usage-statistics service: start() sends nothing, it only says that it started. */
public class Metrics {

	private final String name;

	public Metrics(JavaPlugin plugin) {
		this.name = plugin.getDescription().getName();
	}

	public boolean start() throws IOException {
		System.out.println("[Metrics] statistics stand-in started for " + name + ": nothing is sent");
		return true;
	}
}
