package net.milkbowl.vault.economy;

/** Replacement for Vault's economy API: the members that the plugin calls. An economy plugin provides it. */
public interface Economy {

	double getBalance(String player);

	boolean depositPlayer(String player, double amount);

	boolean withdrawPlayer(String player, double amount);
}
