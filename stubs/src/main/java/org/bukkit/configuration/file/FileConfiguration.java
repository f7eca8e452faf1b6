// Stand-in for the Bukkit API: the values of a YAML file; a missing or mistyped value reads as 0, false or null.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileConfiguration {
	Map<String, Object> values;

	public FileConfiguration(Map<String, Object> values) {
		this.values = values == null ? new HashMap<>() : values;
	}

	/**
	 * Paths are looked up as whole keys; Bukkit splits a dotted path into nested sections.
	 */
	public int getInt(String path) {
		return values.get(path) instanceof Number ? ((Number) values.get(path)).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}

	public String getString(String path) {
		return values.get(path) == null ? null : values.get(path).toString();
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (values.get(path) instanceof List) {
			for (Object value : (List<?>) values.get(path)) {
				list.add(String.valueOf(value));
			}
		}
		return list;
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}
}
