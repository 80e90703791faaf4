/*
 * Sells time-limited membership of a permission group through one-use codes, storing them in MySQL
 * or SQLite. onEnable reads the config into the shared VariablesManager, opens one backend,
 * upgrades old tables, and starts a repeating check. GenerateVIP writes a code row to gencode.
 * VerifyVIPCode consumes that row and writes or extends the player's VIP row, with expiry in Unix
 * seconds, then moves the player into the group. The periodic check and the optional join check
 * delete expired rows and restore each player's stored group. The flags in vm pick the backend,
 * and MySQL takes precedence whenever both are enabled.
 */
package de.cysavik.playervip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lib.lordsill.sql.MySQL;
import lib.lordsill.sql.SQLite;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin class and also its own join listener; every method reads backend choice, messages and
 * group handles from vm.
 */
public class playervip extends JavaPlugin implements Listener {

	/**
	 * Server-wide logger, so messages carry the "[PlayerVIP]" prefix by hand.
	 */
	protected final Logger log = Bukkit.getLogger();
	/**
	 * Holds config values, flags, the permission handle and the repeating task; it is set first in
	 * onEnable, and every other method needs it.
	 */
	protected VariablesManager vm;

	// Database
	protected MySQL mysql;

	/**
	 * Stays null unless SQLite is chosen and MySQL is not, because sqliteConnection is the only
	 * place that creates it.
	 */
	protected SQLite sqlite;

	/**
	 * The order matters: configUpdate captures the on-disk version before loadconfig writes
	 * defaults, readConfiguration fills the flags the connection methods test, and upgradeDatabase
	 * needs an open connection.
	 */
	public void onEnable() {
		this.vm = new VariablesManager(this);
		// Hands the plugin config to vm before anything in vm reads settings.
		this.vm.fc = getConfig();

		configUpdate();
		loadconfig();

		this.vm.setupPermissions();
		this.vm.setupEconomy();

		this.vm.readConfiguration();

		// mySQLConnection may switch useMySQL off when opening fails, and sqliteConnection then
		// decides whether SQLite is used.
		mySQLConnection();
		sqliteConnection();

		// Uses the vm.confversion captured in configUpdate, not the version written to config.yml
		// since then.
		upgradeDatabase();

		getCommand("vip").setExecutor(new VIPCmdHandler(this));

		// checkUpdates returns false at once when the updater is disabled, so no lookup happens
		// then.
		if (checkUpdates()) {
			this.log.info("[PlayerVIP] " + this.vm.Loading_NewVersion);
		}

		getServer().getPluginManager().registerEvents(this, this);

		// Metrics default to on; an IOException is only printed and loading continues.
		if (getConfig().getBoolean("EnableFeatures.Metrics", true)) {
			try {
				Metrics metrics = new Metrics(this);
				metrics.start();
			} catch (IOException e) {
				System.out.println("[PlayerVIP] "
						+ this.vm.Loading_MetricsConnectionFailed);
			}

		}

		// Runs last; the task it stores in vm.task is the one onDisable cancels.
		ShedulerFunc();
	}

	public void onDisable() {
		// MySQL is closed only while it still reports open; SQLite is closed without that check.
		if (this.vm.useMySQL && this.mysql.isOpen()) {
			this.mysql.close();
		}
		if (this.vm.useSQLITE) {
			this.sqlite.close();
		}
		// The repeating task is cancelled only when the scheduler reports it as currently running.
		if (getServer().getScheduler().isCurrentlyRunning(
				this.vm.task.getTaskId())) {
			this.vm.task.cancel();
		}
	}

	/*
	 * 1 = connection open, 2 = reconnect failed, 3 = nothing done / no
	 * database
	 */
	protected int reconnectdb(boolean force) {
		// Forced mode always closes and reopens MySQL; for SQLite it reports success without
		// touching the connection.
		if (force) {

			if (this.vm.useMySQL) {
				this.mysql.close();
				this.mysql.open();
				if (this.mysql.isOpen()) {
					return 1;
				} else {
					return 2;
				}
			} else if (this.vm.useSQLITE) {
				return 1;
			} else {
				return 3;
			}
		} else {
			// Unforced mode reopens MySQL only when it is closed; an already open connection falls
			// through to 3.
			if (this.vm.useMySQL) {
				if (!this.mysql.isOpen()) {
					this.mysql.close();
					this.mysql.open();
					if (this.mysql.isOpen()) {

						return 1;
					} else {
						return 2;
					}
				}
			} else if (this.vm.useSQLITE) {
				return 1;
			}
			// Reached when MySQL was already open, or when neither backend is enabled.
			return 3;
		}
	}

	/**
	 * Backslashes are doubled first, then quotes: a\b becomes a\\b and O'Neil becomes O''Neil.
	 */
	private String escapeMySQL(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * SQLite string literals treat backslash as an ordinary character, so only single quotes are
	 * doubled.
	 */
	private String escapeSQLite(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Returns the new code, or a fixed message when the insert throws; callers get text either way
	 * and must not treat every result as a code.
	 */
	protected String GenerateVIP(String duration, String GroupID) {

		// 62 symbols: lower case, upper case and digits.
		String symbols = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		SecureRandom secureRandom = new SecureRandom();

		String code = "";
		for (int count = 0; count < 19; count++) {
			String addSymbol;
			// Indexes 4, 9 and 14 are hyphens, so a code is four blocks of four random symbols,
			// shaped like XXXX-XXXX-XXXX-XXXX.
			if (count == 4 || count == 9 || count == 14) {
				addSymbol = "-";
			} else {
				int random = secureRandom.nextInt(symbols.length());
				addSymbol = String.valueOf(symbols.charAt(random));
			}
			code = code + addSymbol;

		}

		try {
			// The reconnect result is ignored; a dead connection shows up as the SQLException
			// below.
			if (this.vm.useMySQL) {

				reconnectdb(false);
				ResultSet result = this.mysql
						.query("INSERT INTO gencode(Code, duration, GroupID) VALUES('"
								+ escapeMySQL(code)
								+ "', '"
								+ escapeMySQL(duration)
								+ "', '"
								+ escapeMySQL(GroupID)
								+ "')");
				result.close();
			} else {
				reconnectdb(false);
				ResultSet result = this.sqlite
						.query("INSERT INTO gencode(Code, duration, GroupID) VALUES('"
								+ escapeSQLite(code)
								+ "', '"
								+ escapeSQLite(duration)
								+ "', '"
								+ escapeSQLite(GroupID)
								+ "');");
				result.close();
			}
			return code;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Only reached after the SQLException branch above.
		return "Code can't generated...";
	}

	/**
	 * copyDefaults(true) fills in missing keys and keeps values the user already set; saveConfig
	 * writes the merged result back to disk.
	 */
	protected void loadconfig() {
		// The current layout version; a file that already has this value skips every
		// upgradeDatabase step on the next start.
		getConfig().addDefault("ConfigFileVersion", 4);
		getConfig().addDefault("GlobalOptions.Interval", 60);
		getConfig().addDefault("GlobalOptions.WebURL",
				"localhost/buyvip/");
		getConfig().addDefault("GlobalOptions.Language", "en");
		getConfig().addDefault("EnableFeatures.MySQL", false);
		getConfig().addDefault("EnableFeatures.SQLite", false);
		getConfig().addDefault("EnableFeatures.Log", true);
		getConfig().addDefault("EnableFeatures.Metrics", true);
		getConfig().addDefault("EnableFeatures.PlayerJoinCheck", false);
		getConfig().addDefault("EnableFeatures.Updater", true);
		getConfig().addDefault("EnableFeatures.VIPEconomy", false);
		getConfig().addDefault("VIP.Command.Enable", false);
		getConfig().addDefault("VIP.Command.Commands", "");
		getConfig().addDefault("VIP.EConomy.BuyPriceGroup.VIP", 100.0);
		getConfig().addDefault("VIP.EConomy.ReceiveMoney", 100.0);
		getConfig().addDefault("VIP.Features", "");
		getConfig().addDefault("MySQL.Host", "localhost");
		getConfig().addDefault("MySQL.Username", "");
		getConfig().addDefault("MySQL.Password", "");
		getConfig().addDefault("MySQL.Database", "");
		getConfig().addDefault("MySQL.Port", 3306);
		getConfig().addDefault("Vault.VaultGroupManage", true);
		getConfig().addDefault("Vault.useAddNotSet", false);
		getConfig().addDefault("Vault.useAddFix", true);
		getConfig().addDefault("Vault.Command.Set", "");
		getConfig().addDefault("Vault.Command.Reset", "");
		getConfig().options().copyDefaults(true);
		saveConfig();
	}

	protected void configUpdate() {
		// Captured before any rewrite, so upgradeDatabase later sees the version the file had at
		// startup; a file with no key reads as 1.
		this.vm.confversion = getConfig().getInt("ConfigFileVersion", 1);
		// Files older than version 2 are deleted and regenerated from defaults, so the previous
		// settings are lost.
		if (getConfig().getInt("ConfigFileVersion") < 2) {
			File configfile = new File("./plugins/PlayerVIP/config.yml");
			configfile.delete();
			loadconfig();
			reloadConfig();
			System.out
					.println("[PlayerVIP] IMPORTANT!!! Through a config-Update you must reconfigure this Plugin!");
			// vm.confversion was already read above, so this write has no effect on the upgrade
			// steps during this start.
			getConfig().set("ConfigFileVersion", 2);
		}
		saveConfig();
		reloadConfig();
	}

	public void ShedulerFunc() {
		// The config value is in seconds and the scheduler counts ticks at 20 per second: 60
		// becomes 1200 ticks.
		final long interval = getConfig().getLong("GlobalOptions.Interval", 60L) * 20L;
		// A synchronous timer, so the checks run on the server thread; the first run comes one
		// full interval after enabling.
		this.vm.task = getServer().getScheduler().runTaskTimer(
				this, new Runnable() {
					public void run() {
						CheckVIP();
						if (playervip.this.vm.enableLog)
							System.out.println("VIP-Check finished!");
					}
				}, interval, interval);
	}

	/**
	 * MySQL is checked first; when neither backend is enabled, nothing happens.
	 */
	public void CheckVIP() {
		if (this.vm.useMySQL) {
			reconnectdb(false);
			CheckVIP_MYSQL();
		} else if (this.vm.useSQLITE) {
			reconnectdb(false);
			CheckVIP_SQLITE();
		}
	}

	/**
	 * Returns true only after a code has been consumed and applied; it returns false for an
	 * unknown code, when no backend is enabled, or on a database error.
	 */
	protected boolean VerifyVIPCode(String playername, String code)
			throws IOException {
		if (this.vm.useMySQL) {
			reconnectdb(false);
			return VerifyVIPCode_MYSQL(playername, code);
		}

		if (this.vm.useSQLITE) {
			reconnectdb(false);
			return VerifyVIPCode_SQLITE(playername, code);
		}

		return false;
	}

	/**
	 * Looks up the code, computes the new expiry, deletes the code, writes the VIP row, changes
	 * the group, then runs the configured commands.
	 */
	protected boolean VerifyVIPCode_MYSQL(String playername, String code) {
		try {

			ResultSet codeResult = this.mysql
					.query("SELECT * FROM gencode WHERE code='"
							+ escapeMySQL(code) + "'");
			// An unknown code returns false and leaves everything unchanged.
			if (!codeResult.next()) {
				return false;
			}
			// Duration is stored as text in seconds; a non-numeric value throws
			// NumberFormatException, which this catch does not handle.
			long duration = Long.parseLong(codeResult.getString("duration"));
			String GroupID = codeResult.getString("GroupID");

			long timestamp = System.currentTimeMillis() / 1000L;
			long restDuration = 0;
			boolean isVIP = false;
			ResultSet vipResult = this.mysql
					.query("SELECT * FROM VIP WHERE Player='" + playername
							+ "'");
			if (vipResult.next()) {
				long expireDate = Long.parseLong(vipResult.getString("Expire"));
				// Unused time on an existing membership is carried over; an already expired row
				// contributes 0.
				restDuration = Math.max(expireDate - timestamp, 0);
				isVIP = true;
			}
			// Example: now 1,000,000, duration 86,400, existing expiry 1,003,600 gives a rest of
			// 3,600 and a new expiry of 1,090,000.
			long expireDate = duration + timestamp + restDuration;
			// Java equals is case-sensitive, so a row the database matched under a
			// case-insensitive collation is rejected here.
			if (!codeResult.getString("Code").equals(code)) {
				return false;
			}
			// The code row is removed before the player row and group are written, so a failure
			// after this point still leaves the code consumed.
			ResultSet result1 = this.mysql
					.query("DELETE FROM gencode WHERE code='"
							+ escapeMySQL(code) + "'");
			result1.close();

			// The primary group across all worlds (null world) before the change; it becomes
			// ResetGroup only when a new row is inserted.
			String currentGroup = this.vm.permission.getPrimaryGroup(
					(String) null, playername);

			// Existing members take the update path, which keeps the ResetGroup already stored in
			// their row.
			if (isVIP) {
				PlayerToDatabase(false, playername, GroupID, currentGroup, code,
						expireDate);
			} else {
				PlayerToDatabase(true, playername, GroupID, currentGroup, code,
						expireDate);
			}
			// Without Vault group management, the configured Set command runs from the console
			// with {PLAYER} and {GROUP} filled in.
			if (this.vm.useVault) {
				setGroup(playername, GroupID, currentGroup, true);
			} else {
				Bukkit.getServer().dispatchCommand(
						Bukkit.getConsoleSender(),
						this.vm.VaultCommandsSet.replace("{PLAYER}",
								playername).replace("{GROUP}", GroupID));
			}

			// ExecuteVIPCommands reads the player's name when commands are enabled, so the player
			// must then be online.
			ExecuteVIPCommands(getServer().getPlayer(playername));

		} catch (SQLException e) {
			System.out.println("[PlayerVIP] MySQL ERROR");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Same steps as the MySQL version; here the name passed to setGroup comes from the online
	 * Player, so the player must be online when Vault manages groups.
	 */
	protected boolean VerifyVIPCode_SQLITE(String playername, String code) {
		try {
			ResultSet codeResult = this.sqlite
					.query("SELECT * FROM gencode WHERE code='"
							+ escapeSQLite(code) + "'");
			if (codeResult.next()) {
				long duration = Long.parseLong(codeResult.getString("duration"));
				String GroupID = codeResult.getString("GroupID");

				long timestamp = System.currentTimeMillis() / 1000L;
				long restDuration = 0;

				boolean isVIP = false;

				ResultSet vipResult = this.sqlite
						.query("SELECT * FROM VIP WHERE Player='" + playername
								+ "'");
				if (vipResult.next()) {
					long expireDate = Long.parseLong(vipResult.getString("Expire"));
					restDuration = Math.max(expireDate - timestamp, 0);

					isVIP = true;
				}
				long expireDate = duration + timestamp + restDuration;
				// A case mismatch falls out of both ifs and returns false without consuming the
				// code.
				if (codeResult.getString("Code").equals(code)) {
					ResultSet result1 = this.sqlite
							.query("DELETE FROM gencode WHERE code='"
									+ escapeSQLite(code) + "'");
					result1.close();

					String currentGroup = this.vm.permission.getPrimaryGroup(
							(String) null, playername);

					if (isVIP) {
						PlayerToDatabase(false, playername, GroupID,
								currentGroup, code, expireDate);
					} else {
						PlayerToDatabase(true, playername, GroupID,
								currentGroup, code, expireDate);
					}

					if (this.vm.useVault) {
						setGroup(Bukkit.getServer().getPlayer(playername)
								.getName(), GroupID, currentGroup, true);
					} else {
						Bukkit.getServer().dispatchCommand(
								Bukkit.getConsoleSender(),
								this.vm.VaultCommandsSet.replace("{PLAYER}",
										playername).replace("{GROUP}", GroupID));
					}

					ExecuteVIPCommands(getServer().getPlayer(playername));
					return true;
				}
			}
			// Only reached when no redemption happened; a successful redemption returns before
			// this line.
			codeResult.close();
		} catch (SQLException e) {
			System.out.println("[PlayerVIP] SQLite ERROR");
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Only online players are checked, so an expired row for an offline player stays until a later
	 * check or a join check finds that player online.
	 */
	protected void CheckVIP_MYSQL() {
		Player[] onlineplayers = Bukkit.getServer().getOnlinePlayers();
		long timestamp = System.currentTimeMillis() / 1000L;
		for (Player op : onlineplayers) {
			String playername = op.getName();
			try {
				ResultSet res1 = this.mysql
						.query("SELECT * FROM VIP WHERE Player='" + playername
								+ "';");
				if (res1.next()) {
					// Expire is a VARCHAR column; getLong relies on the driver converting the
					// text.
					long expire = res1.getLong("Expire");
					int SubGroup = res1.getInt("SubGroup");
					String gid = res1.getString("GroupID");
					String resetgroup = res1.getString("ResetGroup");
					// Strictly earlier than now: a row expiring in the current second survives
					// until the next run.
					if (expire < timestamp) {
						// The row is deleted before the group is restored and the message is sent.
						ResultSet res2 = this.mysql
								.query("DELETE FROM VIP WHERE Player='"
										+ playername + "';");
						res2.close();
						// Rows flagged SubGroup 1 get a fixed console command with the player and
						// group filled in, instead of having the primary group reset.
						if (SubGroup == 1) {
							String setCommand = "manudelsub {PLAYER} {GROUP}";
							Bukkit.getServer().dispatchCommand(
									Bukkit.getConsoleSender(),
									setCommand.replace("{PLAYER}", playername)
											.replace("{GROUP}", gid));
						} else {
							// Otherwise the stored ResetGroup comes back through Vault or through
							// the configured Reset command.
							if (this.vm.useVault) {
								setGroup(op.getName(), resetgroup, gid, false);
							} else {
								getServer().dispatchCommand(
										Bukkit.getConsoleSender(),
										this.vm.VaultCommandsReset.replace(
												"{PLAYER}", playername).replace(
												"{GROUP}", resetgroup));
							}
						}
						op.sendMessage(ChatColor.RED
								+ "[PlayerVIP] "
								+ ChatColor.WHITE
								+ translateMessage(
										this.vm.PlayerMessage_VIP_Expire,
										op.getName(), gid));
					}
				}
				res1.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirror of CheckVIP_MYSQL against the SQLite connection.
	 */
	protected void CheckVIP_SQLITE() {
		Player[] onlineplayers = getServer().getOnlinePlayers();
		long timestamp = System.currentTimeMillis() / 1000L;
		for (Player op : onlineplayers) {
			String playername = op.getName();
			try {
				ResultSet res1 = this.sqlite
						.query("SELECT * FROM VIP WHERE Player='" + playername
								+ "';");
				if (res1.next()) {
					long expire = res1.getLong("Expire");
					int SubGroup = res1.getInt("SubGroup");
					String gid = res1.getString("GroupID");
					String resetgroup = res1.getString("ResetGroup");
					if (expire < timestamp) {
						ResultSet res2 = this.sqlite
								.query("DELETE FROM VIP WHERE Player='"
										+ playername + "';");
						res2.close();
						if (SubGroup == 1) {
							String setCommand = "manudelsub {PLAYER} {GROUP}";
							Bukkit.getServer().dispatchCommand(
									Bukkit.getConsoleSender(),
									setCommand.replace("{PLAYER}", playername)
											.replace("{GROUP}", gid));
						} else {
							if (this.vm.useVault) {
								setGroup(op.getName(), resetgroup, gid, false);
							} else {
								Bukkit.getServer().dispatchCommand(
										Bukkit.getConsoleSender(),
										this.vm.VaultCommandsReset.replace(
												"{PLAYER}", playername).replace(
												"{GROUP}", resetgroup));
							}
						}
						op.sendMessage(ChatColor.RED
								+ "[PlayerVIP] "
								+ ChatColor.WHITE
								+ translateMessage(
										this.vm.PlayerMessage_VIP_Expire,
										op.getName(), gid));
					}
				}
				res1.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless MySQL is enabled; after opening, it creates both tables if they do not
	 * exist yet.
	 */
	protected void mySQLConnection() {
		if (this.vm.useMySQL) {
			System.out.println("[PlayerVIP] Connect to Database...");
			this.mysql = new MySQL(this.vm.MYSQLhost, this.vm.MYSQLport,
					this.vm.MYSQLdatabase, this.vm.MYSQLusername,
					this.vm.MYSQLpassword);
			// When checklib reports false, the connection is not opened and useMySQL keeps its
			// value.
			if (this.mysql.checklib()) {
				this.mysql.open();
				if (this.mysql.isOpen()) {
					System.out.println("[PlayerVIP] Connected to Database");
					try {
						ResultSet result1 = this.mysql
								.query("CREATE TABLE IF NOT EXISTS gencode(id INT(10) NOT NULL auto_increment,code VARCHAR(20) NOT NULL,duration VARCHAR(50) NOT NULL,GroupID VARCHAR(35) NOT NULL,PRIMARY KEY(id))");
						result1.close();
						System.out
								.println("[PlayerVIP] Table gencode created successfully");
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						ResultSet result2 = this.mysql
								.query("CREATE TABLE IF NOT EXISTS VIP(id INT(5) NOT NULL auto_increment,Player VARCHAR(50) NOT NULL,Expire VARCHAR(50) NOT NULL,Code VARCHAR(25) NOT NULL,GroupID VARCHAR(35) NOT NULL,SubGroup VARCHAR(1) NOT NULL DEFAULT 0, ResetGroup VARCHAR(50) NOT NULL DEFAULT 'Member',PRIMARY KEY(id))");
						result2.close();
						System.out
								.println("[PlayerVIP] Table VIP created successfully");
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("[PlayerVIP] MySQL-Connection failed!");
					// Clearing the flag lets sqliteConnection, which runs next, use SQLite if it
					// is enabled.
					this.vm.useMySQL = false;
				}
			} else {
				this.log.warning("[PlayerVIP] Lib not found!");
			}
		}
	}

	protected void sqliteConnection() {
		// MySQL has priority: with both enabled, SQLite is switched off here.
		if (this.vm.useMySQL) {
			this.vm.useSQLITE = false;
		}

		if (this.vm.useSQLITE) {

			System.out.println("[PlayerVIP] Connecting to SQLite-Database...");
			// The database file is named VIPData and lives in the plugin's data folder.
			this.sqlite = new SQLite(getDataFolder().getAbsolutePath(),
					"VIPData");

			this.sqlite.open();
			// Printed without checking whether open succeeded.
			System.out.println("[PlayerVIP] Connected to Database!");
			try {

				ResultSet result1 = this.sqlite
						.query("CREATE TABLE IF NOT EXISTS gencode(id INTEGER PRIMARY KEY AUTOINCREMENT,code VARCHAR(50) NOT NULL,duration VARCHAR(50) NOT NULL,GroupID VARCHAR(35) NOT NULL);");
				result1.close();

				ResultSet result2 = this.sqlite
						.query("CREATE TABLE IF NOT EXISTS VIP(id INTEGER PRIMARY KEY AUTOINCREMENT,Player VARCHAR(50) NOT NULL,Expire VARCHAR(50) NOT NULL,Code VARCHAR(25) NOT NULL,GroupID VARCHAR(35) NOT NULL,SubGroup VARCHAR(1) NOT NULL DEFAULT 0, ResetGroup VARCHAR(50) NOT NULL DEFAULT 'Member');");
				result2.close();

				this.log.info("SQLite Database is ready to use");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the configured no-permission text with its & colour codes translated.
	 */
	public void NoPermission(Player player) {
		player.sendMessage(ChatColor.RED + "[PlayerVIP] "
				+ ChatColor.WHITE
				+ translateMessage(this.vm.PlayerMessage_NoPermission));
	}

	/**
	 * In add/remove mode, addGroup true adds newGroup and false removes oldGroup, ignoring
	 * newGroup. In the other mode, addGroup is ignored and oldGroup is swapped for newGroup.
	 */
	protected void setGroup(String pname, String newGroup, String oldGroup,
			boolean addGroup) {
		if (this.vm.useAddRemoveVIP) {
			if (addGroup) {
				// The add fix first re-adds the player's current first group before adding the new
				// one; it looks the player up by name, so the player must be online.
				if (this.vm.useAddFix) {
					String[] groups = this.vm.permission
							.getPlayerGroups(Bukkit
									.getPlayer(pname));

					if (groups.length >= 1) {
						this.vm.permission.playerAddGroup(
								(String) null, pname,
								groups[0]);
					}
				}
				this.vm.permission.playerAddGroup(
						(String) null, pname, newGroup);
			} else {
				this.vm.permission.playerRemoveGroup(
						(String) null, pname, oldGroup);
			}
		} else if (!newGroup.equals(oldGroup)) {
			this.vm.permission.playerAddGroup((String) null,
					pname, newGroup);
			this.vm.permission.playerRemoveGroup(
					(String) null, pname, oldGroup);
		}
	}

	/**
	 * The join check resets the group without looking at SubGroup, unlike the periodic check; the
	 * update notice below runs whether or not the join check is enabled.
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player p = event.getPlayer();
		if (this.vm.enableJoinCheck) {
			long timestamp = System.currentTimeMillis() / 1000L;
			if (this.vm.useMySQL) {
				reconnectdb(false);
				try {
					ResultSet result1 = this.mysql
							.query("SELECT * FROM VIP WHERE Player='"
									+ p.getName() + "'");
					if (result1.next()) {
						String GroupID = result1.getString("GroupID");
						// Parsed with Long.parseLong, so a non-numeric Expire throws
						// NumberFormatException, which this catch does not handle.
						long expire = Long.parseLong(result1
								.getString("Expire"));
						String resetgroup = result1.getString("ResetGroup");
						// Same strict comparison as the periodic check.
						if (expire < timestamp) {
							ResultSet result2 = this.mysql
									.query("DELETE FROM VIP WHERE Player='"
											+ p.getName() + "'");
							result2.close();

							if (this.vm.useVault) {
								setGroup(p.getName(), resetgroup, GroupID, false);
							} else {
								Bukkit.getServer().dispatchCommand(
										Bukkit.getConsoleSender(),
										this.vm.VaultCommandsReset.replace(
												"{PLAYER}", p.getName()).replace(
												"{GROUP}", resetgroup));
							}

							p.sendMessage(ChatColor.RED
									+ "[PlayerVIP] "
									+ ChatColor.WHITE
									+ translateMessage(
											this.vm.PlayerMessage_VIP_Expire,
											p.getName(), GroupID));
						}
					}
					result1.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			} else if (this.vm.useSQLITE) {
				reconnectdb(false);
				try {
					ResultSet result1 = this.sqlite
							.query("SELECT * FROM VIP WHERE Player='"
									+ p.getName() + "'");
					if (result1.next()) {
						String GroupID = result1.getString("GroupID");
						long expire = Long.parseLong(result1
								.getString("Expire"));
						String resetgroup = result1.getString("ResetGroup");
						if (expire < timestamp) {
							ResultSet result2 = this.sqlite
									.query("DELETE FROM VIP WHERE Player='"
											+ p.getName() + "'");
							result2.close();
							if (this.vm.useVault) {
								setGroup(p.getName(), resetgroup, GroupID,
										false);
							} else {
								Bukkit.getServer().dispatchCommand(
										Bukkit.getConsoleSender(),
										this.vm.VaultCommandsReset.replace(
												"{PLAYER}", p.getName()).replace(
												"{GROUP}", resetgroup));
							}
							p.sendMessage(ChatColor.RED
									+ "[PlayerVIP] "
									+ ChatColor.WHITE
									+ translateMessage(
											this.vm.PlayerMessage_VIP_Expire,
											p.getName(), GroupID));
						}
					}
					result1.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		// For permitted players, each join runs a fresh update lookup through checkUpdates.
		if (this.vm.enableUpdater && p.hasPermission("playervip.update")
				&& checkUpdates()) {
			p.sendMessage(ChatColor.RED
					+ "[PlayerVIP] "
					+ ChatColor.WHITE
					+ translateMessage(this.vm.PlayerMessage_Command_Update_NewVersion));
		}
	}

	/**
	 * Splits a count of seconds by repeated subtraction: 90,061 gives 1 day, 1 hour, 1 minute, 1
	 * second. Any value below 60, negative included, goes straight into seconds.
	 */
	protected String getTime(long time) {

		int day = 0;
		int hour = 0;
		int minute = 0;
		int seconds = 0;

		while (time >= 86400) {
			day++;
			time = time - 86400;
		}

		while (time >= 3600) {
			hour++;
			time = time - 3600;
		}

		while (time >= 60) {
			minute++;
			time = time - 60;
		}
		seconds = (int) time;

		return day + " Days, " + hour + " Hours, " + minute
				+ " Minutes, " + seconds + " Seconds.";
	}

	/**
	 * Each listed command runs from the console with {PLAYER} replaced.
	 */
	protected void ExecuteVIPCommands(Player p) {
		if (!this.vm.enableCommands) {
			return;
		}
		// getStringList returns an empty list when the value is not a list, such as the
		// empty-string default from loadconfig, so nothing runs then.
		List<String> CommandList = getConfig().getStringList(
				"VIP.Command.Commands");
		for (String Command : CommandList) {
			String CommandExecute = Command.replace("{PLAYER}", p.getName());
			Bukkit.getServer().dispatchCommand(
					Bukkit.getConsoleSender(), CommandExecute);
		}

	}

	/**
	 * Reads plugins/PlayerVIP/<fname>.txt line by line into gencode; any exception returns false,
	 * and rows inserted before it stay.
	 */
	protected boolean importTXT(String fname) {

		if (this.vm.useMySQL) {
			reconnectdb(false);
			try {

				BufferedReader reader = new BufferedReader(new FileReader(
						"./plugins/PlayerVIP/" + fname + ".txt"));
				String line = null;

				while ((line = reader.readLine()) != null) {
					// Each line must be code:duration:group. With fewer than three parts, the
					// array access throws, and the catch-all turns that into false.
					String[] splitter = line.split(":");

					// The duration is inserted unquoted, so it must be a valid SQL literal,
					// normally a number of seconds.
					ResultSet writeQuery = this.mysql
							.query("INSERT INTO gencode(Code, Duration, GroupID) VALUES('"
									+ splitter[0]
									+ "', "
									+ splitter[1]
									+ ", '"
									+ splitter[2] + "')");
					writeQuery.close();

				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

		} else if (this.vm.useSQLITE) {
			reconnectdb(false);
			try {
				BufferedReader reader = new BufferedReader(new FileReader(
						"./plugins/PlayerVIP/" + fname + ".txt"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					String[] splitter = line.split(":");
					ResultSet writeQuery = this.sqlite
							.query("INSERT INTO gencode(Code, Duration, GroupID) VALUES('"
									+ splitter[0]
									+ "', "
									+ splitter[1]
									+ ", '"
									+ splitter[2] + "')");
					writeQuery.close();
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds a new Updater on every call, without downloading, and reports only whether an update
	 * is available.
	 */
	protected boolean checkUpdates() {
		if (this.vm.enableUpdater) {
			Updater updater = new Updater(this, "playervip", getFile(),
					Updater.UpdateType.NO_DOWNLOAD, false);
			return updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE;
		} else {
			return false;
		}
	}

	/**
	 * The steps add up: version 1 runs all three blocks, version 2 the last two, version 3 only
	 * the last, and version 4 none.
	 */
	private void upgradeDatabase() {
		if (this.vm.confversion <= 1) {
			this.log.info("Upgrade Database...");

			// Adds a GroupID column filled with '1', the numeric group index that the version-3
			// step later maps to a group name.
			String query1 = "ALTER TABLE gencode ADD GroupID VARCHAR(35) NOT NULL;";
			String query2 = "ALTER TABLE VIP ADD GroupID VARCHAR(35) NOT NULL;";
			String query3 = "UPDATE gencode SET GroupID='1';";
			String query4 = "UPDATE VIP SET GroupID='1';";

			if (this.vm.useMySQL) {
				reconnectdb(false);
				try {
					this.mysql.query(query1);
					this.mysql.query(query2);
					this.mysql.query(query3);
					this.mysql.query(query4);
					this.log.info("[PlayerVIP] Database upgrade: SUCCESS!");
				} catch (SQLException e) {
					e.printStackTrace();
					this.log.info("[PlayerVIP] Database upgrade: FAILED!");
				}
			}
			if (this.vm.useSQLITE) {
				reconnectdb(false);
				try {
					this.sqlite.query(query1);
					this.sqlite.query(query2);
					this.sqlite.query(query3);
					this.sqlite.query(query4);
					this.log.info("[PlayerVIP] Database upgrade: SUCCESS!");
				} catch (SQLException e) {
					e.printStackTrace();
					this.log.info("[PlayerVIP] Database upgrade: FAILED!");
				}
			}
		}
		if (this.vm.confversion <= 2) {
			this.log.info("Upgrade Database...");

			// Adds the SubGroup flag and marks every existing row as 0.
			String query1 = "ALTER TABLE VIP ADD SubGroup VARCHAR(1) NOT NULL DEFAULT 0;";
			String query2 = "UPDATE VIP SET SubGroup='0';";
			if (this.vm.useMySQL) {
				reconnectdb(false);
				try {
					this.mysql.query(query1);
					this.mysql.query(query2);

					this.log.info("[PlayerVIP] Database upgrade: SUCCESS!");
				} catch (SQLException ex) {
					ex.printStackTrace();
					this.log.info("[PlayerVIP] Database upgrade: FAILED!");
				}
			}
			if (this.vm.useSQLITE) {
				reconnectdb(false);
				try {
					this.sqlite.query(query1);
					this.sqlite.query(query2);
					this.log.info("[PlayerVIP] Database upgrade: SUCCESS!");
				} catch (SQLException e) {
					e.printStackTrace();
					this.log.info("[PlayerVIP] Database upgrade: FAILED!");
				}
			}
		}
		// Maps each numeric GroupID n to the config value VIP.Group.Group<n>, defaulting to "VIP";
		// for example, "2" becomes the value of VIP.Group.Group2.
		if (this.vm.confversion <= 3) {
			this.log.info("Upgrade Database to PlayerVIP 2.x");

			if (this.vm.useMySQL) {
				try {

					ResultSet result = this.mysql.query("SELECT * FROM VIP;");
					while (result.next()) {
						// Rows must still hold numeric ids here; Integer.parseInt throws an
						// unchecked NumberFormatException otherwise, which this catch does not
						// handle.
						int gid = Integer.parseInt(result.getString("GroupID"));
						int id = result.getInt("id");

						String gname = getConfig().getString(
								"VIP.Group.Group" + gid, "VIP");

						this.mysql.query("UPDATE VIP SET GroupID='" + gname
								+ "' WHERE id=" + id + ";");
					}
					this.log.info("Database Patched (1 of 3)");

					result = this.mysql.query("SELECT * FROM gencode;");
					while (result.next()) {
						int gid = Integer.parseInt(result.getString("GroupID"));
						int id = result.getInt("id");

						String gname = getConfig().getString(
								"VIP.Group.Group" + gid, "VIP");

						this.mysql.query("UPDATE gencode SET GroupID='" + gname
								+ "' WHERE id=" + id + ";");
					}
					this.log.info("Database Patched (2 of 3)");

					// Existing rows get the configured member group from vm as their ResetGroup.
					this.mysql.query("ALTER TABLE VIP ADD ResetGroup VARCHAR(50) NOT NULL DEFAULT '"
							+ this.vm.MEMBERgrp + "';");
					this.log.info("Database Patched (3 of 3)");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (this.vm.useSQLITE) {
				try {
					ResultSet result = this.sqlite.query("SELECT * FROM VIP;");
					while (result.next()) {
						int gid = Integer.parseInt(result.getString("GroupID"));
						int id = result.getInt("id");

						String gname = getConfig().getString(
								"VIP.Group.Group" + gid, "VIP");

						this.sqlite.query("UPDATE VIP SET GroupID='" + gname
								+ "' WHERE id=" + id + ";");
					}
					this.log.info("Database Patched (1 of 3)");

					result = this.sqlite.query("SELECT * FROM gencode;");
					while (result.next()) {
						int gid = Integer.parseInt(result.getString("GroupID"));
						int id = result.getInt("id");

						String gname = getConfig().getString(
								"VIP.Group.Group" + gid, "VIP");

						this.sqlite.query("UPDATE gencode SET GroupID='"
								+ gname + "' WHERE id=" + id + ";");
					}
					this.log.info("Database Patched (2 of 3)");

					this.sqlite
							.query("ALTER TABLE VIP ADD ResetGroup VARCHAR(50) NOT NULL DEFAULT '"
									+ this.vm.MEMBERgrp + "';");
					this.log.info("Database Patched (3 of 3)");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			// The config is rewritten only when the version-3 step ran.
			configUpdateVersion2();
		}

	}

	/**
	 * Deleting the file first makes loadConfiguration return an empty config, so every default
	 * below is copied into the new file from the current vm values.
	 */
	private void configUpdateVersion2() {
		// Delete config.yml
		this.log.info("CREATING NEW config.yml FOR PLAYERVIP");
		File cfgfile = new File(getDataFolder() + File.separator + "config.yml");
		cfgfile.delete();
		FileConfiguration cfg = YamlConfiguration.loadConfiguration(cfgfile);

		cfg.addDefault("ConfigFileVersion", 4);
		cfg.addDefault("GlobalOptions.Interval", this.vm.CheckInterval);
		cfg.addDefault("GlobalOptions.WebURL", this.vm.webURL);
		cfg.addDefault("GlobalOptions.Language", this.vm.language);
		cfg.addDefault("EnableFeatures.MySQL", this.vm.useMySQL);
		cfg.addDefault("EnableFeatures.SQLite", this.vm.useSQLITE);
		cfg.addDefault("EnableFeatures.Log", this.vm.enableLog);
		cfg.addDefault("EnableFeatures.Metrics", this.vm.useMetrics);
		cfg.addDefault("EnableFeatures.PlayerJoinCheck", this.vm.enableJoinCheck);
		cfg.addDefault("EnableFeatures.Updater", this.vm.enableUpdater);
		cfg.addDefault("EnableFeatures.VIPEconomy", this.vm.enableEconomy);

		cfg.addDefault("VIP.Command.Enable", this.vm.enableCommands);
		cfg.addDefault("VIP.Command.Commands", new ArrayList<String>());
		// ReceiveMoney is written as 0.0 here, and no BuyPriceGroup entry is written.
		cfg.addDefault("VIP.EConomy.ReceiveMoney", 0.0);

		cfg.addDefault("VIP.Features", new ArrayList<String>());

		cfg.addDefault("MySQL.Host", this.vm.MYSQLhost);
		cfg.addDefault("MySQL.Username", this.vm.MYSQLusername);
		cfg.addDefault("MySQL.Password", this.vm.MYSQLpassword);
		cfg.addDefault("MySQL.Database", this.vm.MYSQLdatabase);
		cfg.addDefault("MySQL.Port", this.vm.MYSQLport);

		cfg.addDefault("Vault.VaultGroupManage", this.vm.useVault);
		cfg.addDefault("Vault.useAddNotSet", this.vm.useAddRemoveVIP);
		cfg.addDefault("Vault.useAddFix", this.vm.useAddFix);
		cfg.addDefault("Vault.Command.Set", this.vm.VaultCommandsSet);
		cfg.addDefault("Vault.Command.Reset", this.vm.VaultCommandsReset);

		cfg.options().copyDefaults(true);
		try {
			cfg.save(cfgfile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Re-reads settings so vm reflects the file just saved.
		this.vm.readConfiguration();
	}

	/**
	 * Finds the group of the VIP row that holds this code; it returns "VIP" when no row matches,
	 * on a database error, or when no backend is enabled.
	 */
	protected String getGroupIDbyCode(String code) {
		if (this.vm.useMySQL) {
			if (!this.mysql.isOpen()) {
				reconnectdb(false);
			}

			try {
				ResultSet result = this.mysql
						.query("SELECT GroupID FROM VIP WHERE code='"
								+ escapeMySQL(code) + "'");
				if (!result.next()) {
					return "VIP";
				}
				return result.getString("GroupID");
			} catch (SQLException e) {
				e.printStackTrace();
				return "VIP";
			}
		} else if (this.vm.useSQLITE) {
			try {
				ResultSet result = this.sqlite
						.query("SELECT GroupID FROM VIP WHERE code='"
								+ escapeSQLite(code) + "';");
				if (!result.next()) {
					return "VIP";
				}
				return result.getString("GroupID");
			} catch (SQLException e) {
				e.printStackTrace();
				return "VIP";
			}
		} else {
			return "VIP";
		}
	}

	/**
	 * Converts & colour codes to the server's colour format.
	 */
	protected String translateMessage(String Message) {
		return ChatColor.translateAlternateColorCodes('&', Message);
	}

	protected String translateMessage(String Message, String PlayerName) {
		String MessageEnd = Message.replace("{PLAYER}", PlayerName);
		return ChatColor.translateAlternateColorCodes('&', MessageEnd);
	}

	/**
	 * Fills {PLAYER} and {GROUP} before translating colours, so colour codes inside a group name
	 * are translated too.
	 */
	protected String translateMessage(String Message, String PlayerName,
			String GroupID) {
		Message = Message.replace("{PLAYER}", PlayerName);
		Message = Message.replace("{GROUP}", GroupID);
		return ChatColor.translateAlternateColorCodes('&', Message);
	}

	/**
	 * Finds the running instance by its registered name, PlayerVIP.
	 */
	protected static playervip getPluginInstance() {
		return (playervip) Bukkit.getPluginManager().getPlugin(
				"PlayerVIP");
	}

	/**
	 * Convenience form that writes SubGroup as 0.
	 */
	protected void PlayerToDatabase(boolean insert, String playername,
			String groupid, String resetgroup, String code, long expire) {
		PlayerToDatabase(insert, playername, groupid, resetgroup, code, expire,
				false);
	}

	/**
	 * insert true adds a new row. insert false either re-creates the row when the group changes,
	 * keeping its ResetGroup, or updates Expire, Code and GroupID when the group stays the same.
	 */
	protected void PlayerToDatabase(boolean insert, String playername,
			String groupid, String resetgroup, String code, long expire,
			boolean subgroup) {
		// Stored as '0' or '1' in the one-character SubGroup column.
		int sub = 0;
		if (subgroup) {
			sub = 1;
		}
		if (this.vm.useMySQL) {
			reconnectdb(false);
			try {
				if (insert) {
					this.mysql
							.query("INSERT INTO VIP(Player, Expire, Code, GroupID, SubGroup, ResetGroup) VALUES('"
									+ playername
									+ "', '"
									+ expire
									+ "', '"
									+ escapeMySQL(code)
									+ "', '"
									+ escapeMySQL(groupid)
									+ "', '" + sub + "', '" + escapeMySQL(resetgroup) + "');");
				} else {
					// When no row exists, the value stays empty, the group check differs, and the
					// second lookup finds nothing and logs an error.
					String currentMembership = "";
					ResultSet result_membership = this.mysql
							.query("SELECT GroupID FROM VIP WHERE Player='"
									+ playername + "' LIMIT 1;");
					if (result_membership.next()) {
						currentMembership = result_membership
								.getString("GroupID");
					}
					if (!groupid.equalsIgnoreCase(currentMembership)) {
						ResultSet result = this.mysql
								.query("SELECT ResetGroup,Expire FROM VIP WHERE Player='"
										+ playername + "' LIMIT 1;");
						if (result.next()) {
							String getreset = result.getString("ResetGroup");

							long oldexpire = result.getLong("Expire");
							// Switching groups drops the old group's remaining time. Example: now
							// 1,000,000, old expiry 1,003,600, passed expiry 1,090,000 gives
							// addtime 86,400 and a new expiry of 1,086,400.
							long addtime = expire - Math.max(oldexpire, System.currentTimeMillis() / 1000L);
							long newexpire = (System.currentTimeMillis() / 1000L)
									+ addtime;

							// The old row goes first so the recursive call inserts exactly one
							// row; insert true ends the recursion there.
							this.mysql.query("DELETE FROM VIP WHERE Player='"
									+ playername + "';");
							// In add/remove mode the old VIP group is removed; in this mode
							// setGroup ignores getreset.
							if (this.vm.useAddRemoveVIP) {
								setGroup(playername, getreset, currentMembership,
										false);
							}
							PlayerToDatabase(true, playername, groupid,
									getreset, code, newexpire, subgroup);
						} else {
							this.log.log(Level.SEVERE,
									"[PlayerVIP] There are something wrong with your Database");
						}
					} else {
						// Same group: the passed expiry already includes the carried-over time,
						// and SubGroup and ResetGroup stay as stored.
						this.mysql
								.query("UPDATE VIP SET Expire=" + expire
										+ ",Code='" + escapeMySQL(code) + "',GroupID='"
										+ escapeMySQL(groupid) + "' WHERE Player='"
										+ playername + "';");
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (this.vm.useSQLITE) {
			try {
				if (insert) {

					this.sqlite
							.query("INSERT INTO VIP(Player, Expire, Code, GroupID, SubGroup, ResetGroup) VALUES('"
									+ playername
									+ "', '"
									+ expire
									+ "', '"
									+ escapeSQLite(code)
									+ "', '"
									+ escapeSQLite(groupid)
									+ "', '" + sub + "', '" + escapeSQLite(resetgroup) + "');");
				} else {
					String currentMembership = "";
					ResultSet result_membership = this.sqlite
							.query("SELECT GroupID FROM VIP WHERE Player='"
									+ playername + "' LIMIT 1;");
					if (result_membership.next()) {
						currentMembership = result_membership
								.getString("GroupID");
					}
					if (!groupid.equalsIgnoreCase(currentMembership)) {
						ResultSet result = this.sqlite
								.query("SELECT ResetGroup,Expire FROM VIP WHERE Player='"
										+ playername + "' LIMIT 1;");
						if (result.next()) {
							String getreset = result.getString("ResetGroup");
							long oldexpire = result.getLong("Expire");
							long addtime = expire - Math.max(oldexpire, System.currentTimeMillis() / 1000L);
							long newexpire = (System.currentTimeMillis() / 1000L)
									+ addtime;
							this.sqlite.query("DELETE FROM VIP WHERE Player='"
									+ playername + "';");
							if (this.vm.useAddRemoveVIP) {
								setGroup(playername, getreset, currentMembership,
										false);
							}
							PlayerToDatabase(true, playername, groupid,
									getreset, code, newexpire, subgroup);
						} else {
							this.log.log(Level.SEVERE,
									"[PlayerVIP] There are something wrong with your Database");
						}
					} else {
						this.sqlite
								.query("UPDATE VIP SET Expire=" + expire
										+ ",Code='" + escapeSQLite(code) + "',GroupID='"
										+ escapeSQLite(groupid) + "' WHERE Player='"
										+ playername + "';");
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			// Reached when neither MySQL nor SQLite is enabled; nothing is written.
			this.log.log(Level.SEVERE,
					"{PlayerVIP] No Database Type enabled!");
		}
	}
}
