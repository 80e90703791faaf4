package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Stand-in for the game server's file configuration: values and defaults under dotted paths. A
 * getter given a default answers from the set values only; one without answers from the defaults
 * when the value is unset. With copyDefaults on, save() writes the defaults under the values.
 */
public abstract class FileConfiguration {

	/** Stand-in for the configuration's options. */
	public static class Options {
		private boolean copyDefaults;

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	protected Map<String, Object> values = new LinkedHashMap<>();
	protected Map<String, Object> defaults = new LinkedHashMap<>();
	private final Options options = new Options();

	public Options options() {
		return options;
	}

	public void addDefault(String path, Object value) {
		put(defaults, path, value);
	}

	/** Host part: the plugin's config takes the config.yml inside its jar as defaults. */
	public void setDefaults(FileConfiguration source) {
		defaults = source.values;
	}

	/**
	 * A null value stays stored under its key here, so save() writes it out as null, whereas
	 * Bukkit's set with null removes the path.
	 */
	public void set(String path, Object value) {
		put(values, path, value);
	}

	public String getString(String path) {
		Object value = find(path);
		return value == null ? null : value.toString();
	}

	public String getString(String path, String def) {
		Object value = lookup(values, path);
		return value == null ? def : value.toString();
	}

	public int getInt(String path) {
		return getInt(path, lookup(defaults, path) instanceof Number n ? n.intValue() : 0);
	}

	public int getInt(String path, int def) {
		return lookup(values, path) instanceof Number n ? n.intValue() : def;
	}

	public long getLong(String path, long def) {
		return lookup(values, path) instanceof Number n ? n.longValue() : def;
	}

	public double getDouble(String path, double def) {
		return lookup(values, path) instanceof Number n ? n.doubleValue() : def;
	}

	public boolean getBoolean(String path) {
		return getBoolean(path, lookup(defaults, path) instanceof Boolean b && b);
	}

	public boolean getBoolean(String path, boolean def) {
		return lookup(values, path) instanceof Boolean b ? b : def;
	}

	/**
	 * Any non-null item is kept through toString here, nested maps and lists included, whereas
	 * Bukkit's getStringList keeps only strings and primitive wrappers.
	 */
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (find(path) instanceof List<?> items) {
			for (Object item : items) {
				if (item != null) {
					list.add(item.toString());
				}
			}
		}
		return list;
	}

	public abstract void loadFromString(String contents) throws InvalidConfigurationException;

	public abstract String saveToString();

	public void save(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
	}

	/** The map that save() writes: the values, over the defaults when copyDefaults is on. */
	protected Map<String, Object> toSave() {
		if (!options.copyDefaults) {
			return values;
		}
		Map<String, Object> merged = new LinkedHashMap<>();
		merge(merged, defaults);
		merge(merged, values);
		return merged;
	}

	private Object find(String path) {
		Object value = lookup(values, path);
		return value != null ? value : lookup(defaults, path);
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> target, Map<String, Object> source) {
		for (Map.Entry<String, Object> entry : source.entrySet()) {
			if (entry.getValue() instanceof Map && target.get(entry.getKey()) instanceof Map) {
				merge((Map<String, Object>) target.get(entry.getKey()), (Map<String, Object>) entry.getValue());
			} else if (entry.getValue() instanceof Map) {
				Map<String, Object> copy = new LinkedHashMap<>();
				merge(copy, (Map<String, Object>) entry.getValue());
				target.put(entry.getKey(), copy);
			} else {
				target.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private static Object lookup(Map<String, Object> root, String path) {
		Object current = root;
		for (String key : path.split("\\.")) {
			if (!(current instanceof Map<?, ?> map)) {
				return null;
			}
			current = map.get(key);
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> root, String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> current = root;
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(current.get(keys[i]) instanceof Map)) {
				current.put(keys[i], new LinkedHashMap<String, Object>());
			}
			current = (Map<String, Object>) current.get(keys[i]);
		}
		current.put(keys[keys.length - 1], value);
	}
}
