/*
 * Stands in for the plugin base class; init and a public setEnabled take the place of Bukkit's
 * loader, where setEnabled is protected.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for the base class of a plugin: its server, data folder, jar, config and commands.
 * getConfig() reads plugins/<name>/config.yml with the config.yml inside the jar as defaults.
 */
public abstract class JavaPlugin {

	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private File file;
	private URLClassLoader loader;
	private FileConfiguration config;
	private boolean enabled;

	/** Host part: the server hands the plugin what it needs before enabling it. */
	public final void init(Server server, PluginDescriptionFile description, File file, URLClassLoader loader) {
		this.server = server;
		this.description = description;
		this.dataFolder = new File("plugins", description.getName());
		this.file = file;
		this.loader = loader;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/** Host part: the server enables and disables the plugin. */
	public final void setEnabled(boolean value) {
		if (enabled == value) {
			return;
		}
		enabled = value;
		if (value) {
			onEnable();
		} else {
			onDisable();
		}
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	protected File getFile() {
		return file;
	}

	public PluginCommand getCommand(String name) {
		return server.getPluginCommand(name, this);
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		URL inJar = loader == null ? null : loader.findResource("config.yml");
		if (inJar != null) {
			YamlConfiguration defaults = new YamlConfiguration();
			try (InputStream in = inJar.openStream()) {
				defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException | InvalidConfigurationException e) {
				// Errors here go to standard output, while Bukkit reports them through its logger.
				System.out.println("Cannot read the config.yml in " + file + ": " + e.getMessage());
			}
			config.setDefaults(defaults);
		}
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			System.out.println("Could not save config.yml of " + description.getName() + ": " + e.getMessage());
		}
	}
}
