/*
 * Keeps balances in memory, keyed by lowercased name; Vault's deposit and withdraw return an
 * EconomyResponse, not the boolean given here.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for an economy plugin: balances in memory, starting at 0, registered as Vault's
 * Economy. The console command "givemoney <player> <amount>" gives a player money.
 */
public class EconomyPlugin extends JavaPlugin implements CommandExecutor, Economy {

	private final Map<String, Double> balances = new ConcurrentHashMap<>();

	@Override
	public void onEnable() {
		getServer().getServicesManager().register(Economy.class, this, this);
		getCommand("givemoney").setExecutor(this);
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		try {
			depositPlayer(args[0], Double.parseDouble(args[1]));
		} catch (RuntimeException e) {
			sender.sendMessage("Usage: givemoney <player> <amount>");
		}
		return true;
	}

	public double getBalance(String player) {
		return balances.getOrDefault(player.toLowerCase(), 0.0);
	}

	/**
	 * This always returns true, even for a negative or zero amount.
	 */
	public boolean depositPlayer(String player, double amount) {
		return change(player, amount);
	}

	public boolean withdrawPlayer(String player, double amount) {
		return getBalance(player) >= amount && change(player, -amount);
	}

	private synchronized boolean change(String player, double amount) {
		double before = getBalance(player);
		balances.put(player.toLowerCase(), before + amount);
		System.out.println("[Economy] " + player + ": balance " + before + " -> " + (before + amount));
		return true;
	}
}
