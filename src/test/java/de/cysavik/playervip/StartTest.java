/*
 * Checks the plugin's life cycle on the test server. It covers a first start on an empty folder
 * that writes the default configuration and English messages, and the upgrade of a version-3
 * install with numbered groups. It also covers a MySQL start and a failed connection, reloading
 * config and translation, the help and info commands, and a stop that ends the periodic check.
 * Tests that need files exactly as written use clean and launch instead of start, which would
 * write a version-4 config first.
 */
package de.cysavik.playervip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Start, upgrade, banner and help, reload, translations, stop. */
class StartTest {

	private TestServer test;

	@AfterEach
	void stop() {
		test.stop();
	}

	@Test
	void firstStartWritesEveryDefaultAndAnswersWithTheBanner() {
		// No config.yml exists, so the plugin writes all its defaults.
		TestServer.clean();
		test = TestServer.launch();
		String started = String.join("\n", test.server.output(0));
		// A fresh install must not be treated as an old one that needs reconfiguring or a database
		// upgrade.
		assertFalse(started.contains("reconfigure") || started.contains("Upgrade Database"), started);
		// The printed Metrics line shows that the default settings start the statistics.
		assertTrue(started.contains("[Metrics] statistics stand-in started"), started);

		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(TestServer.DATA, "config.yml"));
		assertEquals(4, config.getInt("ConfigFileVersion", 0));
		for (String key : List.of("GlobalOptions.Interval", "GlobalOptions.WebURL", "GlobalOptions.Language",
				"EnableFeatures.MySQL", "EnableFeatures.SQLite", "EnableFeatures.Log", "EnableFeatures.Metrics",
				"EnableFeatures.PlayerJoinCheck", "EnableFeatures.Updater", "EnableFeatures.VIPEconomy",
				"VIP.Command.Enable", "VIP.Command.Commands", "VIP.EConomy.BuyPriceGroup.VIP",
				"VIP.EConomy.ReceiveMoney", "VIP.Features", "MySQL.Host", "MySQL.Username", "MySQL.Password",
				"MySQL.Database", "MySQL.Port", "Vault.VaultGroupManage", "Vault.useAddNotSet", "Vault.useAddFix",
				"Vault.Command.Set", "Vault.Command.Reset")) {
			// Each key must be written with a value, so none reads as null.
			assertTrue(config.getString(key, null) != null, key);
		}
		YamlConfiguration english = YamlConfiguration.loadConfiguration(new File(TestServer.DATA, "lang/en.yml"));
		assertEquals("Your {GROUP} Membership expired", english.getString("PlayerMessage.VIP.Expire", null));
		assertEquals("&4You do not have Permission", english.getString("PlayerMessage.NoPermission", null));

		// The bare command answers with the version banner.
		assertTrue(test.run("vip").contains("Version: 2.2.2"));
	}

	@Test
	void helpInfoAndCommandListAnswerAnOpOnly() {
		// Feature lines go out as written, including the & code, and the web address closes the
		// help.
		test = TestServer.start(false, "VIP.Features", List.of("&aFly", "Kits"), "GlobalOptions.WebURL", "shop.example");
		test.run("join Steve");
		// Only ops may use these commands.
		assertTrue(test.run("as Steve vip commands").contains("You do not have Permission"));
		test.run("op Steve");
		assertTrue(test.run("as Steve vip").contains("Version: 2.2.2"));
		String help = test.run("as Steve vip help");
		assertTrue(help.contains("VIP gives you more fun on this server") && help.contains("[to Steve] shop.example"), help);
		String info = test.run("as Steve vip info");
		assertTrue(info.contains("[to Steve] &aFly") && info.contains("[to Steve] Kits"), info);
		String commands = test.run("as Steve vip commands");
		assertTrue(commands.contains("PlayerVIP Commands") && commands.contains("/vip list <Page> - List all VIPs"), commands);
	}

	@Test
	void oldInstallIsUpgradedToVersionFour() throws Exception {
		TestServer.clean();
		// An install from before version 4 is built by hand: tables without the ResetGroup column,
		// and groups stored as numbers that refer to VIP.Group.Group1 and Group2 in the old
		// config.
		TestServer.DATA.mkdirs();
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(TestServer.DATA, "VIPData.db"));
				Statement sql = db.createStatement()) {
			sql.execute("CREATE TABLE VIP(id INTEGER PRIMARY KEY AUTOINCREMENT,Player VARCHAR(50) NOT NULL,Expire VARCHAR(50) NOT NULL,Code VARCHAR(25) NOT NULL,GroupID VARCHAR(35) NOT NULL,SubGroup VARCHAR(1) NOT NULL DEFAULT 0)");
			sql.execute("CREATE TABLE gencode(id INTEGER PRIMARY KEY AUTOINCREMENT,code VARCHAR(50) NOT NULL,duration VARCHAR(50) NOT NULL,GroupID VARCHAR(35) NOT NULL)");
			sql.execute("INSERT INTO VIP(Player, Expire, Code, GroupID) VALUES('Steve', '9999999999', 'x', '2')");
			sql.execute("INSERT INTO gencode(code, duration, GroupID) VALUES('abcd', '86400', '1')");
		}
		YamlConfiguration old = new YamlConfiguration();
		old.set("ConfigFileVersion", 3);
		old.set("EnableFeatures.SQLite", true);
		old.set("EnableFeatures.Updater", false);
		old.set("VIP.Group.Group1", "Silver");
		old.set("VIP.Group.Group2", "Gold");
		old.set("VIP.Group.Reset", "Guest");
		TestServer.save(old, "config.yml");
		test = TestServer.launch();

		// The upgrade replaces the numbers with the group names and fills ResetGroup from
		// VIP.Group.Reset.
		assertEquals("Gold", test.cell("SELECT GroupID FROM VIP WHERE Player='Steve'"));
		assertEquals("Guest", test.cell("SELECT ResetGroup FROM VIP WHERE Player='Steve'"));
		assertEquals("Silver", test.cell("SELECT GroupID FROM gencode WHERE code='abcd'"));
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(TestServer.DATA, "config.yml"));
		// The config is rewritten as version 4 and keeps the SQLite choice.
		assertEquals(4, config.getInt("ConfigFileVersion", 0));
		assertTrue(config.getBoolean("EnableFeatures.SQLite", false));
	}

	@Test
	void mysqlStartCreatesTheTablesAndAFailedConnectionTurnsMySQLOff() throws Exception {
		test = TestServer.start(true);
		// vm.useMySQL decides which backend cell reads from.
		assertTrue(test.plugin().vm.useMySQL);
		assertEquals("0", test.cell("SELECT COUNT(*) FROM VIP"));
		assertEquals("0", test.cell("SELECT COUNT(*) FROM gencode"));
		assertTrue(test.run("vip reload").contains("Configuration reloaded!"));
		// The reload keeps the MySQL connection open.
		assertTrue(test.plugin().mysql.isOpen());
		test.stop();

		// On port 1 the connection fails, so the plugin turns MySQL off; with SQLite also off,
		// commands that need a database refuse.
		test = TestServer.start(true, "MySQL.Port", 1);
		assertTrue(String.join("\n", test.server.output(0)).contains("[PlayerVIP] MySQL-Connection failed!"));
		assertFalse(test.plugin().vm.useMySQL);
		assertTrue(test.run("vip generate VIP 1").contains("This Command required MySQL or SQLite"));
	}

	@Test
	void translationIsReadAgainOnReload() throws Exception {
		test = TestServer.start(false, "GlobalOptions.Language", "de");
		File german = new File(TestServer.DATA, "lang/de.yml");
		YamlConfiguration messages = YamlConfiguration.loadConfiguration(german);
		// The German file is written with the English text, so the test can tell its own edit
		// apart.
		assertEquals("Your {GROUP} Membership expired", messages.getString("PlayerMessage.VIP.Expire", null));
		messages.set("PlayerMessage.Command.Help.Line2", "Mit VIP macht es mehr Spass");
		TestServer.save(messages, "lang/de.yml");
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(TestServer.DATA, "config.yml"));
		config.set("GlobalOptions.WebURL", "shop.example");
		TestServer.save(config, "config.yml");
		test.run("join Steve");
		// Edits on disk are not seen before a reload, neither the help line nor the web address.
		assertFalse(test.run("as Steve vip help").contains("Mit VIP"));

		assertTrue(test.run("vip reload").contains("Configuration reloaded!"));
		String help = test.run("as Steve vip help");
		// After the reload both changes show in the help.
		assertTrue(help.contains("[to Steve] Mit VIP macht es mehr Spass") && help.contains("[to Steve] shop.example"), help);
	}

	@Test
	void stopClosesTheDatabaseAndEndsTheCheck() throws Exception {
		// Log makes each periodic check print a line, so await can see the check running.
		test = TestServer.start(false, "GlobalOptions.Interval", 1, "EnableFeatures.Log", true);
		test.await(0, "VIP-Check finished!");
		test.stop();
		// Stopping closes the SQLite connection.
		assertFalse(test.plugin().sqlite.isOpen());
		int from = test.server.transcriptSize();
		// A wait of 1.5 seconds brings no new output, so the check no longer runs after stop.
		Thread.sleep(1500);
		assertEquals(List.of(), test.server.output(from));
	}
}
