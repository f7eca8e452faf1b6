// Stand-in for the Bukkit API: a plugin, with its data folder plugins/<name> and its config.yml there.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
	Server server;
	File configFile;
	Logger logger;
	Map<String, Command> commands = new HashMap<>();
	FileConfiguration config;
	boolean enabled;

	// called by the server with what plugin.yml says
	public void init(Server server, Map<String, Object> description) {
		this.server = server;
		configFile = new File(new File("plugins", (String) description.get("name")), "config.yml");
		logger = Logger.getLogger((String) description.get("name"));
		Object declared = description.get("commands");
		if (declared instanceof Map) {
			for (Object name : ((Map<?, ?>) declared).keySet()) {
				commands.put(name.toString(), new Command());
			}
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public Command getCommand(String name) {
		return commands.get(name);
	}

	public boolean isEnabled() {
		return enabled;
	}

	// a change runs onEnable or onDisable, as on a server
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public void saveDefaultConfig() {
		if (!configFile.exists()) {
			try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
				configFile.getParentFile().mkdirs();
				Files.copy(in, configFile.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	/**
	 * Bukkit sets the jar's config.yml as defaults behind the file; this never does.
	 */
	public void reloadConfig() {
		try (Reader in = new FileReader(configFile)) {
			// Invalid YAML throws here, where Bukkit logs it and keeps an empty config.
			config = new FileConfiguration(new Yaml().load(in));
		} catch (IOException e) {
			config = new FileConfiguration(null);
		}
	}
}
