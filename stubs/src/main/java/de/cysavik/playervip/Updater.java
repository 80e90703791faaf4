package de.cysavik.playervip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Replacement for the update check, without download: asks the update server named by the system
 * property playervip.updateServer for <server>/<name>, a text whose first line is the newest
 * version, and compares it with the version in plugin.yml. With no server set it fails at once.
 */
public class Updater {

	public static final String SERVER_PROPERTY = "playervip.updateServer";
	private static final int TIMEOUT_MILLIS = 2000;

	public enum UpdateType {
		NO_DOWNLOAD
	}

	public enum UpdateResult {
		UPDATE_AVAILABLE, NO_UPDATE, FAIL_NO_SERVER, FAIL_CONNECTION
	}

	private final UpdateResult result;

	public Updater(JavaPlugin plugin, String name, File file, UpdateType type, boolean announce) {
		this.result = check(plugin.getDescription().getVersion(), name);
	}

	public UpdateResult getResult() {
		return result;
	}

	private static UpdateResult check(String current, String name) {
		String server = System.getProperty(SERVER_PROPERTY, "").trim();
		if (server.isEmpty()) {
			return UpdateResult.FAIL_NO_SERVER;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(server.replaceAll("/+$", "") + "/" + name)
					.toURL().openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return UpdateResult.FAIL_CONNECTION;
			}
			String latest;
			try (InputStream in = connection.getInputStream()) {
				latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+")[0];
			}
			return compare(latest, current) > 0 ? UpdateResult.UPDATE_AVAILABLE : UpdateResult.NO_UPDATE;
		} catch (IOException | IllegalArgumentException e) {
			return UpdateResult.FAIL_CONNECTION;
		}
	}

	/** Compares dotted versions part by part as numbers: 2.10 is newer than 2.9. */
	private static int compare(String a, String b) {
		String[] left = a.replaceAll("[^0-9.]", "").split("\\.");
		String[] right = b.replaceAll("[^0-9.]", "").split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			int difference = Long.compare(part(left, i), part(right, i));
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static long part(String[] parts, int index) {
		return index < parts.length && !parts[index].isEmpty() ? Long.parseLong(parts[index]) : 0;
	}
}
