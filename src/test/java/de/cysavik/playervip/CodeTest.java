/*
 * Drives the plugin's code commands through the test server's console. It checks both the printed
 * replies and the rows the plugin keeps, reading those rows through the plugin's own connection.
 * Parameterized tests run once on SQLite and once on MySQL. Every test starts a fresh server whose
 * data folder and MySQL tables were wiped first.
 */
package de.cysavik.playervip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Generate, redeem and import codes. */
class CodeTest {

	/**
	 * Captures each code printed after the plugin prefix as four groups of four word characters
	 * joined by hyphens; calling find() again moves on to the next code in the same reply.
	 */
	private static final Pattern CODE = Pattern.compile("\\[PlayerVIP\\] (\\w{4}-\\w{4}-\\w{4}-\\w{4})");
	/**
	 * Seconds in a day, since generate takes days but the tables and expireIn work in seconds.
	 */
	private static final long DAY = 86400;

	private TestServer test;

	@AfterEach
	void stop() {
		test.stop();
	}

	/**
	 * Runs "vip generate" for one code and returns the first code printed, failing the test when
	 * the reply holds none.
	 */
	private String generate(String group, int days) {
		Matcher code = CODE.matcher(test.run("vip generate " + group + " " + days));
		assertTrue(code.find());
		return code.group(1);
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void generateStoresEachCodeWithItsDurationAndGroup(boolean mysql) {
		test = TestServer.start(mysql);
		// The third argument asks for three codes, and each one is checked; 2 days is stored as 2
		// × 86400 = 172800 seconds.
		Matcher codes = CODE.matcher(test.run("vip generate Gold 2 3"));
		int count = 0;
		while (codes.find()) {
			count++;
			assertEquals("172800", test.cell("SELECT duration FROM gencode WHERE code='" + codes.group(1) + "'"));
			assertEquals("Gold", test.cell("SELECT GroupID FROM gencode WHERE code='" + codes.group(1) + "'"));
		}
		assertEquals(3, count);
	}

	@Test
	void generateRefusesBadInput() {
		test = TestServer.start(false);
		assertTrue(test.run("vip generate VIP ten").contains("Please use a number"));
		assertTrue(test.run("vip generate VIP").contains("Please use 'vip generate"));
		test.run("join Steve");
		assertTrue(test.run("as Steve vip generate VIP 1").contains("You do not have Permission"));
		test.run("op Steve");
		assertTrue(test.run("as Steve vip generate VIP 1 x").contains("Please use a number:"));
		// None of the refused calls may have stored a code.
		assertEquals("0", test.cell("SELECT COUNT(*) FROM gencode"));
		test.stop();

		// With both SQLite and MySQL off there is no database, which the command must report.
		test = TestServer.start(false, "EnableFeatures.SQLite", false);
		assertTrue(test.run("vip generate VIP 1").contains("This Command required MySQL or SQLite"));
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void redeemedCodeMakesVipExtendsAndIsReplacedByAnotherGroup(boolean mysql) {
		test = TestServer.start(mysql);
		// All codes are made before Steve joins, so each redemption below starts from a known
		// state.
		String first = generate("VIP", 30);
		String second = generate("VIP", 30);
		String gold = generate("Gold", 10);
		String goldAgain = generate("Gold", 10);
		test.run("join Steve");

		assertTrue(test.run("as Steve vip code " + first).contains("[to Steve] [PlayerVIP] You are VIP now!"));
		assertEquals("VIP", test.permission().getPrimaryGroup(null, "Steve"));
		// The delta of 2 seconds absorbs the time between redemption and the check.
		assertEquals(30 * DAY, test.expireIn("Steve"), 2);
		// A redeemed code is deleted, so the same code is refused right after.
		assertNull(test.cell("SELECT code FROM gencode WHERE code='" + first + "'"));
		assertTrue(test.run("as Steve vip code " + first).contains("This code is invalid:" + first));

		test.run("as Steve vip code " + second);
		// Redeeming the same group again adds to the time left: 30 + 30 = 60 days.
		assertEquals(60 * DAY, test.expireIn("Steve"), 2);
		assertEquals("VIP", test.permission().getPrimaryGroup(null, "Steve"));

		test.run("as Steve vip code " + gold);
		// A different group replaces the membership: the time restarts at 10 days instead of
		// adding, the reset group stays Member, and Steve holds only Gold, still with one VIP row.
		assertEquals(10 * DAY, test.expireIn("Steve"), 2);
		assertEquals("Gold", test.cell("SELECT GroupID FROM VIP WHERE Player='Steve'"));
		assertEquals("Member", test.cell("SELECT ResetGroup FROM VIP WHERE Player='Steve'"));
		assertEquals(List.of("Gold"), List.of(test.permission().getPlayerGroups(test.server.getPlayer("Steve"))));
		assertEquals("1", test.cell("SELECT COUNT(*) FROM VIP"));

		test.run("vip purge Steve");
		test.run("as Steve vip code " + goldAgain);
		// After a purge, the second Gold code starts again from 10 days.
		assertEquals(10 * DAY, test.expireIn("Steve"), 2);

		assertTrue(test.run("as Steve vip code").contains("Please enter your code after /vip code!"));
	}

	@Test
	void redeemedCodeRunsTheCommandsAndPaysWithoutVault() {
		// With Vault group management off, the configured set command is run instead. The server
		// knows neither it nor the give command, so the Unknown command replies prove each was
		// dispatched with the placeholders filled in.
		test = TestServer.start(false, "EnableFeatures.VIPEconomy", true, "VIP.EConomy.ReceiveMoney", 25.0,
				"VIP.Command.Enable", true, "VIP.Command.Commands", List.of("give {PLAYER} diamond"), "Vault.VaultGroupManage", false,
				"Vault.Command.Set", "setgroup {PLAYER} {GROUP}");
		String code = generate("VIP", 1);
		test.run("join Steve");
		String redeemed = test.run("as Steve vip code " + code);
		assertTrue(redeemed.contains("Unknown command: \"setgroup Steve VIP\""), redeemed);
		assertTrue(redeemed.contains("Unknown command: \"give Steve diamond\""), redeemed);
		// The group stays Member because it was only set by that command, while the economy still
		// pays the 25.0 of ReceiveMoney.
		assertEquals("Member", test.permission().getPrimaryGroup(null, "Steve"));
		assertEquals(25.0, test.server.getServicesManager().getRegistration(Economy.class).getProvider()
				.getBalance("Steve"));

		// The config is edited on disk and reloaded, after which a new redemption runs no command.
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(TestServer.DATA, "config.yml"));
		config.set("VIP.Command.Enable", false);
		TestServer.save(config, "config.yml");
		test.run("vip reload");
		assertFalse(test.run("as Steve vip code " + generate("VIP", 1)).contains("give Steve diamond"));
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void importStoresEachLineAsACode(boolean mysql) throws Exception {
		test = TestServer.start(mysql);
		// Each line is code:seconds:group.
		Files.writeString(new File(TestServer.DATA, "codes.txt").toPath(), "aaaa-bbbb:86400:VIP\ncccc-dddd:3600:Gold\n");
		assertTrue(test.run("vip import codes").contains("Codes imported successfully"));
		assertEquals("Gold", test.cell("SELECT GroupID FROM gencode WHERE code='cccc-dddd'"));
		test.run("join Steve");
		test.run("as Steve vip code aaaa-bbbb");
		// The imported 86400 seconds grant one day.
		assertEquals(DAY, test.expireIn("Steve"), 2);

		assertTrue(test.run("vip import missing").contains("File not found!"));
		assertTrue(test.run("vip import").contains("Correct Usage: /vip import TEXTFILE"));
	}
}
