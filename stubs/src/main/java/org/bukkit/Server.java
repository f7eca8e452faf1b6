// Stand-in for the Bukkit API and a plain stand-in for the Minecraft server: it loads each jar in ./plugins
// by its plugin.yml, then takes one action a line at its console and prints what happened (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	List<World> worlds = new ArrayList<>(List.of(new World("world")));
	PluginManager pluginManager = new PluginManager();
	BukkitScheduler scheduler = new BukkitScheduler();
	List<JavaPlugin> plugins = new ArrayList<>();
	Map<String, Player> players = new HashMap<>();
	Map<String, Entity> entities = new HashMap<>();
	int spawned;
	StringBuilder out = new StringBuilder(); // what an action makes the server print
	ConsoleCommandSender console = new ConsoleCommandSender(out);

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				String done = server.act(line);
				if (!done.isEmpty()) {
					System.out.println(done);
				}
			} catch (Exception e) {
				System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
			}
		}
		server.disable();
	}

	public void load(ClassLoader loader) throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.init(this, description);
		plugins.add(plugin);
		plugin.setEnabled(true);
	}

	public void disable() {
		for (JavaPlugin plugin : plugins) {
			// Plugins are disabled here in load order and keep their scheduled tasks and
			// registered listeners; Bukkit disables plugins in reverse load order and drops each
			// one's tasks and handlers.
			plugin.setEnabled(false);
		}
	}

	public List<World> getWorlds() {
		return worlds;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	World world(String[] words, int i) {
		String name = words.length > i ? words[i] : "world";
		for (World world : worlds) {
			if (world.name.equals(name)) {
				return world;
			}
		}
		worlds.add(new World(name));
		return world(words, i);
	}

	Player player(String name) {
		return Objects.requireNonNull(players.get(name), "no player " + name);
	}

	String fire(Event event, Player player) throws ReflectiveOperationException {
		pluginManager.callEvent(event);
		return (event.isCancelled() ? "cancelled" : "allowed") + "; " + player.getName() + " holds " + player.getItemInHand();
	}

	// does one console line and gives back what it printed
	public String act(String line) throws ReflectiveOperationException {
		String[] words = line.trim().split("\\s+");
		out.setLength(0);
		String done = switch (words[0]) {
		case "spawn" -> {
			Entity entity = new Entity(EntityType.valueOf(words[1].toUpperCase()), world(words, 2));
			CreatureSpawnEvent event = new CreatureSpawnEvent(entity,
					CreatureSpawnEvent.SpawnReason.valueOf(words.length > 3 ? words[3].toUpperCase() : "NATURAL"));
			pluginManager.callEvent(event);
			if (event.isCancelled()) {
				yield "spawn cancelled";
			}
			entities.put("" + ++spawned, entity);
			yield words[1] + " " + spawned + " in " + entity.getWorld().getName();
		}
		case "join" -> {
			players.put(words[1], new Player(words[1], world(words, 2), out));
			yield words[1] + " joined " + player(words[1]).getWorld().getName();
		}
		case "op" -> {
			player(words[1]).setOp(true);
			yield words[1] + " is an op";
		}
		case "hold" -> {
			player(words[1]).getInventory().setItemInHand(
					new ItemStack(Material.valueOf(words[2].toUpperCase()), words.length > 3 ? Integer.parseInt(words[3]) : 1));
			yield words[1] + " holds " + player(words[1]).getItemInHand();
		}
		case "click" -> fire(new PlayerInteractEntityEvent(player(words[1]),
				Objects.requireNonNull(entities.get(words[2]), "no entity " + words[2])), player(words[1]));
		case "use" -> fire(new PlayerInteractEvent(player(words[1]), Action.RIGHT_CLICK_AIR), player(words[1]));
		case "kill" -> {
			Entity entity = Objects.requireNonNull(entities.remove(words[1]), "no entity " + words[1]);
			List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Material.LEATHER, 1)));
			entity.getWorld().dropped.clear();
			pluginManager.callEvent(new EntityDeathEvent(entity, drops));
			yield "drops " + drops + ", the world dropped " + entity.getWorld().dropped;
		}
		case "wait" -> {
			for (long tick = 0; tick < Long.parseLong(words[1]) * 60 * 20; tick++) {
				scheduler.tick();
			}
			yield words[1] + " minutes passed";
		}
		case "" -> "";
		default -> {
			CommandSender sender = words.length > 1 && players.containsKey(words[0]) ? players.get(words[0]) : console;
			int i = sender == console ? 0 : 1;
			for (JavaPlugin plugin : plugins) {
				Command command = plugin.getCommand(words[i]);
				if (command != null && command.execute(sender, words[i], Arrays.copyOfRange(words, i + 1, words.length))) {
					yield "";
				}
			}
			yield "unknown action: " + line.trim();
		}
		};
		return out.append(done).toString().trim();
	}
}
