package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

/** Replacement for Vault's permission API: the members that the plugin calls. A permissions plugin provides it. */
public abstract class Permission {

	public abstract String getPrimaryGroup(String world, String player);

	public abstract String[] getPlayerGroups(Player player);

	public abstract boolean playerAddGroup(String world, String player, String group);

	public abstract boolean playerRemoveGroup(String world, String player, String group);
}
