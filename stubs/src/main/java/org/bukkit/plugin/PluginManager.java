package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the server's plugin manager: the loaded plugins and the registered listeners. */
public class PluginManager {

	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final Map<Listener, JavaPlugin> owners = new LinkedHashMap<>();

	/** Host part: the server adds each plugin that it loaded. */
	public void addPlugin(JavaPlugin plugin) {
		plugins.put(plugin.getDescription().getName(), plugin);
	}

	public List<JavaPlugin> getPlugins() {
		return new ArrayList<>(plugins.values());
	}

	public JavaPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	public boolean isPluginEnabled(String name) {
		JavaPlugin plugin = plugins.get(name);
		return plugin != null && plugin.isEnabled();
	}

	public synchronized void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
		owners.put(listener, plugin);
	}

	/** Host part: calls each @EventHandler method of an enabled plugin's listeners that takes the event. */
	public void callEvent(Object event) {
		List<Listener> current;
		synchronized (this) {
			current = new ArrayList<>(listeners);
		}
		for (Listener listener : current) {
			if (!owners.get(listener).isEnabled()) {
				continue;
			}
			// Only public methods are searched here, whereas Bukkit also calls the listener
			// class's non-public @EventHandler methods.
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (IllegalAccessException | InvocationTargetException e) {
						System.out.println("Could not pass " + event.getClass().getSimpleName() + " to "
								+ owners.get(listener).getDescription().getName());
						e.printStackTrace();
					}
				}
			}
		}
	}
}
