/*
 * Covers membership handling by console and player commands: granting with setvip and setsub,
 * status, buying with the economy, the paged list, the update check, reconnecting and purging. It
 * also covers the two ways an expired membership ends, the periodic check and the join check. Each
 * test starts a fresh server. Tests that wait for the periodic check mark the transcript size
 * first and use await, since the check prints its results later rather than in the command's
 * reply.
 */
package de.cysavik.playervip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.milkbowl.vault.economy.Economy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

/** Grants, status, purchases, update, reconnect, purge, list and the checks. */
class MembershipTest {

	/**
	 * Seconds in a day, matching the seconds that expireIn returns.
	 */
	private static final long DAY = 86400;

	private TestServer test;

	@AfterEach
	void stop() {
		test.stop();
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void setvipAddsOrExtendsAndStatusShowsIt(boolean mysql) {
		test = TestServer.start(mysql);
		test.run("join Alex");
		String set = test.run("vip setvip Alex VIP 2");
		// The granted player gets a message and the console gets its own reply, so both are
		// checked.
		assertTrue(set.contains("[to Alex] [PlayerVIP] You are now VIP.") && set.contains("Alex is VIP now"), set);
		assertEquals("VIP", test.permission().getPrimaryGroup(null, "Alex"));
		test.run("vip setvip Alex VIP 3");
		// A second setvip for the same group adds its days: 2 + 3 = 5.
		assertEquals(5 * DAY, test.expireIn("Alex"), 2);
		assertEquals("VIP", test.permission().getPrimaryGroup(null, "Alex"));

		String status = test.run("vip status Alex");
		// The regex accepts both 5 Days, 0 Hours and 4 Days, 23 Hours, since a second passing
		// between grant and status turns the shown time down.
		assertTrue(status.contains("GMT+0") && status.matches("(?s).*Expire in: (5 Days, 0|4 Days, 23) Hours.*"), status);
		assertTrue(test.run("vip status Bob").contains("Player is not in a VIP-Group"));
		// Without days the command answers with its usage.
		assertTrue(test.run("vip setvip Alex VIP").contains("Please use vip setvip"));
		test.run("vip purge Alex");
		// After a purge, a new grant starts from its own days rather than adding to the old ones,
		// and this also holds for another group.
		test.run("vip setvip Alex VIP 1");
		assertEquals(DAY, test.expireIn("Alex"), 2);
		test.run("vip purge Alex");
		test.run("vip setvip Alex Gold 2");
		assertEquals(2 * DAY, test.expireIn("Alex"), 2);

		test.run("op Alex");
		// Without a name the status is the sender's own, and replies go to the player rather than
		// the console.
		assertTrue(test.run("as Alex vip status").contains("[to Alex] [PlayerVIP] Expire in:"));
		assertTrue(test.run("as Alex vip setvip Bob Gold 1").contains("[to Alex] [PlayerVIP] Bob is Gold now"));
		assertTrue(test.run("as Alex vip status Carl").contains("Player Carl is not in a VIP-Group"));
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void subGroupIsAddedAndRemovedThroughGroupManager(boolean mysql) throws Exception {
		// The interval of 1 makes the periodic check come round while await polls.
		test = TestServer.start(mysql, "GlobalOptions.Interval", 1);
		test.run("join Alex");
		assertTrue(test.run("vip setsub Alex Helper 3").contains("[GroupManager] Alex added to Helper"));
		// The sub group is added through a GroupManager command, SubGroup is stored as 1, and the
		// primary group stays Member.
		assertEquals("1", test.cell("SELECT SubGroup FROM VIP WHERE Player='Alex'"));
		assertEquals("Member", test.permission().getPrimaryGroup(null, "Alex"));

		// Output before this mark is ignored, so only what follows the purge counts.
		int from = test.server.transcriptSize();
		test.run("vip purge Alex");
		// The expiry message and the removal from Helper come from the periodic check after the
		// purge, not from the purge reply.
		assertTrue(test.await(from, "Your Helper Membership expired").contains("[GroupManager] Alex removed from Helper"));
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void expiryCheckResetsTheGroup(boolean mysql) throws Exception {
		test = TestServer.start(mysql, "GlobalOptions.Interval", 1);
		test.run("join Steve");
		test.run("vip setvip Steve Gold 1");
		// Purge answers at once, but the row stays until the check ends the membership.
		assertTrue(test.run("vip purge Steve").contains("Purged VIP for Player Steve"));
		assertTrue(test.run("vip purge Nobody").contains("Player is not in a VIP-Group"));
		int from = test.server.transcriptSize();
		test.await(from, "[to Steve] [PlayerVIP] Your Gold Membership expired");
		assertNull(test.cell("SELECT Player FROM VIP WHERE Player='Steve'"));
		// Ending the membership deletes the row and puts Steve back in Member.
		assertEquals("Member", test.permission().getPrimaryGroup(null, "Steve"));
	}

	@Test
	void expiryWithoutVaultRunsTheResetCommand() throws Exception {
		test = TestServer.start(false, "GlobalOptions.Interval", 1, "Vault.VaultGroupManage", false,
				"Vault.Command.Reset", "setgroup {PLAYER} {GROUP}");
		test.run("join Steve");
		test.run("vip setvip Steve Gold 1");
		int from = test.server.transcriptSize();
		test.run("vip purge Steve");
		test.await(from, "Unknown command: \"setgroup Steve Member\"");
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void joinCheckEndsAnExpiredVipAtOnce(boolean mysql) {
		test = TestServer.start(mysql, "EnableFeatures.PlayerJoinCheck", true);
		// Steve gets the grant while offline, so his join is what triggers the check, and the join
		// reply already holds the expiry message.
		test.run("vip setvip Steve Gold 1");
		test.run("vip purge Steve");
		assertTrue(test.run("join Steve").contains("[to Steve] [PlayerVIP] Your Gold Membership expired"));
		assertNull(test.cell("SELECT Player FROM VIP WHERE Player='Steve'"));
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void buyDrawsThePriceAndGrantsTheGroup(boolean mysql) {
		// VIP costs 100.0 per day: buying 2 days from 500 leaves 300, and one more day leaves 200
		// with 3 days in all.
		test = TestServer.start(mysql, "EnableFeatures.VIPEconomy", true, "VIP.EConomy.BuyPriceGroup.VIP", 100.0);
		Economy economy = test.server.getServicesManager().getRegistration(Economy.class).getProvider();
		test.run("join Steve");
		test.run("op Steve");
		// Steve is op, so only the balance can stop the purchase.
		assertTrue(test.run("as Steve vip buy VIP 2").contains("Not enough Money"));
		test.run("givemoney Steve 500");
		assertTrue(test.run("as Steve vip buy VIP 2").contains("You are VIP now!"));
		assertEquals(300.0, economy.getBalance("Steve"));
		assertEquals(2 * DAY, test.expireIn("Steve"), 2);
		test.run("as Steve vip buy VIP 1");
		assertEquals(3 * DAY, test.expireIn("Steve"), 2);
		assertEquals("VIP", test.permission().getPrimaryGroup(null, "Steve"));

		// Failed purchases draw nothing, so the balance stays 200 after them, including a group
		// with no price and a count of 0.
		assertTrue(test.run("as Steve vip buy Gold 1").contains("This Group does not exists"));
		assertTrue(test.run("as Steve vip buy VIP two").contains("two is not a valid Number!"));
		assertTrue(test.run("as Steve vip buy VIP").contains("Too many or few Arguments!"));
		assertTrue(test.run("as Steve vip buy VIP 0").contains("0 is not a valid Number!"));
		assertEquals(200.0, economy.getBalance("Steve"));
		test.run("vip purge Steve");
		// After a purge, the purchase grants a fresh day for 100.0.
		test.run("as Steve vip buy VIP 1");
		assertEquals(DAY, test.expireIn("Steve"), 2);
		assertEquals(100.0, economy.getBalance("Steve"));
		test.stop();

		// Without the economy feature the command is refused.
		test = TestServer.start(mysql);
		test.run("join Steve");
		test.run("op Steve");
		assertTrue(test.run("as Steve vip buy VIP 2").contains("This Feature is disabled!"));
	}

	@Test
	void listShowsPagesOfTen() {
		test = TestServer.start(false);
		// Twelve members, PlayerN with N days, give two pages of ten entries: page 1 ends with
		// Player10 and page 2 holds Player11 and Player12.
		for (int i = 1; i <= 12; i++) {
			test.run("vip setvip Player" + i + " VIP " + i);
		}
		test.run("join Steve");
		test.run("op Steve");
		String first = test.run("as Steve vip list");
		assertTrue(first.contains("VIP LIST 1/2") && first.contains("Player10: Expire Date:"), first);
		assertFalse(first.contains("Player11"));
		String second = test.run("as Steve vip list 2");
		assertTrue(second.contains("VIP LIST 2/2") && second.contains("Player12: Expire Date:"), second);
		assertFalse(second.contains("Player10"));
	}

	@Test
	void updateComparesWithTheUpdateServer() throws Exception {
		// Held in an array so the handler lambda can read a value the test changes later.
		String[] newest = { "9.0.0" };
		// Port 0 lets the system pick a free port, which is read back for the property.
		HttpServer updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		updates.createContext("/playervip", exchange -> {
			byte[] body = newest[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		updates.start();
		try {
			// Set before start, so the check made on enable already reaches this server.
			System.setProperty(Updater.SERVER_PROPERTY, "http://127.0.0.1:" + updates.getAddress().getPort());
			test = TestServer.start(false, "EnableFeatures.Updater", true);
			// The enable-time result is in the startup output, read from transcript position 0.
			assertTrue(String.join("\n", test.server.output(0)).contains("[PlayerVIP] New Version is available"));
			assertTrue(test.run("vip update").contains("New Version is available"));
			test.run("op Steve");
			// An op who joins is told about the newer version.
			assertTrue(test.run("join Steve").contains("[to Steve] [PlayerVIP] New Version is available"));
			// Answering with the plugin's own version makes compare return 0, so no update is
			// reported.
			newest[0] = "2.2.2";
			assertTrue(test.run("as Steve vip update").contains("[to Steve] [PlayerVIP] No new Version found"));
			// With the property gone the Updater fails without connecting, and the command reports
			// no new version.
			System.clearProperty(Updater.SERVER_PROPERTY);
			assertTrue(test.run("vip update").contains("No new Version found!"));
		} finally {
			// Cleared here too, so a failing assertion does not leave the server address set for
			// other tests.
			System.clearProperty(Updater.SERVER_PROPERTY);
			updates.stop(0);
		}
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void reconnectOpensTheDatabaseAgain(boolean mysql) {
		test = TestServer.start(mysql);
		if (mysql) {
			// On MySQL the plugin's connection is closed first, so the reconnect must open it
			// again for the count below to be read.
			test.plugin().mysql.close();
		}
		assertTrue(test.run("vip reconnect").contains("Reconnect successfully"));
		assertEquals("0", test.cell("SELECT COUNT(*) FROM VIP"));
		test.stop();
		// Without any database the command says reconnecting is not needed.
		test = TestServer.start(false, "EnableFeatures.SQLite", false);
		assertTrue(test.run("vip reconnect").contains("Reconnect not required or supported!"));
	}
}
