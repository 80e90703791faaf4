package vipapiexample;

import de.cysavik.playervip.VIPAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Example of another plugin that calls PlayerVIP's VIPAPI. "vipapiexample <player>" grants the
 * player an hour of VIP, reads it back, adds and removes time, lists the VIPs and removes the VIP,
 * printing each result.
 */
public class VIPAPIExample extends JavaPlugin implements CommandExecutor {

	@Override
	public void onEnable() {
		getCommand("vipapiexample").setExecutor(this);
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (args.length != 1) {
			sender.sendMessage("Usage: vipapiexample <player>");
			return true;
		}
		String player = args[0];
		VIPAPI api = new VIPAPI(getServer().getLogger(), "VIPAPIExample");

		api.setVIP(player, 3600, "VIP", false);
		sender.sendMessage("setVIP(" + player + ", 3600, VIP, false) done");
		sender.sendMessage("isVIP: " + api.isVIP(player));
		sender.sendMessage("getExpire: " + api.getExpire(player));
		sender.sendMessage("timeLeft: " + api.timeLeft(player));
		sender.sendMessage("getVIPGroup: " + api.getVIPGroup(player));
		api.addTime(player, 600);
		sender.sendMessage("addTime 600, timeLeft: " + api.timeLeft(player));
		api.removeTime(player, 300);
		sender.sendMessage("removeTime 300, timeLeft: " + api.timeLeft(player));
		sender.sendMessage("getVIPList: " + api.getVIPList());
		sender.sendMessage("getPlayerAndExpire: " + api.getPlayerAndExpire());
		api.removeVIP(player);
		sender.sendMessage("removeVIP done, isVIP: " + api.isVIP(player));
		return true;
	}
}
