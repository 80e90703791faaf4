/*
 * A class here, though Bukkit declares BukkitTask as an interface.
 */
package org.bukkit.scheduler;

import java.util.concurrent.ScheduledFuture;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for a task that the scheduler runs. */
public class BukkitTask {

	private final int taskId;
	private final JavaPlugin owner;
	ScheduledFuture<?> future;
	volatile boolean running;

	BukkitTask(int taskId, JavaPlugin owner) {
		this.taskId = taskId;
		this.owner = owner;
	}

	public int getTaskId() {
		return taskId;
	}

	public JavaPlugin getOwner() {
		return owner;
	}

	public void cancel() {
		future.cancel(false);
	}
}
