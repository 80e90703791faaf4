/*
 * Keeps groups in memory, the same in every world, and puts Member into any empty list, so
 * removing Member makes the next group primary.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a permissions plugin named GroupManager. It keeps each player's groups in memory,
 * registers them as Vault's Permission, and takes the console commands manuaddsub and manudelsub.
 * A player with no group is in the default group Member; his first group is his primary one.
 */
public class GroupManagerPlugin extends JavaPlugin implements CommandExecutor {

	static final String DEFAULT_GROUP = "Member";

	private final Map<String, List<String>> groups = new ConcurrentHashMap<>();

	@Override
	public void onEnable() {
		getServer().getServicesManager().register(Permission.class, new Permission() {
			public String getPrimaryGroup(String world, String player) {
				return groupsOf(player).get(0);
			}

			public String[] getPlayerGroups(Player player) {
				return groupsOf(player.getName()).toArray(new String[0]);
			}

			public boolean playerAddGroup(String world, String player, String group) {
				return change(player, group, true);
			}

			public boolean playerRemoveGroup(String world, String player, String group) {
				return change(player, group, false);
			}
		}, this);
		getCommand("manuaddsub").setExecutor(this);
		getCommand("manudelsub").setExecutor(this);
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (args.length != 2) {
			sender.sendMessage("Usage: " + label + " <player> <group>");
			return true;
		}
		// Any label other than manuaddsub removes the group.
		change(args[0], args[1], label.equalsIgnoreCase("manuaddsub"));
		return true;
	}

	private synchronized List<String> groupsOf(String player) {
		List<String> list = groups.computeIfAbsent(player.toLowerCase(), key -> new ArrayList<>());
		if (list.isEmpty()) {
			list.add(DEFAULT_GROUP);
		}
		return new ArrayList<>(list);
	}

	private synchronized boolean change(String player, String group, boolean add) {
		List<String> list = new ArrayList<>(groupsOf(player));
		boolean changed = add ? !list.contains(group) && list.add(group) : list.remove(group);
		groups.put(player.toLowerCase(), list);
		System.out.println("[GroupManager] " + player + (add ? " added to " : " removed from ") + group
				+ (changed ? "" : " (no change)") + ", groups now: " + String.join(", ", groupsOf(player)));
		return changed;
	}
}
