/*
 * Routes each /vip subcommand through one long if-chain, with one chain for players and a second
 * for every other sender. Player branches check a playervip.* permission before acting; the
 * console chain performs no permission checks at all. Membership is a VIP table row holding a
 * Player name and an Expire time in Unix seconds, reached through the plugin's mysql or sqlite
 * handle according to the useMySQL and useSQLITE flags. Day counts typed by the user are turned
 * into seconds and added either to now or to a still-running expiry, so grants and purchases
 * stack. Rows are then written through PlayerToDatabase, and groups are changed by setGroup or a
 * dispatched console command.
 */
package de.cysavik.playervip;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Keeps no state of its own besides the plugin reference, and reads every database handle, flag
 * and message template through it at call time. A reload that replaces the connection is therefore
 * seen by the next command without rebuilding this executor.
 */
public class VIPCmdHandler implements CommandExecutor {

	/**
	 * Plugin instance that owns the config, the database handles and the helper methods every
	 * branch calls; it is assigned once in the constructor.
	 */
	private playervip vip;

	// Command Handler::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	/** Key: vip help
	 *  Key: vip info
	 *	Key: vip reload
	 *	Key: vip setvip
	 *	Key: vip setsub
	 *	Key: vip status
	 *	Key: vip generate
	 *	Key: vip buy
	 *	Key: vip import
	 *	Key: vip list
	 *
	 */
	protected VIPCmdHandler(playervip plugin) {
		// The constructor is protected, so only code in this package or a subclass can create the
		// executor.
		this.vip = plugin;
	}

	/**
	 * Prepares a value for a single-quoted MySQL string literal by doubling backslashes and then
	 * single quotes. For example, a\'b becomes a\\''b. Quote doubling adds no backslashes, so the
	 * second replace cannot disturb the result of the first.
	 */
	private static String escapeMySQL(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * SQLite treats a backslash as an ordinary character inside string literals, so only single
	 * quotes are doubled here; it's becomes it''s.
	 */
	private static String escapeSQLite(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Returns true when the command was handled, even if the only result was an error message.
	 * Returning false makes Bukkit also print the usage from plugin.yml. That happens for code
	 * with a wrong argument count, player setvip or setsub without a database, import without
	 * permission, list without any database, and any label or console subcommand matched by no
	 * branch.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandlabel, String[] args) {

		// Player senders get the permission-checked chain. Any other sender, such as the console
		// or a command block, goes to the else chain, which has no hasPermission calls.
		if (sender instanceof Player) {
			Player player = (Player) sender;

			// VIP-Command
			if (commandlabel.equalsIgnoreCase("vip")) {

				// A bare /vip shows the version banner; the same banner is printed again further
				// down for a subcommand that no branch recognises.
				if(args.length<1){
					player.sendMessage(ChatColor.GREEN + "########## PlayerVIP ###########");
					player.sendMessage(ChatColor.GREEN + "##### by exampledev at DevBukkit #####");
					player.sendMessage(ChatColor.GREEN + "########## Version: " + vip.vm.versionPlugin + " ##########");
					player.sendMessage(ChatColor.GREEN + "###############################");
					return true;
				}

				// Commands:

				//vip help
				if (args[0].equalsIgnoreCase("help")) {
					player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Help_Line1));
					player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Help_Line2));
					player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Help_Line3));
					player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Help_Line4));
					player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Help_Line5));
					// The web address is sent exactly as configured, without passing through
					// translateMessage like the surrounding help lines.
					player.sendMessage(vip.vm.webURL);
					player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Help_Line7));
					return true;
				}


				//vip info
				if (args[0].equalsIgnoreCase("info")) {

					try {

						// config.yml is read straight from disk on every call instead of using the
						// plugin's cached config, so edits to VIP.Features show up without a
						// reload.
						File conf = new File(vip.getDataFolder(), "config.yml");
						FileConfiguration cfg = new YamlConfiguration();

						// The charset is fixed to UTF-8 when loading, so the result does not
						// depend on the platform's default encoding.
						cfg.loadFromString(Files.toString(conf, Charset.forName("UTF-8")));

						List<String> VIPFeatures = cfg.getStringList("VIP.Features");

						for(String message : VIPFeatures){
							// With '§' as the alternate character, only codes already written with
							// the section sign are recognised; lines that use '&' are sent with
							// the ampersands as written.
							player.sendMessage(ChatColor.translateAlternateColorCodes('§', message));
						}

					} catch (IOException e) {
						// A missing or unparsable file is only printed to the server console. The
						// player sees nothing, and the command still counts as handled.
						e.printStackTrace();
					} catch (InvalidConfigurationException ex) {
						ex.printStackTrace();
					}

					return true;
				}

				//vip reload
				if (args[0].equalsIgnoreCase("reload")) {
					if(player.hasPermission("playervip.reload")){
						vip.reloadConfig();
						// useMySQL is tested only after readConfiguration has run, so the freshly
						// read setting decides whether the MySQL connection is rebuilt; the SQLite
						// handle is not touched by a reload.
						vip.vm.readConfiguration();

						if(vip.vm.useMySQL){
							// An open connection is closed and the handle set to null before
							// mySQLConnection runs, so the connection is built from scratch; the
							// isOpen test keeps close from running on a handle that is already
							// closed.
							if(vip.mysql.isOpen()){
								vip.mysql.close();
							}
							vip.mysql = null;
							vip.mySQLConnection();
						}
						player.sendMessage(vip.vm.PlayerMessage_Command_Reload_Message);
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				//vip code
				if(args[0].equalsIgnoreCase("code")){
					// Redeems a code for the sender only: /vip code <code>. VerifyVIPCode decides
					// whether the code is accepted, and the group shown in the reply is looked up
					// from the same code afterwards.
					String playername = player.getName();
					if(args.length==2){
						String code = args[1];
						try {
							boolean answer = vip.VerifyVIPCode(playername,code);
							if(answer){
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_VIP_getVIP,playername,vip.getGroupIDbyCode(code)));
								// The reward is paid only when economy is enabled. The deposit is
								// the fixed EconomyReceiveMoney amount and does not depend on the
								// code or its group.
								if(vip.vm.enableEconomy){
									vip.vm.economy.depositPlayer(playername,vip.vm.EconomyReceiveMoney);
								}
							}else{
								// The code is appended to the template before translation, so the
								// template and the code are translated together as one string.
								player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_VIP_InvalidCode+code));
							}
						} catch (IOException e) {
							// An IOException during verification is written only to standard
							// output. The player gets no reply, and the branch still returns true.
							System.out.println("Error: Cant connect to Server!");
						}

						return true;
					}else{
						player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Code_WrongUsage));
					}
					// Reached only on a wrong argument count, after the usage message; returning
					// false makes Bukkit print the plugin.yml usage as well.
					return false;
				}

				//vip generate
				if (args[0].equalsIgnoreCase("generate")) {
					if(player.hasPermission("playervip.generate")){

						// With MySQL the connection must already be open; with SQLite no check is
						// made. reconnectdb(false) then runs for either database before any code
						// is generated.
						if((vip.vm.useMySQL && vip.mysql.isOpen()) || vip.vm.useSQLITE){

							vip.reconnectdb(false);

							// Four arguments mean /vip generate <group> <days> <count>. The days
							// are turned into seconds, so 30 days gives 30*86400 = 2592000, and
							// that same duration string is passed to GenerateVIP once for each
							// code.
							if (args.length == 4) {

								try {
									int codeCount = Integer.parseInt(args[3]);
									String GroupID = args[1];
									long timeLong = Long.parseLong(args[2]) * 24 * 60 * 60;
									// A count of zero or less skips the loop, so no code is made
									// and no message is sent.
									for (int i = 0; i < codeCount; i++) {
										String time = String.valueOf(timeLong);
										String generatedCode = vip.GenerateVIP(time, GroupID);
										player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.GREEN + generatedCode);
									}
								}catch(NumberFormatException e){
									player.sendMessage(ChatColor.RED + "[PlayerVIP] "+ ChatColor.WHITE +  vip.translateMessage(vip.vm.PlayerMessage_Command_Generate_NotANumber));
								}
								return true;

							} else if (args.length == 3) {

								try {
									long timeLong = Long.parseLong(args[2]) * 24 * 60 * 60;
									String GroupID = args[1];
									String time = String.valueOf(timeLong);
									String generatedCode = vip.GenerateVIP(time, GroupID);
									player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.GREEN + generatedCode);
								}catch(NumberFormatException e){
									player.sendMessage(ChatColor.RED + "[PlayerVIP] "+ ChatColor.WHITE +  vip.translateMessage(vip.vm.PlayerMessage_Command_Generate_NotANumber));
								}
								return true;
							}else{
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Generate_WrongUsage));
							}
							return true;
						}else{
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_NoDatabase));
						}
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				//vip setvip
				if (args[0].equalsIgnoreCase("setvip")) {
					if(player.hasPermission("playervip.setvip")){
						// Only the configured flags are checked here, not whether the MySQL
						// connection is open. reconnectdb(false) runs only once the argument count
						// is right: /vip setvip <player> <group> <days>.
						if(vip.vm.useMySQL || vip.vm.useSQLITE){
							if (args.length == 4) {
								vip.reconnectdb(false);
								// Both lookups are made. The online Player is used only to message
								// the target, while every database and group call uses the
								// OfflinePlayer's name, so an offline target can still be granted
								// VIP.
								Player target = Bukkit.getServer().getPlayer(args[1]);
								OfflinePlayer targetoffline = Bukkit.getOfflinePlayer(args[1]);
								boolean PlayerOnline = true;
								// When the target is offline, the OfflinePlayer stands in. A null
								// from that lookup is the only not-found path.
								if (target == null) {
									// player not online, fall back to the offline player
									PlayerOnline = false;
									if (targetoffline == null) {
										player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_PlayerNotFound,args[1]));
										return true;
									}
								}
								// Days are turned into seconds, and a new record expires at now
								// plus that duration; for example, now = 1,000,000 with 2 days
								// gives 1,000,000 + 172,800 = 1,172,800.
								long timeadd = Long.parseLong(args[3]) * 24 * 60 * 60;
								String GroupID = args[2];
								long timenow = (System.currentTimeMillis() / 1000L);
								long expireLong = timeadd + timenow;
								String expire = String.valueOf(expireLong);
								// inDB records whether either database already held a row, which
								// decides between updating that row and inserting a new one below.
								boolean inDB = false;
								try {
									// Add user to DB or edit
									ResultSet result1;
									if(vip.vm.useMySQL){
										result1 = vip.mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(targetoffline.getName()) + "'");
										if (result1.next()) {
											long oldExpire = Long.parseLong(result1.getString("Expire"));
											// An existing record is extended from whichever is
											// later, its old expiry or now. Time still left is
											// kept, and a lapsed record restarts from now. With
											// now = 1,000,000 and 2 days: old 1,100,000 gives
											// 1,272,800, and old 900,000 gives 1,172,800.
											long expireDate = Math.max(oldExpire, timenow) + timeadd;
											// false is passed because a row already exists; true
											// is passed below when none does. The primary group is
											// read now, before any group change, and SetByAdmin
											// marks the source of the grant.
											vip.PlayerToDatabase(false, targetoffline.getName(), GroupID, vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName()),
													"SetByAdmin", expireDate);
											inDB = true;
										}
									}else{
										result1 = vip.sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(targetoffline.getName()) + "'");
										if (result1.next()) {
											long oldExpire = Long.parseLong(result1.getString("Expire"));
											long expireDate = Math.max(oldExpire, timenow) + timeadd;
											vip.PlayerToDatabase(false, targetoffline.getName(), GroupID, vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName()),
													"SetByAdmin", expireDate);
											inDB = true;
										}
									}

									// Only when no row matched is a fresh row written, with the
									// expiry measured from now rather than from an old record.
									if (!inDB) {
										String currentGroup = vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName());
										vip.PlayerToDatabase(true, targetoffline.getName(), GroupID, currentGroup, "SetByAdmin", expireLong);
									}

									// PermissionSystem
									if (PlayerOnline) {
										target.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_VIP_getVIP,target.getName(),GroupID));
									}
									player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_SetVIP_AdminMessage,targetoffline.getName(),GroupID));

									// Vault used?
									if(vip.vm.useVault){
										String currentGroupNEW = vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName());
										vip.setGroup(targetoffline.getName(), GroupID, currentGroupNEW, true);
									}else{
										Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
												vip.vm.VaultCommandsSet.replace("{PLAYER}",targetoffline.getName()).replace("{GROUP}",GroupID));
									}
								} catch (SQLException e1) {
									// An SQL error skips the messages and the group change that
									// follow it; the error is only printed to the console.
									e1.printStackTrace();
								}
								return true;
							} else {
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_SetVIP_WrongUsage));
							}
							return true;
						}else{
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_NoDatabase));
							return false;
						}
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				//vip setsub
				if (args[0].equalsIgnoreCase("setsub")) {
					// setsub shares the playervip.setvip permission with setvip and takes the same
					// arguments: /vip setsub <player> <group> <days>.
					if (player.hasPermission("playervip.setvip")) {
						if(vip.vm.useMySQL || vip.vm.useSQLITE) {
							if (args.length == 4) {
								// The GroupManager plugin must be enabled, because the group is
								// applied through its manuaddsub console command. This check runs
								// before any database work.
								if (!vip.getServer().getPluginManager().isPluginEnabled("GroupManager")) {
									player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_SetSub_NoPluginFound));
									return true;
								}
								vip.reconnectdb(false);
								Player target = Bukkit.getServer().getPlayer(args[1]);
								OfflinePlayer targetoffline = Bukkit.getOfflinePlayer(args[1]);
								boolean PlayerOnline = true;
								if (target == null) {
									// player not online, fall back to the offline player
									PlayerOnline = false;
									if (targetoffline == null) {
										player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_PlayerNotFound,args[1]));
										return true;
									}
								}
								long timeadd = Long.parseLong(args[3]) * 24 * 60 * 60;
								String GroupID = args[2];
								long timenow = (System.currentTimeMillis() / 1000L);
								long expireLong = timeadd + timenow;

								try {
									// Add user to DB or edit
									if(vip.vm.useMySQL){
										boolean inDB = false;
										ResultSet result1 = vip.mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(targetoffline.getName()) + "'");
										if (result1.next()) {
											long oldExpire = Long.parseLong(result1.getString("Expire"));
											long expireDate = Math.max(oldExpire, timenow) + timeadd;
											vip.PlayerToDatabase(false, targetoffline.getName(), GroupID, vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName()),
													"SetByAdmin", expireDate, true);
											inDB = true;
										}
										if (!inDB) {
											String currentGroup = vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName());
											vip.PlayerToDatabase(true, targetoffline.getName(), GroupID, currentGroup, "SetByAdmin", expireLong,true);
										}
									}else{
										boolean inDB = false;
										ResultSet result1 = vip.sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(targetoffline.getName()) + "'");
										if (result1.next()) {
											long oldExpire = Long.parseLong(result1.getString("Expire"));
											long expireDate = Math.max(oldExpire, timenow) + timeadd;
											vip.PlayerToDatabase(false, targetoffline.getName(), GroupID, vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName()),
													"SetByAdmin", expireDate, true);
											inDB = true;
										}
										if (!inDB) {
											String currentGroup = vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName());
											vip.PlayerToDatabase(true, targetoffline.getName(), GroupID, currentGroup, "SetByAdmin", expireLong,true);
										}
									}

									// PermissionSystem
									if (PlayerOnline) {
										// The target's notice here is fixed English text, not a
										// translated template as in setvip.
										target.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "You are now " + GroupID + ".");
									}
									player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_SetVIP_AdminMessage,targetoffline.getName(),GroupID));
									// Unlike setvip, the group is always added through manuaddsub,
									// whatever useVault is set to, and the primary group is not
									// passed to setGroup.
									String setCommand = "manuaddsub {PLAYER} {GROUP}";
									Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
											setCommand.replace("{PLAYER}",targetoffline.getName()).replace("{GROUP}",GroupID));
								} catch (SQLException e1) {
									e1.printStackTrace();
								}
								return true;
							} else {
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_SetSub_WrongUsage));
							}
							return true;
						}else{
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_NoDatabase));
							return false;
						}
					} else {
						vip.NoPermission(player);
					}
					return true;
				}

				//vip status
				if(args[0].equalsIgnoreCase("status")){
					// Without an argument the sender's own record is shown; with one, any player's
					// record is shown, under the same playervip.status permission.
					if(player.hasPermission("playervip.status")){

						if(vip.vm.useMySQL || vip.vm.useSQLITE){
							vip.reconnectdb(false);
							String playername="";

							if(args.length==1){
								playername=player.getName();
							}else{
								OfflinePlayer target = vip.getServer().getOfflinePlayer(args[1]);
								if(target==null){
									player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_PlayerNotFound,args[1]));
									return true;
								}else{
									playername = target.getName();
								}
							}

							long timestamp = (System.currentTimeMillis() / 1000L);

							// expire stays 0 when no row is found. A purged row also holds 0, so
							// both cases are reported as not VIP.
							long expire=0;

							if(vip.vm.useMySQL){
								try {
									ResultSet result = vip.mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(playername) + "'");

									if (result.next()) {
										expire = result.getLong("Expire");
										result.close();
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}else{
								try {
									ResultSet result = vip.sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(playername) + "'");

									if (result.next()) {
										expire = result.getLong("Expire");
										result.close();
									}
								} catch (SQLException e) {
									e.printStackTrace();
									player.sendMessage(ChatColor.RED + "[PlayerVIP] An Error occured while executing this command.");
									return true;
								}
							}
							if(expire==0){
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Status_NoVIP,playername));
								return true;
							}
							// getTime receives the remaining seconds, which are negative for a
							// record that has lapsed but not yet been purged; for example, expire
							// 1,000 and now 1,500 passes -500.
							String remainingTime = vip.getTime(expire-timestamp);
							// Expire is stored in seconds, while Date wants milliseconds, hence
							// the multiplication by 1000.
							Date date = new Date(expire*1000L);
							// format of the date
							SimpleDateFormat sdf = new SimpleDateFormat();
							// The no-argument SimpleDateFormat uses the default locale's short
							// date and time pattern. Setting GMT makes the printed time match the
							// 'GMT+0' suffix added below.
							sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
							String dateString = sdf.format(date);

							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Status_ExpireDate) + dateString +" GMT+0");
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Status_ExpireIn) + remainingTime);
						}else{
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_NoDatabase));
						}
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				//vip buy <Group> <Time>
				if(args[0].equalsIgnoreCase("buy")){
					if(player.hasPermission("playervip.buyvip")){
						// Buying needs both economy support and a database; otherwise the player
						// gets the buy-disabled message. Usage: /vip buy <group> <days>.
						if(vip.vm.enableEconomy && (vip.vm.useMySQL || vip.vm.useSQLITE)){

							if(args.length!=3){
								player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Buy_InvalidArguments));
								return true;
							}

							String buyGroup = args[1];
							// The value read is a price per day from
							// VIP.EConomy.BuyPriceGroup.<group>, with the group name as typed. The
							// -1 default marks a group without a price, while a configured price
							// of 0 passes the check and makes the group free.
							double price = vip.getConfig().getDouble("VIP.EConomy.BuyPriceGroup." + buyGroup, -1D);

							if(price<0){
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Buy_InvalidGroup, player.getName(),buyGroup));
								return true;
							}

							long timestamp = (System.currentTimeMillis() / 1000L);

							int days=0;

							try{
								 // Zero or negative days are turned into the same
								 // NumberFormatException as non-numeric text, so both get the
								 // not-a-valid-number reply.
								 days = Integer.parseInt(args[2]);
								 if(days<=0){
									 throw new NumberFormatException();
								 }
							}catch(NumberFormatException e){
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.GREEN + args[2]+" is not a valid Number!");
								return true;
							}

							// The total cost is days times the daily price, so 7 days at 2.5 costs
							// 17.5. The balance must be at least that for the purchase to go
							// ahead.
							double dayPrice = days * price;

							double PlayerMoney = vip.vm.economy.getBalance(player.getName());

							if(PlayerMoney >=dayPrice){

								if(vip.vm.useMySQL){
									// The reconnect runs only after the balance check, right
									// before the lookup, so a player who cannot pay never triggers
									// it.
									vip.reconnectdb(false);
									try {
										ResultSet result1 = vip.mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(player.getName()) + "'");
										boolean NotInDB = true;

										if(result1.next()) {
											// player already has VIP: add days to current VIP Duration
											long ExpireDate = Long.parseLong(result1.getString("Expire"));
											// The new expiry is now plus the bought days plus
											// whatever time is still left, with the leftover
											// clamped at zero, which equals max(old, now) + days.
											// For example, expire 1,300,000, now 1,000,000 and 7
											// days give 1,000,000 + 604,800 + 300,000 = 1,904,800.
											long restDuration = Math.max(ExpireDate-timestamp, 0);
											long setExpire = timestamp + (days*24*60*60) + restDuration;
											vip.PlayerToDatabase(false, player.getName(), buyGroup, vip.vm.permission.getPrimaryGroup((String)null,player.getName()), "EConomy", setExpire);
											NotInDB = false;
										}
										if(NotInDB){
											long setExpire = timestamp + (days*24*60*60);
											String currentGroup = vip.vm.permission.getPrimaryGroup((String)null,player.getName());
											vip.PlayerToDatabase(true, player.getName(), buyGroup, currentGroup, "EConomy", setExpire);
										}
									} catch (SQLException e) {
										// An SQL error returns before any money is withdrawn or
										// any group is changed.
										e.printStackTrace();
										return true;
									}
								}else{
									vip.reconnectdb(false);
									try {
										ResultSet result1 = vip.sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(player.getName()) + "'");
										boolean NotInDB = true;

										if(result1.next()) {
											// player already has VIP: add days to current VIP Duration
											long ExpireDate = Long.parseLong(result1.getString("Expire"));
											long restDuration = Math.max(ExpireDate-timestamp, 0);
											long setExpire = timestamp + (days*24*60*60) + restDuration;
											vip.PlayerToDatabase(false, player.getName(), buyGroup, vip.vm.permission.getPrimaryGroup((String)null,player.getName()), "EConomy", setExpire);
											NotInDB = false;
										}
										if(NotInDB){
											long setExpire = timestamp + (days*24*60*60);
											String currentGroup = vip.vm.permission.getPrimaryGroup((String)null,player.getName());
											vip.PlayerToDatabase(true, player.getName(), buyGroup, currentGroup, "EConomy",setExpire);
										}
									} catch (SQLException e) {
										e.printStackTrace();
										return true;
									}
								}
								// Money is withdrawn only after the lookup and PlayerToDatabase
								// have run without an SQLException, so a failed lookup costs the
								// player nothing.
								vip.vm.economy.withdrawPlayer(player.getName(), dayPrice);

								// Vault used?
								if(vip.vm.useVault){
									String currentGroupNEW = vip.vm.permission.getPrimaryGroup((String)null,player.getName());
									vip.setGroup(player.getName(), buyGroup, currentGroupNEW, true);
								}else{
									Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
											vip.vm.VaultCommandsSet.replace("{PLAYER}",player.getName()).replace("{GROUP}",buyGroup));
								}
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_VIP_getVIP,player.getName(),"VIP"));
								return true;
							}else{
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Buy_NoMoney));
							}
							return true;
						}else{
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Buy_Disabled));
						}
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				//vip import
				if (args[0].equalsIgnoreCase("import")) {
					if(player.hasPermission("playervip.import")){
						if(args.length!=2){
							player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Import_WrongUsage));
							return true;
						}
						// check for .txt
						if(!args[1].contains(".txt")){
							File fname = new File("./plugins/PlayerVIP/" + args[1] + ".txt");
							if(!fname.exists()){
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Import_FileNotFound));
								return true;
							}
							// importTXT receives the bare name. Existence is checked here first,
							// so a missing file gets its own message instead of the generic
							// failure.
							boolean success = vip.importTXT(args[1]);
							if(success){
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Import_Success));
							}else{
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Import_Fail));
							}
							return true;
						}else{
							player.sendMessage(vip.translateMessage(vip.vm.PlayerMessage_Command_Import_WrongUsage));
							return true;
						}
					}else{
						vip.NoPermission(player);
					}
					// Every other import path has already returned true, so only a player without
					// the permission reaches this false.
					return false;
				}

				//vip update
				if(args[0].equalsIgnoreCase("update")){
					if(player.hasPermission("playervip.update")){
						// checkUpdates alone decides which of the two messages is sent.
						if(vip.checkUpdates()){
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Update_NewVersion));
						}else{
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Update_NoNewVersion));
						}
						return true;
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				//vip commands / vip command
				if(args[0].equalsIgnoreCase("commands") || args[0].equalsIgnoreCase("command")){
					if(player.hasPermission("playervip.showcommands")){

						// Lines are written with '&' colour codes, which are translated one by one
						// when sent below.
						String[] messages = {
								"&2/vip help &4- Information about VIP",
								"&2/vip info &4- Features of VIP on your Server",
								"&2/vip reload &4- Reload Configurationfile",
								"&2/vip generate <GroupName> <Time> [Number] &4- Generate VIP-Code(s)",
								"&2/vip setvip <Player> <GroupName> <Time> &4- Set Member to VIP directly",
								"&2/vip status [Player] &4- Check VIP Status (For remaining Time of VIP)",
								"&2/vip buy <Group> <Time> &4- Buy Membership through Economy",
								"&2/vip import <File> &4- Import a Textfile of Codes into PlayerVIP",
								"&2/vip update &4- Check for Updates",
								"&2/vip reconnect &4- Force a reconnect to Database manually",
								"&2/vip setsub <Player> <GroupName> &4- Set VIP as SubGroup (GroupManager only)",
								"&2/vip purge <Player> &4- Purge VIP",
								"&2/vip list <Page> &4- List all VIPs"
						};

						player.sendMessage(ChatColor.GREEN + "#####" + ChatColor.RED + " PlayerVIP Commands " + ChatColor.GREEN + "#####");
						for(String message : messages){
							String coloredMessage = ChatColor.translateAlternateColorCodes('&',message);
							player.sendMessage(coloredMessage);
						}
						player.sendMessage(ChatColor.GREEN + "############################");

						return true;
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				//vip reconnect
				if(args[0].equalsIgnoreCase("reconnect")){
					if(player.hasPermission("playervip.reconnect")){
						// reconnectdb(true) forces a reconnect attempt. Its return value is read
						// as 1 for success and 2 for failure, and any other value is reported as
						// not available.
						int retvalue = vip.reconnectdb(true);
						if(retvalue==1)
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Reconnect_Success));
						else if(retvalue==2)
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Reconnect_Failed));
						else
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Reconnect_NotAvailable));
						return true;
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				// vip purge
				if(args[0].equalsIgnoreCase("purge")){
					// Purging does not delete the row: Expire is set to 0, which status and the
					// player-side replies treat as not VIP. No group is changed here. Usage: /vip
					// purge <player>.
					if(player.hasPermission("playervip.purge")){
						// /vip purge <Player>
						if(args.length!=2){
							player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Purge_WrongUsage));
						}else{
							OfflinePlayer targetoffline = Bukkit.getOfflinePlayer(args[1]);
							if(targetoffline==null){
								player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_PlayerNotFound,args[1]));
								return true;
							}
							// The two database flags are tested independently, so if both were
							// set, each database would be purged and the sender would get two
							// replies.
							if(vip.vm.useMySQL){
								try {
									ResultSet result1 = vip.mysql.query("SELECT id FROM VIP WHERE Player='" + escapeMySQL(targetoffline.getName()) + "'");
									if(result1.next()){
										// The UPDATE is sent through query, the same call used for
										// the SELECT above.
										vip.mysql.query("UPDATE VIP SET Expire='0' WHERE Player='" + escapeMySQL(targetoffline.getName()) + "'");
										player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Purge_Success,targetoffline.getName()));
									}else{
										player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Status_NoVIP,targetoffline.getName()));
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
							if(vip.vm.useSQLITE){
								try {
									ResultSet result1 = vip.sqlite.query("SELECT id FROM VIP WHERE Player='" + escapeSQLite(targetoffline.getName()) + "';");
									if(result1.next()){
										vip.sqlite.query("UPDATE VIP SET Expire='0' WHERE Player='" + escapeSQLite(targetoffline.getName()) + "';");
										player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Purge_Success,targetoffline.getName()));
									}else{
										player.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + vip.translateMessage(vip.vm.PlayerMessage_Command_Status_NoVIP,targetoffline.getName()));
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
						return true;
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				// vip list
				if(args[0].equalsIgnoreCase("list")){
					if(player.hasPermission("playervip.list")){

						// Each row is stored as 'name:expire' and split again on ':' when printed,
						// so the expiry is always the second part.
						List<String> viplist = new ArrayList<>();

						int expire=0;

						// page
						int page=1;
						// Pages hold 10 rows each, and page 1 is used when no page number is
						// given.
						int entries_per_page=10;

						if(vip.vm.useMySQL) {
							try {
								ResultSet result = vip.mysql.query("SELECT * FROM VIP");
								while (result.next()) {
									String playername = result.getString("Player");
									expire = result.getInt("Expire");
									viplist.add(playername+":"+expire);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}else if(vip.vm.useSQLITE){
							try {
								ResultSet result = vip.sqlite.query("SELECT * FROM VIP");
								while (result.next()) {
									String playername = result.getString("Player");
									expire = result.getInt("Expire");
									viplist.add(playername+":"+expire);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}else{
							return false;
						}

						if(args.length==2){
							// The page number is read only when exactly one extra argument is
							// given; anything else keeps page 1.
							page=Integer.parseInt(args[1]);
						}

						// Page p covers list indices (p-1)*10 to (p-1)*10+9, so page 2 covers
						// indices 10 to 19.
						int entry_start = (page-1)*entries_per_page;
						int entry_end = entry_start+(entries_per_page-1);

						// The page count is rounded up, so 23 rows make 3 pages.
						int max_page = (int)Math.ceil((double)viplist.size()/(double)entries_per_page);

						// A page past the end shows the last ten rows instead. With 23 rows and
						// page 5, start 40 becomes 13 and end 49 becomes 22, so rows 13 to 22 are
						// listed and the header shows 3/3. With fewer than 10 rows the start drops
						// below zero and is raised to 0.
						if(entry_start >= viplist.size()){
							entry_start = viplist.size() - entries_per_page;
						}
						if(entry_start<0){
							entry_start=0;
						}
						if(entry_end>=viplist.size()){
							entry_end = viplist.size()-1;
						}
						if(entry_end < entry_start){
							entry_end = entry_start;
						}
						// With no rows at all the page count is 0, so the header reads 0/0, and
						// the size check below skips the loop.
						if(page>max_page){
							page=max_page;
						}

						player.sendMessage(ChatColor.GREEN+"=================== VIP LIST "+page+"/"+max_page);

						if(viplist.size()>0){
							for(int c=entry_start;c<=entry_end;c++){
								String value = viplist.get(c);
								String[] data = value.split(":");
								String pname = data[0];
								int exp = Integer.parseInt(data[1]);
								Date date = new Date(exp*1000L);
								// format of the date
								SimpleDateFormat sdf = new SimpleDateFormat();
								sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
								String dateString = sdf.format(date);
								// Remaining time is computed against the current second for each
								// row, and is negative for rows that have lapsed or been purged.
								String expdate = vip.getTime(exp-(int)(System.currentTimeMillis() / 1000L));
								player.sendMessage(pname+": Expire Date: "+dateString+" - Expire in: "+expdate);
							}
						}

						player.sendMessage(ChatColor.GREEN+"===============================");

						return true;
					}else{
						vip.NoPermission(player);
					}
					return true;
				}

				// Version & Information ::: /vip
				player.sendMessage(ChatColor.GREEN + "########## PlayerVIP ###########");
				player.sendMessage(ChatColor.GREEN + "##### by exampledev at DevBukkit #####");
				player.sendMessage(ChatColor.GREEN + "########## Version: " + vip.vm.versionPlugin + " ##########");
				player.sendMessage(ChatColor.GREEN + "###############################");

				return true;
			}

			// Commands per Console ///////////////////////////////////////////////
		}else {

			// VIP-Command
			if (commandlabel.equalsIgnoreCase("vip")) {

				// vip
				if (args.length == 0) {
					vip.log.info("########## PlayerVIP ###########");
					vip.log.info("##### by exampledev at DevBukkit #####");
					vip.log.info("########## Version: " + vip.vm.versionPlugin + " ##########");
					vip.log.info("###############################");
					return true;
				}

				// vip reload
				if(args[0].equalsIgnoreCase("reload")) {
					vip.reloadConfig();
					// Console reload also calls saveConfig after reloading, which writes the
					// config just loaded back to disk before the settings are re-read.
					vip.saveConfig();
					vip.vm.readConfiguration();

					if(vip.vm.useMySQL){
						if(vip.mysql.isOpen()){
							vip.mysql.close();
						}
						vip.mysql = null;
						vip.mySQLConnection();
					}

					vip.log.info("Configuration reloaded!");
					return true;
				}

				// vip generate
				if (args[0].equalsIgnoreCase("generate")) {

					// The same database rule as the player branch applies: MySQL must be open,
					// while SQLite is accepted as is.
					if ((vip.vm.useMySQL && vip.mysql.isOpen()) || vip.vm.useSQLITE) {
						vip.reconnectdb(false);

						// The arguments match the player form, <group> <days> <count>, and each
						// generated code goes to the log instead of chat.
						if(args.length==4){

							try{
								int codeCount = Integer.parseInt(args[3]);
								String GroupID = args[1];
								long timeLong = Long.parseLong(args[2]) * 24 * 60 * 60;
								for(int i=0;i<codeCount;i++){
									String time = String.valueOf(timeLong);
									String generatedCode = vip.GenerateVIP(time,GroupID);
									vip.log.info("[PlayerVIP] "+generatedCode);
								}
							}catch(NumberFormatException e){
								vip.log.info("[PlayerVIP] Please use a number. vip generate <TIME> <GroupID> <NUMBER>");
							}
							return true;

						}else if(args.length==3){

							try {
								long timeLong = Long.parseLong(args[2]) * 24 * 60 * 60;
								String GroupID = args[1];
								String time = String.valueOf(timeLong);
								String generatedCode = vip.GenerateVIP(time,GroupID);
								vip.log.info("[PlayerVIP] " + generatedCode);
							} catch (NumberFormatException e) {
								vip.log.info("[PlayerVIP] Please use a number. vip generate <Time> <GroupID>");
							}
							return true;
						}
						// Reached only when the argument count is neither 3 nor 4.
						vip.log.info("[PlayerVIP] Please use 'vip generate <GroupID|GroupName> <TIME>' or 'vip generate <GroupID|GroupName> <TIME> <NUMBER>'");
					} else {
						vip.log.info("[PlayerVIP] This Command required MySQL or SQLite");
					}
					return true;
				}

				// vip setvip
				if (args[0].equalsIgnoreCase("setvip")) {
					// This mirrors the player setvip branch: the same expiry rules and the same
					// write-before-group-change order, with SetByConsole as the recorded source.
					if (vip.vm.useMySQL || vip.vm.useSQLITE) {
						if (args.length == 4) {
							vip.reconnectdb(false);
							Player target = Bukkit.getServer().getPlayer(args[1]);
							OfflinePlayer targetoffline = Bukkit.getOfflinePlayer(args[1]);
							boolean PlayerOnline = true;
							if (target == null) {
								// player not online, fall back to the offline player
								PlayerOnline = false;
								if (targetoffline == null) {
									vip.log.info("[PlayerVIP] Player " + args[1] + " does not exist!");
									return true;
								}
							}
							long timeadd = Long.parseLong(args[3]) * 24 * 60 * 60;
							String GroupID = args[2];
							long timenow = (System.currentTimeMillis() / 1000L);
							long expireLong = timeadd + timenow;
							boolean inDB = false;
							try {
								// Add user to DB or edit
								ResultSet result1;
								if(vip.vm.useMySQL){
									result1 = vip.mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(targetoffline.getName()) + "'");
									if (result1.next()) {
										// An existing row is extended from max(old expiry, now),
										// as in the player branch.
										long oldExpire = Long.parseLong(result1.getString("Expire"));
										long expireDate = Math.max(oldExpire, timenow) + timeadd;
										vip.PlayerToDatabase(false, targetoffline.getName(), GroupID, vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName()),
												"SetByConsole", expireDate);
										inDB = true;
									}
								}else{
									result1 = vip.sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(targetoffline.getName()) + "'");
									if (result1.next()) {
										long oldExpire = Long.parseLong(result1.getString("Expire"));
										long expireDate = Math.max(oldExpire, timenow) + timeadd;
										vip.PlayerToDatabase(false, targetoffline.getName(), GroupID, vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName()),
												"SetByConsole", expireDate);
										inDB = true;
									}
								}

								// No row matched, so a new row is inserted with the expiry counted
								// from now.
								if (!inDB) {
									String currentGroup = vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName());
									vip.PlayerToDatabase(true, targetoffline.getName(), GroupID, currentGroup, "SetByConsole", expireLong);
								}

								// PermissionSystem
								if (PlayerOnline) {
									target.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "You are now " + GroupID + ".");
								}
								vip.log.info("[PlayerVIP] " + targetoffline.getName() + " is " + GroupID + " now");

								// Vault used?
								if(vip.vm.useVault){
									String currentGroupNEW = vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName());
									vip.setGroup(targetoffline.getName(), GroupID, currentGroupNEW, true);
								}else{
									Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
											vip.vm.VaultCommandsSet.replace("{PLAYER}",targetoffline.getName()).replace("{GROUP}",GroupID));
								}
							} catch (SQLException e1) {
								e1.printStackTrace();
							}
							return true;
						} else {
							vip.log.info("[PlayerVIP] Please use vip setvip <Player> <GroupID|GroupName> <Time> (Time specified in days)");
						}
					} else {
						vip.log.info("[PlayerVIP] MySQL or SQLite is required for this command!");
					}
					return true;
				}

				// vip setsub
				if (args[0].equalsIgnoreCase("setsub")) {
					// This mirrors the player setsub branch, including the GroupManager
					// requirement and the manuaddsub command, with SetByConsole as the recorded
					// source.
					if (vip.vm.useMySQL || vip.vm.useSQLITE) {
						if (args.length == 4) {
							if (!vip.getServer().getPluginManager().isPluginEnabled("GroupManager")) {
								vip.log.info("GroupManager required!");
								return true;
							}
							vip.reconnectdb(false);
							Player target = Bukkit.getServer().getPlayer(args[1]);
							OfflinePlayer targetoffline = Bukkit.getOfflinePlayer(args[1]);
							boolean PlayerOnline = true;
							if (target == null) {
								// player not online, fall back to the offline player
								PlayerOnline = false;
								if (targetoffline == null) {
									vip.log.info("[PlayerVIP] Player " + args[1] + " does not exist!");
									return true;
								}
							}
							long timeadd = Long.parseLong(args[3]) * 24 * 60 * 60;
							String GroupID = args[2];
							long timenow = (System.currentTimeMillis() / 1000L);
							long expireLong = timeadd + timenow;

							try {
								// Add user to DB or edit
								if(vip.vm.useMySQL){
									boolean inDB = false;
									ResultSet result1 = vip.mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(targetoffline.getName()) + "'");
									if (result1.next()) {
										long oldExpire = Long.parseLong(result1.getString("Expire"));
										long expireDate = Math.max(oldExpire, timenow) + timeadd;
										vip.PlayerToDatabase(false, targetoffline.getName(), GroupID, vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName()),
												"SetByConsole", expireDate, true);
										inDB = true;
									}
									if (!inDB) {
										String currentGroup = vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName());
										vip.PlayerToDatabase(true, targetoffline.getName(), GroupID, currentGroup, "SetByConsole", expireLong, true);
									}
								}else{
									boolean inDB = false;
									ResultSet result1 = vip.sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(targetoffline.getName()) + "'");
									if (result1.next()) {
										long oldExpire = Long.parseLong(result1.getString("Expire"));
										long expireDate = Math.max(oldExpire, timenow) + timeadd;
										vip.PlayerToDatabase(false, targetoffline.getName(), GroupID, vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName()),
												"SetByConsole", expireDate, true);
										inDB = true;
									}
									if (!inDB) {
										String currentGroup = vip.vm.permission.getPrimaryGroup((String)null,targetoffline.getName());
										vip.PlayerToDatabase(true, targetoffline.getName(), GroupID, currentGroup, "SetByConsole", expireLong, true);
									}
								}

								// PermissionSystem
								if (PlayerOnline) {
									target.sendMessage(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "You are now " + GroupID + ".");
								}
								vip.log.info("[PlayerVIP] " + targetoffline.getName() + " is " + GroupID + " now");
								String setCommand = "manuaddsub {PLAYER} {GROUP}";
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), setCommand.replace("{PLAYER}", targetoffline.getName()).replace("{GROUP}",GroupID));
							} catch (SQLException e1) {
								e1.printStackTrace();
							}
							return true;
						} else {
							vip.log.info("[PlayerVIP] Please use vip setsub <Player> <GroupID|GroupName> <Time> (Time specified in days)");
						}
					} else {
						vip.log.info("[PlayerVIP] MySQL or SQLite is required for this command!");
					}
					return true;
				}

				// vip status
				if (args[0].equalsIgnoreCase("status")) {
					if (vip.vm.useMySQL || vip.vm.useSQLITE) {
						// The console has no record of its own, so a player name is required here,
						// unlike the player form.
						if(args.length!=2){
							vip.log.info(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "Correct Usage: /vip status <Player>");
							return true;
						}
						vip.reconnectdb(false);
						String playername = "";
						OfflinePlayer target = vip.getServer().getOfflinePlayer(args[1]);
						if (target == null) {
							vip.log.info("[PlayerVIP] The Player " + args[1] + " does not exist!");
							return true;
						} else {
							playername = target.getName();
						}
						long timestamp = (System.currentTimeMillis() / 1000L);
						long expire = 0;

						if(vip.vm.useMySQL){
							try {
								ResultSet result = vip.mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(playername) + "'");
								if (result.next()) {
									expire = result.getLong("Expire");
									result.close();
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}else{
							try {
								ResultSet result = vip.sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(playername) + "'");
								if (result.next()) {
									expire = result.getLong("Expire");
									result.close();
								}
							} catch (SQLException e) {
								// As in the player branch, only the SQLite path stops on an SQL
								// error; a MySQL error leaves expire at 0.
								e.printStackTrace();
								return true;
							}
						}

						// A missing row and a purged row, both with expire 0, are reported the
						// same way.
						if (expire == 0) {
							vip.log.info("[PlayerVIP] Player is not in a VIP-Group");
							return true;
						}
						String remainingTime = vip.getTime(expire - timestamp);
						Date date = new Date(expire * 1000L);
						// format of the date
						SimpleDateFormat sdf = new SimpleDateFormat();
						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						String dateString = sdf.format(date);

						vip.log.info("[PlayerVIP] Expiredate: " + dateString + " GMT+0");
						vip.log.info("[PlayerVIP] Expire in: " + remainingTime);
					} else {
						vip.log.info("[PlayerVIP] This Command required MySQL or SQLite!");
					}
					return true;
				}

				//vip import
				if (args[0].equalsIgnoreCase("import")) {
					// The rules match the player import: a bare file name, no .txt in the
					// argument, and a file that must exist under ./plugins/PlayerVIP.
					if(args.length!=2){
						vip.log.info("Correct Usage: /vip import TEXTFILE. TEXTFILE must be a .txt File. Only enter Filename without Extension!");
						return true;
					}
					// check for .txt
					if(!args[1].contains(".txt")){
						File fname = new File("./plugins/PlayerVIP/" + args[1] + ".txt");
						if(!fname.exists()){
							vip.log.info("[PlayerVIP] File not found!");
							return true;
						}
						boolean success = vip.importTXT(args[1]);
						if(success){
							vip.log.info("[PlayerVIP] Codes imported successfully");
						}else{
							vip.log.info("[PlayerVIP] Codes import failed");
						}
						return true;
					}else{
						vip.log.info("Correct Usage: /vip import TEXTFILE. TEXTFILE must be a .txt File. Only enter Filename without Extension!");
						return true;
					}
				}

				// vip update
				if(args[0].equalsIgnoreCase("update")){
					if(vip.checkUpdates()){
						vip.log.info("[PlayerVIP] New Version is available");
					}else{
						vip.log.info("[PlayerVIP] No new Version found!");
					}
					return true;
				}

				// vip reconnect
				if(args[0].equalsIgnoreCase("reconnect")) {
					// The return codes are read the same way as in the player branch: 1 success, 2
					// failure, anything else not available.
					int retvalue = vip.reconnectdb(true);
					if(retvalue==1)
						vip.log.info(ChatColor.RED+"[PlayerVIP] Reconnect successfully");
					else if(retvalue==2)
						vip.log.info(ChatColor.RED+"[PlayerVIP] Reconnect failed");
					else
						vip.log.info(ChatColor.RED+"[PlayerVIP] Reconnect not required or supported!");
					return true;
				}

				//vip purge
				if(args[0].equalsIgnoreCase("purge")){
					// /vip purge <Player>
					if(args.length!=2){
						vip.log.info(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "Correct Usage: /vip purge <Player>");
					}else{
						OfflinePlayer targetoffline = Bukkit.getOfflinePlayer(args[1]);
						if(targetoffline==null){
							vip.log.info(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "Player not Found: " + args[1]);
							return true;
						}
						// As in the player branch, Expire is set to 0 in each enabled database,
						// and the row itself is kept.
						if(vip.vm.useMySQL){
							try {
								ResultSet result1 = vip.mysql.query("SELECT id FROM VIP WHERE Player='" + escapeMySQL(targetoffline.getName()) + "'");
								if(result1.next()){
									vip.mysql.query("UPDATE VIP SET Expire='0' WHERE Player='" + escapeMySQL(targetoffline.getName()) + "'");
									vip.log.info(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "Purged VIP for Player " +targetoffline.getName() + ". Please wait for next VIP-Check");
								}else{
									vip.log.info(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "Player is not in a VIP-Group");
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						if(vip.vm.useSQLITE){
							try {
								ResultSet result1 = vip.sqlite.query("SELECT id FROM VIP WHERE Player='" + escapeSQLite(targetoffline.getName()) + "';");
								if(result1.next()){
									vip.sqlite.query("UPDATE VIP SET Expire='0' WHERE Player='" + escapeSQLite(targetoffline.getName()) + "';");
									vip.log.info(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "Purged VIP for Player " +targetoffline.getName() + ". Please wait for next VIP-Check");
								}else{
									vip.log.info(ChatColor.RED + "[PlayerVIP] " + ChatColor.WHITE + "Player is not in a VIP-Group");
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
					return true;
				}
			}
			// Reached by any console subcommand without a branch above, such as help, info, code,
			// buy, list or commands, and by any label other than vip.
			return false;
		}
		// Reached only when a player used a label other than vip.
		return false;
	}
}
