/*
 * Calls VIPAPI as another plugin would, with PlayerVIP enabled on a fresh test server. It checks
 * the answers against the permission groups and the printed GroupManager commands.
 */
package de.cysavik.playervip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Another plugin's calls of VIPAPI, with the plugin enabled in the stand-in server. */
class VIPAPITest {

	private TestServer test;

	@AfterEach
	void stop() {
		test.stop();
	}

	/**
	 * Each call makes a new VIPAPI with the server's logger and "Shop" as the calling plugin's
	 * name.
	 */
	private VIPAPI api() {
		return new VIPAPI(test.server.getLogger(), "Shop");
	}

	@ParameterizedTest(name = "on MySQL: {0}")
	@ValueSource(booleans = { false, true })
	void grantReadListChangeTimeAndRevoke(boolean mysql) {
		test = TestServer.start(mysql);
		test.run("join Steve");
		// Guest replaces Member, so the reset after removal must go back to Guest.
		test.run("manuaddsub Steve Guest");
		test.run("manudelsub Steve Member");
		VIPAPI api = api();
		assertFalse(api.isVIP("Steve"));
		// A player who is not VIP gets false, 0 and null.
		assertEquals(0, api.getExpire("Steve"));
		assertNull(api.getVIPGroup("Steve"));

		// Granting takes a Player here and a name further on.
		api.setVIP(test.server.getPlayer("Steve"), 3600, "Gold", false);
		long now = System.currentTimeMillis() / 1000L;
		assertTrue(api.isVIP("Steve"));
		assertEquals(now + 3600, api.getExpire("Steve"), 2);
		assertEquals(3600, api.timeLeft("Steve"), 2);
		assertEquals("Gold", api.getVIPGroup("Steve"));
		assertEquals("Gold", test.permission().getPrimaryGroup(null, "Steve"));

		api.addTime("Steve", 600);
		// Time changes add to what is left: 3600 + 600 = 4200, then 4200 − 1200 = 3000.
		assertEquals(4200, api.timeLeft("Steve"), 2);
		api.removeTime("Steve", 1200);
		assertEquals(3000, api.timeLeft("Steve"), 2);
		// Another setVIP on a member adds its 100 seconds, 3100 in all, and keeps Gold.
		api.setVIP("Steve", 100, "Other", false);
		assertEquals(3100, api.timeLeft("Steve"), 2);
		assertEquals("Gold", api.getVIPGroup("Steve"));
		assertEquals(List.of("Steve"), api.getVIPList());
		assertEquals(Map.of("Steve", api.getExpire("Steve")), api.getPlayerAndExpire());

		api.removeVIP("Steve");
		assertFalse(api.isVIP("Steve"));
		// Removal puts Steve back in the group he had before, Guest.
		assertEquals("Guest", test.permission().getPrimaryGroup(null, "Steve"));
		assertEquals(List.of(), api.getVIPList());
	}

	@Test
	void subGroupGoesThroughGroupManagerAndTimeRemovedPastZeroEndsTheVip() {
		test = TestServer.start(false);
		VIPAPI api = api();
		String granted = String.join("\n", grant(api));
		assertTrue(granted.contains("[GroupManager] Alex added to Helper"), granted);
		assertEquals("Member", test.permission().getPrimaryGroup(null, "Alex"));

		// Removing more time than is left gives 0 as expire and ends VIP status.
		api.removeTime("Alex", Integer.MAX_VALUE);
		assertEquals(0, api.getExpire("Alex"));
		assertFalse(api.isVIP("Alex"));
		int from = test.server.transcriptSize();
		api.removeVIP("Alex");
		assertTrue(String.join("\n", test.server.output(from)).contains("[GroupManager] Alex removed from Helper"));
	}

	/**
	 * Returns what the sub-group grant printed, read from the transcript mark onward; Alex has
	 * never joined.
	 */
	private List<String> grant(VIPAPI api) {
		int from = test.server.transcriptSize();
		api.setVIP("Alex", 3600, "Helper", true);
		return test.server.output(from);
	}
}
