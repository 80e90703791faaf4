package de.cysavik.playervip;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import lib.lordsill.sql.MySQL;
import lib.lordsill.sql.SQLite;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class VIPAPI {
	private MySQL mysql;
	private SQLite sqlite;
	private boolean usemysql;
	private Logger log;
	private FileConfiguration fc;
	private String prefix;
	private boolean useVault;
	private String VaultCommandsSet;
	private String VaultCommandsReset;
        private boolean loadGM;
	/**
	 * Field initializers run before the constructor body, so the plugin instance must already be
	 * available when a VIPAPI is created.
	 */
	private VariablesManager vm = new VariablesManager(playervip.getPluginInstance());
	
    public VIPAPI(Logger log, String prefix) {
     	// Must run before the fields below are copied from vm; otherwise they would hold its
     	// values from before the configuration was read.
     	vm.readConfiguration();
     	vm.fc = playervip.getPluginInstance().getConfig();
     	vm.setupPermissions();
     	this.log = log;
     	this.fc = vm.fc;
     	this.prefix = prefix;
     	useVault = vm.useVault;
        VaultCommandsSet = vm.VaultCommandsSet;
        VaultCommandsReset = vm.VaultCommandsReset;
        usemysql = vm.useMySQL;
        // GroupManager is checked once here; enabling it later does not affect this instance.
        loadGM = Bukkit.getServer().getPluginManager().isPluginEnabled("GroupManager");
        // Only one backend is ever set up; the other field stays null for the life of the
        // instance.
        if(usemysql) {
        	setupMySQL();
        } else {
        	setupSQLite();
        }
    }
    
    
    private void setupMySQL() {
    	mysql = new MySQL(fc.getString("MySQL.Host", "localhost"), fc.getInt("MySQL.Port", 3306), fc.getString("MySQL.Database", ""), fc.getString("MySQL.Username", "root"), fc.getString("MySQL.Password", ""));
    	// A failed library check or connection is only logged; the instance is kept and later
    	// queries still go to it.
    	if(mysql.checklib()) {
    		mysql.open();
    		if(mysql.isOpen()) {
    			log.info("[" + prefix + "] Connection to MYSQL-Database: SUCCESS!");
    		} else {
    			log.info("[" + prefix + "] Connection to MYSQL-Database: FAILED!");
    		}
    	} else {
    		log.info("[" + prefix + "] Library not found!");
    	}
    }
    
    private void setupSQLite() {
    	// The relative path resolves against the server's working directory.
    	sqlite = new SQLite("./plugins/PlayerVIP", "VIPData");
    	if(sqlite.checklib()) {
    		sqlite.open();
    		if(sqlite.isOpen()) {
    			log.info("[" + prefix + "] Connection to SQLITE-Database: SUCCESS");
        		} else {
        			log.info("[" + prefix + "] Connection to SQLITE-Database: FAILED");
        		}
        	} else {
        		log.info("[" + prefix + "] Library not found!");
        	}
    }
    
    /**
     * With useAddRemoveVIP each call only adds or only removes one group. Otherwise the new group
     * is added before the old one is removed, whatever addGroup says. The (String) cast picks the
     * Vault overload that takes a world name.
     */
    private void setGroup(String playername, String newGroup, String oldGroup, boolean addGroup) {
		if(vm.useAddRemoveVIP) {
			if(addGroup) {
				vm.permission.playerAddGroup((String) null, playername, newGroup);
			} else  {
				vm.permission.playerRemoveGroup((String) null, playername, oldGroup);
			}
		} else {
			vm.permission.playerAddGroup((String)null, playername, newGroup);
			vm.permission.playerRemoveGroup((String)null, playername, oldGroup);
		}
	}
    
    // Escapes a value for use inside a quoted MySQL string literal
    private static String escapeMySQL(String value) {
    	// MySQL treats backslash as an escape inside string literals, so it is doubled as well as
    	// quotes. A null value stays null and is then concatenated as the text null.
    	return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
    
    // Escapes a value for use inside a quoted SQLite string literal
    private static String escapeSQLite(String value) {
    	// SQLite has no backslash escapes, so only single quotes are doubled.
    	return value == null ? null : value.replace("'", "''");
    }
    
    // Returns true, if the given player is a VIP
    public boolean isVIP(Player player) {
    	return isVIP(player.getName());
    }
    // Returns true, if the given player is a VIP
    public boolean isVIP(String playername) {
    	if(usemysql) {
    		try {
    			ResultSet result = mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(playername) + "'");
    			// Only the first matching row is read.
    			if(result.next()) {
    				int exp = result.getInt("Expire");
    				// Only an Expire of exactly 0 counts as non-VIP; any other value returns true,
    				// even a timestamp already in the past.
    				if(exp == 0) {
    					return false;
    				} else {
    					return true;
    				}
    			} else {return false;}
    		} catch(SQLException ex) {
    			ex.printStackTrace();
    			return false;
    		}
    	} else {
    		try {
    			ResultSet result = sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(playername) + "';");
    			if(result.next()) {
    				int exp = result.getInt("Expire");
    				if(exp == 0) {
    					return false;
    				} else {
    					return true;
    				}
    			} else {return false;}
    		} catch(SQLException ex) {
    			ex.printStackTrace();
    			return false;
    		}
    	}
    }

    // Returns the expire time of the player in seconds (Epoch-Timestamp). Value will be 0, if the given player is not a VIP
    public long getExpire(Player player) {
    	return getExpire(player.getName());
    }
    // Returns the expire time of the player in seconds (Epoch-Timestamp). Value will be 0, if the given player is not a VIP
    public long getExpire(String playername) {
    	if(usemysql) {
			try {
				ResultSet result = mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(playername) +"'");
				if(result.next()) {
					return result.getLong("Expire");
				} else {return 0;}
			} catch(SQLException ex) {
				ex.printStackTrace();
				return 0;
			}
		} else {
			try {
				ResultSet result = sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(playername) + "';");
				if(result.next()) {
					 return result.getLong("Expire");
				 }else {return 0;}
					
			} catch(SQLException ex) {
				ex.printStackTrace();
				return 0;
			}
		}
    }
    
    // Returns the time left (seconds). Value will be negative, if the player is no VIP anymore.
    public long timeLeft(Player player) {
    	return timeLeft(player.getName());
    }
    // Returns the time left (seconds). Value will be negative, if the player is no VIP anymore.
    public long timeLeft(String playername) {
    	// Seconds since the epoch, the same unit as Expire. Example: now 5000, Expire 5300 gives
    	// 300. With no row, Expire is 0, so the result is -5000.
    	long currenttime = System.currentTimeMillis() / 1000L;
    	long expire = getExpire(playername);
    	return expire - currenttime;
    }
    
    // Returns a list of all created VIP-Players
    public ArrayList<String> getVIPList() {
    	ArrayList<String> viplist = new ArrayList<>();
    	if(usemysql) {
    		try {
    			// Returns every row, including rows whose Expire is 0, in no guaranteed order.
    			ResultSet result = mysql.query("SELECT Player FROM VIP");
    			while(result.next()) {
    				String pname = result.getString("Player");
    				viplist.add(pname);
    			}
    		} catch(SQLException ex) {
    			ex.printStackTrace();
    		}
    	} else {
    		try {
    			ResultSet result = sqlite.query("SELECT Player FROM VIP;");
    			while(result.next()) {
    				String pname = result.getString("Player");
    				viplist.add(pname);
    			}
    		} catch(SQLException ex) {
    			ex.printStackTrace();
    		}
    	}
    	return viplist;
    }
    
    // Returns a HashMap with playernames and expire-value
    // Uses getVIPList and getExpire
    public HashMap<String, Long> getPlayerAndExpire() {
    	HashMap<String, Long> vipdata = new HashMap<String, Long>();
    	// Issues one extra query per player. A name that appears twice keeps a single map entry.
    	ArrayList<String> viplist = getVIPList();
    	for(String pname : viplist) {
    		long expire = getExpire(pname);
    		vipdata.put(pname, expire);
    	}
    	return vipdata;
    }
    
    // Adds more time to the expire-value of the given player (seconds)
    public void addTime(Player player, int Time) {
    	addTime(player.getName(), Time);
    }
    // Adds more time to the expire-value of the given player (seconds)
    public void addTime(String playername, int Time) {
    	if(usemysql) {
    		try {
    			ResultSet result = mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(playername) + "'");
    			if(result.next()) {
    				long timeleft = result.getLong("Expire");
    				// Example: Expire 8600 plus Time 600 gives 9200. A negative Time lowers Expire
    				// without the clamp that removeTime applies.
    				long newtime = timeleft + Time;
    				mysql.query("UPDATE VIP SET Expire='" + newtime + "' WHERE Player='" + escapeMySQL(playername) + "'");
    			} else {
    				// No row means nothing happens; addTime never creates a VIP entry.
    				return;
    			}
    		} catch (SQLException ex) {
    			ex.printStackTrace();
    		}
    	} else {
    		try {
    			ResultSet result = sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(playername) + "';");
    			if(result.next()) {
    				long timeleft = result.getLong("Expire");
    				long newTime = timeleft + Time;
    				sqlite.query("UPDATE VIP SET Expire='" + newTime + "' WHERE Player='" + escapeSQLite(playername) + "';");
    			}else {return;}
    		}catch(SQLException ex) {
    			ex.printStackTrace();
    		}
    	}
    }
    
    // Removes time from the expire-value of the given player (seconds)
    public void removeTime(Player player, int Time) {
    	removeTime(player.getName(), Time);
    }
    // Removes time from the expire-value of the given player (seconds)
    public void removeTime(String playername, int Time) {
    	if (usemysql) {
    		try {
    			ResultSet result = mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(playername) + "'");
    			if(result.next()) {
    				long expiredate = result.getLong("Expire");
    				long newTime = expiredate - Time;
    				// Clamped to 0, which isVIP reads as "not VIP". Example: Expire 1000 minus
    				// Time 1500 gives 0, not -500.
    				if(newTime < 0) {newTime = 0;}
    				mysql.query("UPDATE VIP SET Expire='" + newTime + "' WHERE Player='" + escapeMySQL(playername) + "'");
    			} else {return;}
    		} catch (SQLException ex) {
    			ex.printStackTrace();
    		}
    	} else {
    		try {
    			ResultSet result = sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(playername) + "';");
    			if(result.next()) {
    				long expiredate = result.getLong("Expire");
    				long newTime = expiredate - Time;
    				if(newTime < 0) {newTime = 0;}
	    			sqlite.query("UPDATE VIP SET Expire='" + newTime + "' WHERE Player='" + escapeSQLite(playername) + "';");
    			} else {return;}
	    		} catch (SQLException e) {
	    			e.printStackTrace();
	    		}
    	}
    }
    
    // Sets a player to a new VIP with the given time and the given VIP-Group. If GroupManager is used, you can set 
    // the "SubGroup"-Value to true, to turn the VIP-Group into a Sub-Group.
    // The plugin will try to determine the players actual group with VAULT.
    public void setVIP(Player player, int Time, String GroupID, boolean SubGroup) {
    	setVIP(player.getName(), Time, GroupID, SubGroup);
    }
    // Sets a player to a new VIP with the given time and the given VIP-Group. If GroupManager is used, you can set 
    // the "SubGroup"-Value to true, to turn the VIP-Group into a Sub-Group.
    // The plugin will try to determine the players actual group with VAULT.
    public void setVIP(String playername, int Time, String GroupID, boolean SubGroup) {
    	if(usemysql) {
    		try {
    			ResultSet result = mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(playername) + "'");
    			// For an existing VIP only the time is extended; GroupID and SubGroup are ignored
    			// and no group change is made.
    			if(result.next()) {
    				addTime(playername, Time);
    			} else {
    				// Example: now 5000 and Time 3600 give an Expire of 8600.
    				long Expire = (System.currentTimeMillis() / 1000L) + Time;
    				int sgid = 0;
    				// Stored as 1 or 0; removeVIP uses this value to decide between a
    				// primary-group reset and removing a subgroup.
    				if(SubGroup) { sgid = 1; }
    				// Read before setGroup changes the groups; stored as the ResetGroup that
    				// removeVIP restores.
    				String oldGroup = vm.permission.getPrimaryGroup((String) null, playername);
    				mysql.query("INSERT INTO VIP(Player, Expire, Code, GroupID, Subgroup, ResetGroup) VALUES('" + escapeMySQL(playername) + "', " + "'" + Expire + "', 'SetByAPI', '" + escapeMySQL(GroupID) + "', '" + sgid + "', '" + escapeMySQL(oldGroup) + "')");
    				if(!SubGroup) {
	    				if(useVault) {
	    					setGroup(playername, GroupID, oldGroup, true);
	    				} else {
	    					// {GROUP} is replaced before {PLAYER}.
	    					String command = VaultCommandsSet.replace("{GROUP}", GroupID).replace("{PLAYER}", playername);
	    					Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
	    				}
    				} else {
                                            // Without GroupManager a subgroup VIP gets the
                                            // database row but no group change.
                                            if(loadGM) {
                                               String command = "manuaddsub {PLAYER} {GROUP}".replace("{PLAYER}", playername).replace("{GROUP}", GroupID);
                                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
                                            }
                                        }
    			}
    		}catch(SQLException ex) {
    			ex.printStackTrace();
    		}
    	} else {
    		try {
    			ResultSet result = sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(playername) + "';");
    			if(result.next()) {
    				addTime(playername, Time);
    			} else {
    				long Expire = (System.currentTimeMillis() / 1000L) + Time;
    				int sgid = 0;
    				if(SubGroup) { sgid = 1; }
    				// Same row layout as the MySQL branch, so the stored data does not depend on
    				// the backend.
    				String oldGroup = vm.permission.getPrimaryGroup((String) null, playername);
    				sqlite.query("INSERT INTO VIP(Player, Expire, Code, GroupID, Subgroup, ResetGroup) VALUES('" + escapeSQLite(playername) + "', " + "'" + Expire + "', 'SetByAPI', '" + escapeSQLite(GroupID) + "', '" + sgid + "', '" + escapeSQLite(oldGroup) + "');");
    				if(!SubGroup) {
	    				if(useVault) {
	    					setGroup(playername, GroupID, oldGroup, true);
	    				} else {
	    					String command = VaultCommandsSet.replace("{GROUP}", GroupID).replace("{PLAYER}", playername);
	    					Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
	    				}
    				} else {
                                            if(loadGM) {
                                                String command = "manuaddsub {PLAYER} {GROUP}".replace("{PLAYER}", playername).replace("{GROUP}", GroupID);
                                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
                                            }
                                    }
    			}
    		}catch(SQLException ex) {
    			ex.printStackTrace();
    		}
    	}
    }
    
    // Removes the VIP-Status of the given player. The plugin will try to restore the ResetGroup from the SQL-Table with VAULT or a console command.
    public void removeVIP(Player player) {
    	removeVIP(player.getName());
    }
    // Removes the VIP-Status of the given player. The plugin will try to restore the ResetGroup from the SQL-Table with VAULT or a console command.
    public void removeVIP(String playername) {
    	if(usemysql) {
    		try {
    			ResultSet result = mysql.query("SELECT * FROM VIP WHERE Player='" + escapeMySQL(playername) + "'");
    			if(result.next()) {
    				String GroupID = result.getString("GroupID");
    				// JDBC matches column labels case-insensitively, so this reads the Subgroup
    				// column written by setVIP.
    				int SubGroup = result.getInt("SubGroup");
    				String newGroup = result.getString("ResetGroup");
    				// The row is deleted before any group change, so it is already gone if the
    				// group change fails.
    				mysql.query("DELETE FROM VIP WHERE Player='" + escapeMySQL(playername) + "'");
    				if(SubGroup == 0) {
	    				if(useVault) {
	    					// newGroup is the group to add and GroupID the group to remove; with
	    					// useAddRemoveVIP only the VIP group is removed.
	    					setGroup(playername, newGroup, GroupID, false);
	    				} else {
	    					String command = VaultCommandsReset.replace("{GROUP}", newGroup).replace("{PLAYER}", playername);
	    					Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
    						}
	    			} else {
                                        // Unlike setVIP, this command is sent whether or not
                                        // GroupManager was detected.
                                        String command = "manudelsub {PLAYER} {GROUP}".replace("{PLAYER}", playername).replace("{GROUP}", GroupID);
                                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
                                        }
    			}
    		} catch(SQLException ex) {
    			ex.printStackTrace();
    		}
    	} else {
    		try {
    			ResultSet result = sqlite.query("SELECT * FROM VIP WHERE Player='" + escapeSQLite(playername) + "';");
    			if(result.next()) {
    				String GroupID = result.getString("GroupID");
    				int SubGroup = result.getInt("SubGroup");
    				String newGroup = result.getString("ResetGroup");
    				sqlite.query("DELETE FROM VIP WHERE Player='" + escapeSQLite(playername) + "';");
    				if(SubGroup == 0) {
	    				if(useVault) {
	    					setGroup(playername, newGroup, GroupID, false);
	    				} else {
	    					String command = VaultCommandsReset.replace("{GROUP}", newGroup).replace("{PLAYER}", playername);
	    					Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
	    					}
    					} else {
                                        String command = "manudelsub {PLAYER} {GROUP}".replace("{PLAYER}", playername).replace("{GROUP}", GroupID);
                                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
                                        }
    			}
    		} catch(SQLException ex) {
    			ex.printStackTrace();
    		}
        }
    }
    
    // Returns the VIP-Group or null if the player is not a VIP (String)
    public String getVIPGroup(Player player) {
    	return getVIPGroup(player.getName());
    }
    // Returns the VIP-Group or null, if the player is not a VIP (String)
    public String getVIPGroup(String player) {
    	// These flags are read from vm, not from usemysql. With MySQL and no matching row,
    	// execution falls through to the SQLite check.
    	if(vm.useMySQL) {
    		try {
        		ResultSet result = mysql.query("SELECT GroupID FROM VIP WHERE Player='" + escapeMySQL(player) + "';");
        		if(result.next()) {
        			return result.getString("GroupID");
        		}
        	} catch(SQLException e) {
        		e.printStackTrace();
        	}
    	}
    	if(vm.useSQLITE) {
    		try {
    			ResultSet result = sqlite.query("SELECT GroupID FROM VIP WHERE Player='" + escapeSQLite(player) + "';");
    			if(result.next()) {
    				return result.getString("GroupID");
    			} else {return null;}
    		} catch(SQLException e) {
    			e.printStackTrace();
    			return null;
    		}
    	}
    	// Reached when neither flag is set, or when MySQL finds no row and SQLite is not used.
    	return null;
    }
}
