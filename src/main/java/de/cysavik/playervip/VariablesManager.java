/*
 * Loads the plugin's settings from its main config and its chat messages from a per-language YAML
 * file, and looks up the Vault permission and economy services. readConfiguration fills every
 * setting and message field: it creates the lang folder if needed and loads lang/<language>.yml.
 * It then calls loadingLanguageDefaults, which registers default texts and writes any missing keys
 * back to that file, and finally reads each message with an inline fallback. setupPermissions and
 * setupEconomy query the server's services manager and return whether a provider is now held. Both
 * setup methods and readConfiguration depend on the plugin-taking constructor; with the
 * no-argument constructor readConfiguration does nothing.
 */
package de.cysavik.playervip;

import java.io.File;
import java.io.IOException;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitTask;

public class VariablesManager {
	
	/**
	 * Main plugin instance, source of the config, data folder and server; stays null when the
	 * no-argument constructor is used.
	 */
	private playervip plugin;
	
	//Vault
	public Permission permission = null;
	/**
	 * Vault services stay null until setupPermissions or setupEconomy finds a registered provider,
	 * so callers should check the boolean those methods return before using them.
	 */
	public Economy economy = null;
	
	protected String versionPlugin = "2.2.2"; // actual Version
	
	/**
	 * Read from VIP.Group.Groups, 3 when the key is absent.
	 */
	protected int countVipGroups; //count of Groups
	
	/**
	 * Group name from VIP.Group.Reset, "Member" when the key is absent.
	 */
	protected String MEMBERgrp; // resetGroup
	
	protected BukkitTask task;
	
	/**
	 * These four flags come from the EnableFeatures section, with defaults false, false, true and
	 * true when a key is missing.
	 */
	protected boolean enableLog; // use Logging 
	protected boolean enableJoinCheck; //enable checking on JoinEvent
	protected boolean enableUpdater; // Enable Updater
	protected boolean useMetrics;
	
	/**
	 * Read from ConfigFileVersion and set to 4 when the key is missing.
	 */
	protected int confversion; //Compatibility

	protected FileConfiguration fc;
	protected FileConfiguration langconfig;
	/**
	 * Points to <data folder>/lang/<language>.yml; langconfig is loaded from it and saved back to
	 * it after defaults are added.
	 */
	protected File langconfigfile;
	
	/**
	 * EnableFeatures.MySQL defaults to false and EnableFeatures.SQLite to true; both are read
	 * independently, so this class does not stop both from being on.
	 */
	protected boolean useMySQL; //MySQL on or off
	protected String MYSQLhost = null;
	protected String MYSQLusername = null;
	protected String MYSQLpassword = null;
	protected String MYSQLdatabase = null;
	/**
	 * The MySQL fields default to host "localhost", user "root" and port 3306 when their keys are
	 * absent.
	 */
	protected int MYSQLport;
	
	protected boolean useSQLITE; //SQLite on or off
	
	protected boolean useVault;
	protected String VaultCommandsSet = null;
	/**
	 * Both command strings default to empty when Vault.Command.Set or Vault.Command.Reset is
	 * missing; useVault defaults to true.
	 */
	protected String VaultCommandsReset = null;	
	
	protected double EconomyBuyPrice;
	/**
	 * Both amounts are read as doubles from the VIP.EConomy section and default to 100.
	 */
	protected double EconomyReceiveMoney;
	protected boolean enableEconomy; //Enable VIP economy
	/**
	 * From GlobalOptions.Interval, 60 when absent; its unit is not set here.
	 */
	protected int CheckInterval; //check interval
	protected String webURL;
	/**
	 * Language code from GlobalOptions.Language, "en" by default; it becomes the file name, so
	 * "de" selects lang/de.yml.
	 */
	protected String language;
	
	protected boolean enableCommands; // enable Commands.
	protected boolean useAddRemoveVIP;
	/**
	 * useAddRemoveVIP is read from Vault.useAddNotSet (default false), and useAddFix from
	 * Vault.useAddFix (default true).
	 */
	protected boolean useAddFix;
	
	//Loading
	protected String Loading_NewVersion;
	/**
	 * Message texts below hold {PLAYER} and {GROUP} tokens and &-prefixed codes as literal text;
	 * nothing in this class replaces them.
	 */
	protected String Loading_MetricsConnectionFailed;
	
	
	//PlayerMessage
	protected String PlayerMessage_Command_Help_Line1;
	protected String PlayerMessage_Command_Help_Line2;
	protected String PlayerMessage_Command_Help_Line3;
	protected String PlayerMessage_Command_Help_Line4;
	protected String PlayerMessage_Command_Help_Line5;
	protected String PlayerMessage_Command_Help_Line7;
	protected String PlayerMessage_Command_Reload_Message;
	protected String PlayerMessage_Command_Code_WrongUsage;
	protected String PlayerMessage_Command_Generate_GroupNotSupported;
	protected String PlayerMessage_Command_Generate_NotANumber;
	protected String PlayerMessage_Command_Generate_WrongUsage;
	protected String PlayerMessage_Command_SetVIP_AdminMessage;
	protected String PlayerMessage_Command_SetVIP_WrongUsage;
	protected String PlayerMessage_Command_SetSub_NoPluginFound;
	protected String PlayerMessage_Command_SetSub_WrongUsage;
	protected String PlayerMessage_Command_Status_NoVIP;
	protected String PlayerMessage_Command_Status_ExpireDate;
	protected String PlayerMessage_Command_Status_ExpireIn;
	protected String PlayerMessage_Command_Buy_InvalidArguments;
	protected String PlayerMessage_Command_Buy_NoMoney;
	protected String PlayerMessage_Command_Buy_InvalidGroup;
	protected String PlayerMessage_Command_Buy_Disabled;
	
	protected String PlayerMessage_Command_Import_WrongUsage;
	protected String PlayerMessage_Command_Import_FileNotFound;
	protected String PlayerMessage_Command_Import_Success;
	protected String PlayerMessage_Command_Import_Fail;
	
	protected String PlayerMessage_Command_Update_NewVersion;
	protected String PlayerMessage_Command_Update_NoNewVersion;
	
	protected String PlayerMessage_Command_Reconnect_Success;
	protected String PlayerMessage_Command_Reconnect_Failed;
	protected String PlayerMessage_Command_Reconnect_NotAvailable;
	
	protected String PlayerMessage_Command_Purge_WrongUsage;
	protected String PlayerMessage_Command_Purge_Success;
	
	protected String PlayerMessage_VIP_getVIP;
	protected String PlayerMessage_VIP_InvalidCode;
	protected String PlayerMessage_VIP_Expire;		
	
	protected String PlayerMessage_NoDatabase;
	protected String PlayerMessage_VaultOfflinePlayer;
	protected String PlayerMessage_PlayerNotFound;
	protected String PlayerMessage_NoPermission;	
	
	//constructor
	public VariablesManager(playervip plugin) {
        this.plugin = plugin;
    }	
	
	/**
	 * Leaves plugin null, so readConfiguration returns at once and the fields keep their initial
	 * values.
	 */
	public VariablesManager() {

	}


	/**
	 * Reads the main config first, because the language value read here picks which language file
	 * is loaded afterwards; every message field is set only after that file has been loaded and
	 * its defaults saved.
	 */
	protected void readConfiguration(){
		
		// Guard for the no-argument constructor; without it the first getConfig call would have no
		// plugin to use.
		if (plugin==null){
			return;
		}
		
		// Each getX(path, def) call returns def only when the key is absent from the config.
		confversion = plugin.getConfig().getInt("ConfigFileVersion", 4); //Compatibility
		
		CheckInterval = plugin.getConfig().getInt("GlobalOptions.Interval",60);
		webURL = plugin.getConfig().getString("GlobalOptions.WebURL","localhost/buyvip");
		language = plugin.getConfig().getString("GlobalOptions.Language","en");
		
		useMySQL = plugin.getConfig().getBoolean("EnableFeatures.MySQL",false); 
		useSQLITE = plugin.getConfig().getBoolean("EnableFeatures.SQLite",true);
		enableLog = plugin.getConfig().getBoolean("EnableFeatures.Log",false);
		useMetrics = plugin.getConfig().getBoolean("EnableFeatures.Metrics",true);
		enableJoinCheck = plugin.getConfig().getBoolean("EnableFeatures.PlayerJoinCheck",false);
		enableUpdater = plugin.getConfig().getBoolean("EnableFeatures.Updater", true);
		enableEconomy = plugin.getConfig().getBoolean("EnableFeatures.VIPEconomy",false);
		
		countVipGroups = plugin.getConfig().getInt("VIP.Group.Groups", 3);
		
		MEMBERgrp = plugin.getConfig().getString("VIP.Group.Reset","Member");
		enableCommands = plugin.getConfig().getBoolean("VIP.Command.Enable", false);
		EconomyBuyPrice = plugin.getConfig().getDouble("VIP.EConomy.BuyPrice", 100);
		EconomyReceiveMoney = plugin.getConfig().getDouble("VIP.EConomy.ReceiveMoney", 100);
		
		MYSQLhost = plugin.getConfig().getString("MySQL.Host","localhost");
		MYSQLusername = plugin.getConfig().getString("MySQL.Username","root");
		MYSQLpassword = plugin.getConfig().getString("MySQL.Password","");
		MYSQLport = plugin.getConfig().getInt("MySQL.Port",3306);
		MYSQLdatabase = plugin.getConfig().getString("MySQL.Database","");		
		
		useVault = plugin.getConfig().getBoolean("Vault.VaultGroupManage",true);
		useAddRemoveVIP = plugin.getConfig().getBoolean("Vault.useAddNotSet",false);
		useAddFix = plugin.getConfig().getBoolean("Vault.useAddFix",true);
		
		VaultCommandsSet = plugin.getConfig().getString("Vault.Command.Set","");
		VaultCommandsReset = plugin.getConfig().getString("Vault.Command.Reset","");	
		
		File langdir;

		// The result of mkdirs is not checked; if the folder cannot be made, the later save fails
		// and the failure is only printed.
		langdir = new File(plugin.getDataFolder()+File.separator+"lang"+File.separator);
		if (!langdir.exists()){
			langdir.mkdirs();
		}		   
		// The language code is joined into the path unchanged, so "en" gives <data
		// folder>/lang/en.yml.
		langconfigfile = new File(plugin.getDataFolder()+File.separator+"lang"+File.separator+language+".yml");
		// When the file does not exist yet, loadConfiguration gives an empty configuration, so
		// every read below falls back to its inline default.
		langconfig = YamlConfiguration.loadConfiguration(langconfigfile);
		// Must follow the load, because it adds defaults to this langconfig and saves it, creating
		// the file on first run.
		loadingLanguageDefaults();
		
		//Loading
		Loading_NewVersion = langconfig.getString("Loading.NewVersion", "New Version is available!");
		Loading_MetricsConnectionFailed = langconfig.getString("Loading.MetricsConnectionFailed", "Connection to Metrics failed!");
		
		//PlayerMessage
		PlayerMessage_Command_Help_Line1 = langconfig.getString("PlayerMessage.Command.Help.Line1", "########### VIP ###########");
		PlayerMessage_Command_Help_Line2 = langconfig.getString("PlayerMessage.Command.Help.Line2", "VIP gives you more fun on this server");
		PlayerMessage_Command_Help_Line3 = langconfig.getString("PlayerMessage.Command.Help.Line3", "and you support the server team!");
		PlayerMessage_Command_Help_Line4 = langconfig.getString("PlayerMessage.Command.Help.Line4", "To see the VIP-Features, use &2/vip info");
		PlayerMessage_Command_Help_Line5 = langconfig.getString("PlayerMessage.Command.Help.Line5", "VIP you can buy on:");
		// No Line6 key is read.
		PlayerMessage_Command_Help_Line7 = langconfig.getString("PlayerMessage.Command.Help.Line7", "############################");
		
		PlayerMessage_Command_Reload_Message = langconfig.getString("PlayerMessage.Command.Reload.Message", "Configuration reloaded!");
		PlayerMessage_Command_Code_WrongUsage = langconfig.getString("PlayerMessage.Command.Code.WrongUsage", "Please enter your code after &2/vip code!");
		
		PlayerMessage_Command_Generate_GroupNotSupported = langconfig.getString("PlayerMessage.Command.Generate.GroupNotSupported","&4Group not supported by PlayerVIP");
		PlayerMessage_Command_Generate_NotANumber = langconfig.getString("PlayerMessage.Command.Generate.NotANumber","Please use a number:");
		PlayerMessage_Command_Generate_WrongUsage = langconfig.getString("PlayerMessage.Command.Generate.WrongUsage","Please use /vip generate <Time> <Group> [Number]");
		
		PlayerMessage_Command_SetVIP_AdminMessage = langconfig.getString("PlayerMessage.Command.SetVIP.AdminMessage","{PLAYER} is {GROUP} now");
		PlayerMessage_Command_SetVIP_WrongUsage = langconfig.getString("PlayerMessage.Command.SetVIP.WrongUsage","Please use &a/vip setvip <Player> <Time> <Group> &c(Time specified in Days)");
		
		PlayerMessage_Command_SetSub_NoPluginFound = langconfig.getString("PlayerMessage.Command.SetSub.NoPluginFound","GroupManager is required for this Command");
		PlayerMessage_Command_SetSub_WrongUsage = langconfig.getString("PlayerMessage.Command.SetSub.WrongUsage","Please use &a/vip setsub <Player> <Time> <Group> &c(Time specified in Days)");
		
		PlayerMessage_Command_Status_NoVIP = langconfig.getString("PlayerMessage.Command.Status.NoVIP","Player {PLAYER} is not in a VIP-Group");
		PlayerMessage_Command_Status_ExpireDate = langconfig.getString("PlayerMessage.Command.Status.ExpireDate","Expiredate:");
		PlayerMessage_Command_Status_ExpireIn = langconfig.getString("PlayerMessage.Command.Status.ExpireIn","Expire in:");
		
		PlayerMessage_Command_Buy_InvalidArguments = langconfig.getString("PlayerMessage.Command.Buy.InvalidArguments","Too many or few Arguments!");
		PlayerMessage_Command_Buy_NoMoney = langconfig.getString("PlayerMessage.Command.Buy.NoMoney","Not enough Money");
		PlayerMessage_Command_Buy_InvalidGroup = langconfig.getString("PlayerMessage.Command.Buy.InvalidGroup","This Group does not exists");
		PlayerMessage_Command_Buy_Disabled = langconfig.getString("PlayerMessage.Command.Buy.Disabled","This Feature is disabled!");
		
		PlayerMessage_Command_Import_WrongUsage = langconfig.getString("PlayerMessage.Command.Import.WrongUsage","Correct Usage: /vip import TEXTFILE. TEXTFILE must be a .txt File. Only enter Filename without extension!");
		PlayerMessage_Command_Import_FileNotFound = langconfig.getString("PlayerMessage.Command.Import.FileNotFound","File not found!");
		PlayerMessage_Command_Import_Success = langconfig.getString("PlayerMessage.Command.Import.Success","Codes imported successfully");
		PlayerMessage_Command_Import_Fail = langconfig.getString("PlayerMessage.Command.Import.Fail","Codes Import failed");
		
		PlayerMessage_Command_Update_NewVersion = langconfig.getString("PlayerMessage.Command.Update.NewVersion","New Version is available");
		PlayerMessage_Command_Update_NoNewVersion = langconfig.getString("PlayerMessage.Command.Update.NoNewVersion","No new Version found");
		
		PlayerMessage_Command_Reconnect_Success = langconfig.getString("PlayerMessage.Command.Reconnect.Success","Reconnect successfully");
		PlayerMessage_Command_Reconnect_Failed = langconfig.getString("PlayerMessage.Command.Reconnect.Failed","Reconnect failed");
		PlayerMessage_Command_Reconnect_NotAvailable = langconfig.getString("PlayerMessage.Command.Reconnect.NotAvailable","Reconnect not supported or required");
		
		PlayerMessage_Command_Purge_WrongUsage = langconfig.getString("PlayerMessage.Command.Purge.WrongUsage","Correct Usage: /vip purge <Player>");
		PlayerMessage_Command_Purge_Success = langconfig.getString("PlayerMessage.Command.Purge.Success","Purged VIP for Player {PLAYER}. Please wait for next VIP-Check");
		
		
		PlayerMessage_VIP_getVIP = langconfig.getString("PlayerMessage.VIP.getVIP", "You are {GROUP} now!");
		PlayerMessage_VIP_InvalidCode = langconfig.getString("PlayerMessage.VIP.InvalidCode", "This code is invalid:");
		PlayerMessage_VIP_Expire = langconfig.getString("PlayerMessage.VIP.Expire","Your {GROUP} Membership expired");
		
		PlayerMessage_NoDatabase = langconfig.getString("PlayerMessage.NoDatabase","This Command required MySQL or SQLite");
		PlayerMessage_VaultOfflinePlayer = langconfig.getString("PlayerMessage.VaultOfflinePlayer","Offline Players can not be set by using Vault!");
		PlayerMessage_PlayerNotFound = langconfig.getString("PlayerMessage.PlayerNotFound","The Player {PLAYER} does not exist");
		PlayerMessage_NoPermission = langconfig.getString("PlayerMessage.NoPermission","&4You do not have Permission");
		

	}
	
	/**
	 * Registers a default for every message key that readConfiguration reads, then saves with
	 * copyDefaults on, so keys missing from the file are written out and existing values are kept.
	 * A save that fails with IOException is only printed, and loading continues with the in-memory
	 * values.
	 */
	private void loadingLanguageDefaults() {
	
		langconfig.addDefault("Loading.NewVersion", "New Version is available!");
		langconfig.addDefault("Loading.MetricsConnectionFailed", "Connection to Metrics failed!");
		
		//PlayerMessage
		langconfig.addDefault("PlayerMessage.Command.Help.Line1", "########### VIP ###########");
		langconfig.addDefault("PlayerMessage.Command.Help.Line2", "VIP gives you more fun on this server");
		langconfig.addDefault("PlayerMessage.Command.Help.Line3", "and you support the server team!");
		langconfig.addDefault("PlayerMessage.Command.Help.Line4", "To see the VIP-Features, use &2/vip info");
		langconfig.addDefault("PlayerMessage.Command.Help.Line5", "VIP can you buy on:");
		langconfig.addDefault("PlayerMessage.Command.Help.Line7", "############################");
		
		langconfig.addDefault("PlayerMessage.Command.Reload.Message", "Configuration reloaded!");
		langconfig.addDefault("PlayerMessage.Command.Code.WrongUsage", "Please enter your code after &2/vip code!");
		
		langconfig.addDefault("PlayerMessage.Command.Generate.GroupNotSupported","&4Group not supported by PlayerVIP");
		langconfig.addDefault("PlayerMessage.Command.Generate.NotANumber","Please use a number:");
		langconfig.addDefault("PlayerMessage.Command.Generate.WrongUsage","Please use /vip generate <TIME> <GROUP> [Number]");
		
		langconfig.addDefault("PlayerMessage.Command.SetVIP.AdminMessage","{PLAYER} is {GROUP} now!");
		langconfig.addDefault("PlayerMessage.Command.SetVIP.WrongUsage","Please use &a/vip setvip <Player> <Time> <Group> &c(Time specified in Days)");
		
		langconfig.addDefault("PlayerMessage.Command.SetSub.NoPluginFound","GroupManager is required for this Command!");
		langconfig.addDefault("PlayerMessage.Command.SetSub.WrongUsage","Please use &a/vip setsub <Player> <Time> <Group> &c(Time specified in Days)");
		
		langconfig.addDefault("PlayerMessage.Command.Status.NoVIP","Player {PLAYER} is not in a VIP-Group!");
		langconfig.addDefault("PlayerMessage.Command.Status.ExpireDate","Expiredate:");
		langconfig.addDefault("PlayerMessage.Command.Status.ExpireIn","Expire in:");
		
		langconfig.addDefault("PlayerMessage.Command.Buy.InvalidArguments","Too many or few Arguments!");
		langconfig.addDefault("PlayerMessage.Command.Buy.NoMoney","Not enough Money!");
		langconfig.addDefault("PlayerMessage.Command.Buy.InvalidGroup","This Group does not exists");
		langconfig.addDefault("PlayerMessage.Command.Buy.Disabled","This Feature is disabled!");
		
		langconfig.addDefault("PlayerMessage.Command.Import.WrongUsage","Correct Usage: /vip import TEXTFILE. TEXTFILE must be a .txt File. Only enter Filename without extension!");
		langconfig.addDefault("PlayerMessage.Command.Import.FileNotFound","File not found!");
		langconfig.addDefault("PlayerMessage.Command.Import.Success","Codes imported successfully");
		langconfig.addDefault("PlayerMessage.Command.Import.Fail","Codes Import failed");
		
		langconfig.addDefault("PlayerMessage.Command.Update.NewVersion","New Version is available!");
		langconfig.addDefault("PlayerMessage.Command.Update.NoNewVersion","No new Version found!");
		
		langconfig.addDefault("PlayerMessage.Command.Reconnect.Success","Reconnect successfully");
		langconfig.addDefault("PlayerMessage.Command.Reconnect.Failed","Reconnect failed");
		langconfig.addDefault("PlayerMessage.Command.Reconnect.NotAvailable","Reconnect not supported or required!");
		
		langconfig.addDefault("PlayerMessage.Command.Purge.WrongUsage","Correct Usage: /vip purge <Player>");
		langconfig.addDefault("PlayerMessage.Command.Purge.Success","Purged VIP for Player {PLAYER}. Please wait for next VIP-Check");
		
		langconfig.addDefault("PlayerMessage.VIP.getVIP", "You are {GROUP} now!");
		langconfig.addDefault("PlayerMessage.VIP.InvalidCode", "This code is invalid:");
		langconfig.addDefault("PlayerMessage.VIP.Expire","Your {GROUP} Membership expired");
		
		langconfig.addDefault("PlayerMessage.NoDatabase","This Command required MySQL or SQLite");
		langconfig.addDefault("PlayerMessage.VaultOfflinePlayer","Offline Players can not be set by using Vault!");
		langconfig.addDefault("PlayerMessage.PlayerNotFound","The Player {PLAYER} does not exist");
		langconfig.addDefault("PlayerMessage.NoPermission","&4You do not have Permission");
		
		// Makes the following save include registered defaults for keys absent from the loaded
		// file.
		langconfig.options().copyDefaults(true);
		// Writes to langconfigfile, which readConfiguration must have set before this runs.
		try {
			langconfig.save(langconfigfile);
		} catch (IOException e) {
			e.printStackTrace();
		}
			
	}
	
	//setup Permissions
    protected boolean setupPermissions(){
    	// Returns null when no plugin has registered a Vault permission provider; needs a non-null
    	// plugin.
    	RegisteredServiceProvider<Permission> permissionProvider = plugin.getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
		if (permissionProvider != null) {
			permission = permissionProvider.getProvider();
		}
		// The result reflects the field, so a provider kept from an earlier successful call still
		// counts as true even if this lookup finds none.
		return (permission != null);    	    	
    }		
    //Get Economy
 	protected boolean setupEconomy(){

        // Same lookup as setupPermissions but for the Vault economy service; returns null when no
        // economy provider is registered.
        RegisteredServiceProvider<Economy> economyProvider = plugin.getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
        if (economyProvider != null) {
            economy = economyProvider.getProvider();
        }
             
        // True only when economy holds a provider, either from this lookup or from an earlier
        // call.
        return (economy != null);
 
    }  
 
}
