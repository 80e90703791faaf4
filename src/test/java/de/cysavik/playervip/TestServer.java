package de.cysavik.playervip;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/** Starts the stand-in server, which loads the plugin from target/classes by its plugin.yml. */
final class TestServer {

	static final File DATA = new File("plugins/PlayerVIP");
	static final String MYSQL_URL = "jdbc:mariadb://127.0.0.1:3306/test";

	final Server server = new Server();

	/** A fresh data folder with a config.yml of version 4 on the given backend, plus the settings given as path, value. */
	static TestServer start(boolean mysql, Object... settings) {
		clean();
		YamlConfiguration config = new YamlConfiguration();
		config.set("ConfigFileVersion", 4);
		config.set("EnableFeatures.Metrics", false);
		config.set("EnableFeatures.Updater", false);
		config.set("EnableFeatures.SQLite", !mysql);
		config.set("EnableFeatures.MySQL", mysql);
		config.set("MySQL.Host", "127.0.0.1");
		config.set("MySQL.Database", "test");
		config.set("MySQL.Username", "root");
		for (int i = 0; i < settings.length; i += 2) {
			config.set((String) settings[i], settings[i + 1]);
		}
		save(config, "config.yml");
		return launch();
	}

	/** Starts on the data folder as it is. */
	static TestServer launch() {
		TestServer test = new TestServer();
		test.server.start(List.of(new File(System.getProperty("plugin.classes"))));
		return test;
	}

	static void clean() {
		if (DATA.exists()) {
			try (Stream<Path> paths = Files.walk(DATA.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) {
				fail(e);
			}
		}
		try (Connection connection = DriverManager.getConnection(MYSQL_URL, "root", "");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS VIP, gencode");
		} catch (SQLException e) {
			fail(e);
		}
	}

	static void save(YamlConfiguration config, String name) {
		try {
			config.save(new File(DATA, name));
		} catch (IOException e) {
			fail(e);
		}
	}

	String run(String line) {
		return String.join("\n", server.console(line));
	}

	playervip plugin() {
		return (playervip) server.getPluginManager().getPlugin("PlayerVIP");
	}

	Permission permission() {
		return server.getServicesManager().getRegistration(Permission.class).getProvider();
	}

	/** The first column of the first row, read through the plugin's own connection; null without a row. */
	String cell(String sql) {
		try {
			ResultSet rows = plugin().vm.useMySQL ? plugin().mysql.query(sql) : plugin().sqlite.query(sql);
			return rows.next() ? rows.getString(1) : null;
		} catch (SQLException e) {
			return fail(e);
		}
	}

	long expireIn(String player) {
		return Long.parseLong(cell("SELECT Expire FROM VIP WHERE Player='" + player + "'"))
				- System.currentTimeMillis() / 1000L;
	}

	/** Waits up to ten seconds for a printed line that contains the text; returns what was printed. */
	String await(int from, String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			String printed = String.join("\n", server.output(from));
			if (printed.contains(text)) {
				return printed;
			}
			Thread.sleep(100);
		}
		return fail("never printed: " + text);
	}

	void stop() {
		server.stop();
	}
}
