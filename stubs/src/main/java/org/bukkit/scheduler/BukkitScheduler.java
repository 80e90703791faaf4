package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the server's scheduler: repeating tasks on worker threads, in ticks of 50 ms. A
 * task holds the server's lock, as console lines do.
 */
public class BukkitScheduler {

	private static final long TICK_MILLIS = 50;

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "Scheduler");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<Integer, BukkitTask> tasks = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(1);

	/** Runs on a worker thread, but as the server's main thread does: one at a time with console lines. */
	public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
		BukkitTask task = new BukkitTask(nextId.getAndIncrement(), plugin);
		tasks.put(task.getTaskId(), task);
		task.future = executor.scheduleAtFixedRate(() -> {
			synchronized (plugin.getServer()) {
				if (task.future.isCancelled()) {
					return;
				}
				task.running = true;
				try {
					runnable.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					task.running = false;
				}
			}
		}, delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
		return task;
	}

	public boolean isCurrentlyRunning(int taskId) {
		BukkitTask task = tasks.get(taskId);
		return task != null && task.running;
	}

	/** Host part: a plugin that is disabled loses its tasks. */
	public void cancelTasks(JavaPlugin plugin) {
		tasks.values().removeIf(task -> {
			if (task.getOwner() == plugin) {
				task.cancel();
				return true;
			}
			return false;
		});
	}

	/** Host part: a stopping server ends the worker threads. */
	public void shutdown() {
		executor.shutdownNow();
	}
}
