/*
 * Unlike Bukkit's Server, an interface that the game server implements, this stub is a class with
 * its own main loop that reads console lines and loads plugins itself.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.EconomyPlugin;
import standin.GroupManagerPlugin;

/**
 * Stand-in for the game server, not the game: it loads the plugins in plugins/ by their
 * plugin.yml, enables a permissions and an economy stand-in beside them, and reads console lines
 * from standard input. A plain line runs as a console command; the host lines are
 * "join <player>", "quit <player>", "op <player>", "as <player> <command>" and "stop". Everything
 * that the console or a player receives is printed.
 */
public class Server {

	private static PrintStream original;

	private final List<String> transcript = Collections.synchronizedList(new ArrayList<>());
	private final Logger logger = Logger.getAnonymousLogger();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ServicesManager servicesManager = new ServicesManager();
	private final ConsoleCommandSender console = new ConsoleCommandSender(this);
	private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Set<String> ops = ConcurrentHashMap.newKeySet();
	private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
	private volatile boolean running;

	public Server() {
		Bukkit.setServer(this);
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		synchronized (Server.class) {
			if (original == null) {
				original = System.out;
				System.setOut(new PrintStream(new LineTee(), true, StandardCharsets.UTF_8));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		List<File> files = jars == null ? List.of() : Arrays.asList(jars);
		Collections.sort(files);
		server.start(files);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (server.isRunning() && (line = in.readLine()) != null) {
			server.console(line);
		}
		server.stop();
	}

	/** Enables the stand-in plugins, then loads and enables each plugin jar or class folder. */
	public void start(List<File> pluginFiles) {
		running = true;
		enableStandIn(new GroupManagerPlugin(), "GroupManager", "manuaddsub", "manudelsub");
		enableStandIn(new EconomyPlugin(), "Economy", "givemoney");
		List<URL> urls = new ArrayList<>();
		for (File file : pluginFiles) {
			try {
				urls.add(file.toURI().toURL());
			} catch (IOException e) {
				print("Could not load " + file + ": " + e);
			}
		}
		// All jars share one class loader here, and they load in the order of the list given;
		// Bukkit gives each plugin its own loader and orders loading by the depend entries of
		// plugin.yml.
		URLClassLoader classes = new URLClassLoader(urls.toArray(new URL[0]), Server.class.getClassLoader());
		for (File file : pluginFiles) {
			JavaPlugin plugin = loadPlugin(file, classes);
			if (plugin != null) {
				enable(plugin);
			}
		}
		print("Done: the server is running");
	}

	public boolean isRunning() {
		return running;
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}
		running = false;
		print("Stopping the server");
		List<JavaPlugin> plugins = pluginManager.getPlugins();
		Collections.reverse(plugins);
		for (JavaPlugin plugin : plugins) {
			try {
				plugin.setEnabled(false);
			} catch (RuntimeException e) {
				print("Error while disabling " + plugin.getDescription().getName() + ": " + e);
			}
			scheduler.cancelTasks(plugin);
		}
		scheduler.shutdown();
	}

	private void enableStandIn(JavaPlugin plugin, String name, String... commandNames) {
		plugin.init(this, new PluginDescriptionFile(name, "stand-in", plugin.getClass().getName(),
				List.of(commandNames)), null, null);
		register(plugin);
		enable(plugin);
	}

	/** Reads the plugin.yml of a jar or class folder; its classes come from the loader that all plugins share. */
	private JavaPlugin loadPlugin(File file, ClassLoader classes) {
		try {
			URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, null);
			URL descriptor = loader.findResource("plugin.yml");
			if (descriptor == null) {
				print("Could not load " + file + ": no plugin.yml");
				return null;
			}
			Map<?, ?> yml;
			try (InputStream in = descriptor.openStream()) {
				yml = new Yaml().load(in);
			}
			List<String> commandNames = new ArrayList<>();
			if (yml.get("commands") instanceof Map<?, ?> declared) {
				declared.keySet().forEach(key -> commandNames.add(String.valueOf(key)));
			}
			PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
					String.valueOf(yml.get("version")), String.valueOf(yml.get("main")), commandNames);
			JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, classes)
					.getDeclaredConstructor().newInstance();
			plugin.init(this, description, file, loader);
			register(plugin);
			return plugin;
		} catch (IOException | RuntimeException | ReflectiveOperationException e) {
			print("Could not load " + file + ": " + e);
			return null;
		}
	}

	private void register(JavaPlugin plugin) {
		pluginManager.addPlugin(plugin);
		for (String name : plugin.getDescription().getCommands()) {
			// A command name that a later plugin also declares replaces the earlier one here,
			// whereas Bukkit keeps the first and reaches the other only with the plugin-name
			// prefix.
			commands.put(name.toLowerCase(), new PluginCommand(plugin));
		}
	}

	private void enable(JavaPlugin plugin) {
		PluginDescriptionFile description = plugin.getDescription();
		print("Enabling " + description.getName() + " v" + description.getVersion());
		try {
			plugin.setEnabled(true);
		} catch (RuntimeException e) {
			print("Error while enabling " + description.getName() + ": " + e);
			e.printStackTrace();
		}
	}

	/** Runs one console line on the main thread, that is, holding the server's lock; returns what was printed while it ran. */
	public synchronized List<String> console(String line) {
		int from = transcript.size();
		String[] words = line.trim().split("\\s+", 3);
		if (line.isBlank()) {
			return output(from);
		}
		if (List.of("join", "quit", "op", "as").contains(words[0].toLowerCase())
				&& words.length < (words[0].equalsIgnoreCase("as") ? 3 : 2)) {
			print("Usage: join|quit|op <player>, as <player> <command>");
			return output(from);
		}
		switch (words[0].toLowerCase()) {
		case "stop" -> stop();
		case "join" -> join(words[1]);
		case "quit" -> {
			online.remove(words[1].toLowerCase());
			print(words[1] + " left the game");
		}
		case "op" -> {
			ops.add(words[1].toLowerCase());
			print("Made " + words[1] + " a server operator");
		}
		case "as" -> {
			Player player = getPlayer(words[1]);
			if (player == null) {
				print(words[1] + " is not online");
			} else {
				print(player.getName() + " issued server command: " + words[2]);
				dispatchCommand(player, words[2]);
			}
		}
		default -> dispatchCommand(console, line);
		}
		return output(from);
	}

	/** What was printed since the given position of the transcript. */
	public List<String> output(int from) {
		synchronized (transcript) {
			return new ArrayList<>(transcript.subList(from, transcript.size()));
		}
	}

	public int transcriptSize() {
		return transcript.size();
	}

	private void join(String name) {
		Player player = new Player(this, name);
		online.put(name.toLowerCase(), player);
		print(name + " joined the game");
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	public boolean isOp(String name) {
		return ops.contains(name.toLowerCase());
	}

	/** Prints a line on the console, without colour codes. */
	public void print(String text) {
		System.out.println(text);
	}

	public Logger getLogger() {
		return logger;
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public Player[] getOnlinePlayers() {
		synchronized (online) {
			return online.values().toArray(new Player[0]);
		}
	}

	/**
	 * Only an exact name matches here, ignoring case, whereas Bukkit's getPlayer also finds an
	 * online player whose name starts with the given text.
	 */
	public Player getPlayer(String name) {
		return online.get(name.toLowerCase());
	}

	public OfflinePlayer getOfflinePlayer(String name) {
		Player player = getPlayer(name);
		return player != null ? player : () -> name;
	}

	/** Host part: a plugin's command, as JavaPlugin.getCommand answers it. */
	public PluginCommand getPluginCommand(String name, JavaPlugin plugin) {
		PluginCommand command = commands.get(name.toLowerCase());
		return command != null && command.getPlugin() == plugin ? command : null;
	}

	/** Runs a command that a plugin registered; any other line is printed as unknown. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
		PluginCommand command = commands.get(words[0].toLowerCase());
		// An unknown command is printed on the console here, whereas Bukkit sends the message to
		// the sender.
		if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
			print("Unknown command: \"" + commandLine + "\"");
			return false;
		}
		try {
			// The boolean result is dropped and no permission is tested here, whereas Bukkit
			// checks the command's permission first and sends the plugin.yml usage when onCommand
			// returns false.
			command.getExecutor().onCommand(sender, (Command) command, words[0],
					Arrays.copyOfRange(words, 1, words.length));
		} catch (RuntimeException e) {
			print("An internal error occurred while attempting to perform this command: " + e);
			e.printStackTrace();
		}
		return true;
	}

	/** Sends System.out through the console, so that each line is printed once and kept. */
	private static final class LineTee extends OutputStream {
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		@Override
		public synchronized void write(int b) {
			if (b != '\n') {
				buffer.write(b);
				return;
			}
			String line = ChatColor.stripColor(buffer.toString(StandardCharsets.UTF_8));
			buffer.reset();
			original.println(line);
			Server server = Bukkit.getServer();
			if (server != null) {
				server.transcript.add(line);
			}
		}
	}
}
