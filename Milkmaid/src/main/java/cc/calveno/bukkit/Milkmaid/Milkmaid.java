/*
 * Limits how many buckets of milk each cow or mooshroom gives, keyed by the entity's UUID string,
 * and can also block drinking milk and breeding cows, per world. Settings are read by loadConfig
 * into the c_ fields, and every event handler reads those fields along with the shared cowmap.
 * onEnable loads the config first and then the serialized map from plugins/Milkmaid/Milkmaid.db.
 * Only after that does it register the handlers, start the autosave and bind /milkreload, so no
 * handler runs before the fields are set. onDisable writes the map back out.
 */
package cc.calveno.bukkit.Milkmaid;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin object is its own event listener, so the handlers below share its config fields and
 * cowmap with no extra wiring.
 */
public final class Milkmaid extends JavaPlugin implements Listener {
	// CONFIGURATION VARIABLES
	Integer c_milking_per;
	String c_milking_message;
	Boolean c_milking_normal;
	Boolean c_milking_shroom;
	Boolean c_drinking_allow;
	String c_drinking_message;
	Boolean c_breeding_normal;
	Boolean c_breeding_shroom;
	String c_breeding_message;
	Integer c_autosave;
	Boolean c_drops_dairy;
	Boolean c_drops_leather;
	/**
	 * Maps a cow's UUID string to the milkings it has left; handlers add an entry at MilkPerCow
	 * and count it down, the death handler removes it, and the whole map is serialized to disk.
	 */
	HashMap<String, Integer> cowmap = new HashMap<String, Integer>();
	/**
	 * Set only once the load step has finished without an exception reaching onEnable's outer
	 * catch; onDisable checks it so a failed start does not overwrite the database file.
	 */
	Boolean dbloaded = false;
	List<String> activeworlds;
	Boolean c_op_override;

	String p_version = "1.1";

	public void onEnable() {		
		saveDefaultConfig();


		try {
			loadConfig();


			try {
				FileInputStream cowDB = new FileInputStream("plugins/Milkmaid/Milkmaid.db");
				ObjectInputStream cowIS = new ObjectInputStream(cowDB);
				// readObject returns an untyped object, so the cast is unchecked; a
				// ClassNotFoundException is not an IOException and falls to the outer catch, which
				// disables the plugin.
				HashMap<String, Integer> newmap = (HashMap<String, Integer>) cowIS.readObject();
				cowIS.close();
				cowDB.close();
				cowmap = newmap;
				this.setEnabled(true);	
			} catch (IOException e) {
				this.getLogger().info("Unable to open Milkmaid database; first run?");
				this.setEnabled(true);					
			}
			dbloaded = true;

		} catch (Exception e) {
			this.getLogger().warning("ERROR: " + e);
			this.setEnabled(false);		
		}

		if (this.isEnabled()) {
			getServer().getPluginManager().registerEvents(this, this);	

			// Autosave is scheduled only while at least one milking limit is on, but onDisable
			// saves whenever dbloaded is set.
			if (c_milking_normal == true || c_milking_shroom == true) {
				// Minutes to server ticks at 20 ticks per second; the default of 5 gives 5 * 60 *
				// 20 = 6000 ticks for both the first delay and the period.
				Integer saveTicks = c_autosave * 60 * 20;
				getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
					@Override
					public void run() {
						try {
							FileOutputStream cowDB = new FileOutputStream("plugins/Milkmaid/Milkmaid.db");
							ObjectOutputStream cowOS = new ObjectOutputStream(cowDB);
							cowOS.writeObject(cowmap);
							cowOS.close();
							cowDB.close();
						} catch (IOException e) {
							getLogger().warning("Milkmaid " + p_version + " failed to save database."); 
						}
					}

				}, saveTicks, saveTicks);	
			}
			
			getCommand("milkreload").setExecutor(new CommandExecutor() { 
				public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
					Boolean doCommand = false;
					// Only ops and the console may reload; any other sender gets no reply, and
					// returning true in every case keeps the usage text from showing.
					if (sender instanceof Player) {
						Player player = (Player)sender; 
						if (player.isOp()) {
							doCommand = true;
						}
					}

					if (sender instanceof ConsoleCommandSender) {
						doCommand = true;
					}

					if (doCommand == true) {
						Boolean result = goReload();
						// Only players get a chat reply; the console sees the log line written by
						// goReload.
						if (sender instanceof Player && result == true) {
							sender.sendMessage("Milkmaid configuration reloaded.");
						}
						if (sender instanceof Player && result == false) {
							sender.sendMessage("An error occurred when reloading config.");
						}
					}

					return true;            
				}
			});

			this.getLogger().info("Milkmaid " + p_version + " has been enabled.");
		} else {
			this.getLogger().warning("Milkmaid " + p_version + " failed to start.");
		}

	}

	public void onDisable() {
		if (dbloaded == true) {
			try {
				FileOutputStream cowDB = new FileOutputStream("plugins/Milkmaid/Milkmaid.db");
				ObjectOutputStream cowOS = new ObjectOutputStream(cowDB);
				cowOS.writeObject(cowmap);
				cowOS.close();
				cowDB.close();
			} catch (IOException e) {
				this.getLogger().warning("Milkmaid " + p_version + " failed to save database.");
			}
		}

		this.setEnabled(false);
		this.getLogger().info("Milkmaid " + p_version + " has been disabled.");
	}



	@EventHandler(priority = EventPriority.MONITOR)
	public void onEntitySpawn(CreatureSpawnEvent event) {
		// MONITOR runs after onCowBreeding at HIGHEST, so a breeding spawn it cancelled is skipped
		// here and never gets a map entry.
		if(event.isCancelled()) {
			return;
		}
		
		if (activeworlds.contains(event.getLocation().getWorld().getName())) {
			EntityType mobType = event.getEntityType();
			if ((mobType == EntityType.COW && c_milking_normal == true) || (mobType == EntityType.MUSHROOM_COW && c_milking_shroom == true)) {	
				Entity dairycow = event.getEntity();
				String cowID = dairycow.getUniqueId().toString();

				// An existing entry is kept so its count is not reset to full.
				if(!cowmap.containsKey(cowID)) {
					cowmap.put(cowID, c_milking_per);
				}
			}
		}
	}


	@EventHandler(priority = EventPriority.MONITOR)
	public void onEntityDeath(EntityDeathEvent event) {
		if (activeworlds.contains(event.getEntity().getLocation().getWorld().getName())) {
			EntityType mobType = event.getEntityType();

			if ((mobType == EntityType.COW && c_milking_normal == true) || (mobType == EntityType.MUSHROOM_COW && c_milking_shroom == true)) {
				Entity deadcow = event.getEntity();
				String cowID = deadcow.getUniqueId().toString();
				if ((mobType == EntityType.COW || mobType == EntityType.MUSHROOM_COW) && (c_drops_dairy == true || c_drops_leather == true)) {
					if (c_drops_dairy == true) {
						// Any entry below MilkPerCow means the cow was milked at least once, so
						// its normal drops are cleared; with MilkPerCow 16 and 15 left, nothing
						// drops.
						if (cowmap.containsKey(cowID) && cowmap.get(cowID) < c_milking_per) {
							event.getDrops().clear();
						}							
					}
					if (c_drops_leather == true) {
						// An entry still at MilkPerCow or above means the cow was never milked, so
						// one leather is added on top of the normal drops.
						if (cowmap.containsKey(cowID) && cowmap.get(cowID) >= c_milking_per) {
							ItemStack leather = new ItemStack(Material.LEATHER.getId(), 1);
							event.getEntity().getWorld().dropItem(event.getEntity().getLocation(), leather);	
						}
					}
				}
				// The entry is dropped on death so the map does not keep UUIDs of dead cows.
				if(cowmap.containsKey(cowID)) {
					cowmap.remove(cowID);
				}
			}					
		}
	}


	@EventHandler(priority = EventPriority.HIGHEST)  
    public void onDrink(PlayerInteractEvent e) { 
		if (activeworlds.contains(e.getPlayer().getLocation().getWorld().getName())) {
			// Ops are exempt only when OpOverride is true; with OpOverride false, ops are limited
			// like everyone else.
			if (!e.getPlayer().isOp() || !c_op_override ) {
				if (c_drinking_allow == false && (e.getAction() == Action.RIGHT_CLICK_BLOCK || e.getAction() == Action.RIGHT_CLICK_AIR) && e.getPlayer().getInventory().getItemInHand().getType() == Material.MILK_BUCKET) {
					{ 
						// Along with cancelling the event, this stops the milk bucket in hand from
						// being used, and updateInventory resends the slot so the client shows the
						// bucket still held.
						e.setUseItemInHand(null);	                          
						e.setCancelled(true); 
						e.getPlayer().updateInventory();
						e.getPlayer().sendMessage(c_drinking_message);
					} 
				}
			}
		}
    } 


	@EventHandler(priority = EventPriority.HIGHEST)
	public void onMilkCow(PlayerInteractEntityEvent e) {
		if (activeworlds.contains(e.getPlayer().getLocation().getWorld().getName())) {
			Player player = e.getPlayer();
			Entity target = e.getRightClicked();
			EntityType mobType = e.getRightClicked().getType();

			if ((c_milking_normal == true || c_milking_shroom == true) && (!player.isOp() || !c_op_override )) {

				if((mobType == EntityType.COW || mobType == EntityType.MUSHROOM_COW) && player.getItemInHand().getType().equals(Material.BUCKET)) {

					if ((mobType == EntityType.COW && c_milking_normal == true) || (mobType == EntityType.MUSHROOM_COW && c_milking_shroom == true)) {
						String cowID = target.getUniqueId().toString();
						// Cows with no entry, such as ones spawned before the plugin was active or
						// in a world added later, start at the full MilkPerCow here.
						if(!cowmap.containsKey(cowID)) {
							cowmap.put(cowID, c_milking_per);
						}

						// Each allowed milking takes one from the count. With MilkPerCow 16, the
						// first sixteen buckets take it to 0 and the seventeenth is cancelled with
						// the exhausted message. With MilkPerCow 0, the very first try is
						// cancelled.
						if (cowmap.get(cowID) > 0) {
							cowmap.put(cowID, cowmap.get(cowID) - 1);
						} else {
							e.setCancelled(true);
							player.updateInventory();
							player.sendMessage(c_milking_message);
						}
					}
				}
			}

			// The breeding check does not depend on the op override, so ops are blocked from
			// feeding wheat too.
			if (c_breeding_normal == false || c_breeding_shroom == false ) {
				if ((mobType == EntityType.COW || mobType == EntityType.MUSHROOM_COW) && player.getItemInHand().getType().equals(Material.WHEAT)) {
					if ((mobType == EntityType.COW && c_breeding_normal == false) || (mobType == EntityType.MUSHROOM_COW && c_breeding_shroom == false)) {
						// The interaction is cancelled but one wheat is still taken from the
						// player's inventory, so feeding uses up wheat without starting breeding.
						e.setCancelled(true);
						ItemStack wheat = new ItemStack(Material.WHEAT.getId(), 1);
						player.getInventory().removeItem(wheat);
						player.updateInventory();
						player.sendMessage(c_breeding_message);
					}
				}
			}
		}
	}

	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onCowBreeding (CreatureSpawnEvent e) {
		if (activeworlds.contains(e.getLocation().getWorld().getName())) {
			EntityType mobType = e.getEntityType();
			if ((mobType == EntityType.COW && c_breeding_normal == false) || (mobType == EntityType.MUSHROOM_COW && c_breeding_shroom == false)) {
				// Only breeding spawns are blocked; cows from spawners, eggs or natural spawning
				// still appear.
				if (e.getSpawnReason() == CreatureSpawnEvent.SpawnReason.BREEDING) {
					e.setCancelled(true);
				}
			}
		}  	
	}


	public void loadConfig() {
		// If a message key yields null, the length checks below throw, and the exception reaches
		// onEnable's catch (disabling the plugin) or goReload's (returning false).
		c_milking_per = getConfig().getInt("MilkPerCow");
		c_milking_message = getConfig().getString("ExhaustedMessage");
		c_milking_normal = getConfig().getBoolean("LimitNormalCows");
		c_milking_shroom = getConfig().getBoolean("LimitMooshrooms");
		c_drinking_allow = getConfig().getBoolean("AllowDrinking");
		c_drinking_message = getConfig().getString("NoDrinkingMessage");
		c_autosave = getConfig().getInt("AutoSaveInterval");
		c_breeding_normal = getConfig().getBoolean("BreedNormalCows");
		c_breeding_shroom = getConfig().getBoolean("BreedShroomCows");
		c_breeding_message = getConfig().getString("NoBreedingMessage");
		c_drops_dairy = getConfig().getBoolean("PreventDairyDrops");
		c_drops_leather = getConfig().getBoolean("UnmilkedDropLeather");
		activeworlds = getConfig().getStringList("EnabledWorlds");
		c_op_override = getConfig().getBoolean("OpOverride");

		// Start config validation
		if (!isInteger(c_milking_per.toString()) || c_milking_per < 0 || c_milking_per > 256) {
			c_milking_per = 16;
			getConfig().set("MilkPerCow", c_milking_per);
			this.getLogger().warning("MilkPerCow needs to be a number between 0 and 256 (Default: 16).");
		}


		// Messages must be 1 to 140 characters; an empty string is replaced by the built-in text.
		if (c_milking_message.length() < 1 || c_milking_message.length() > 140) {
			c_milking_message = "This cow is too old to be milked. You need to find another.";
			getConfig().set("ExhaustedMessage", c_milking_message);
			this.getLogger().warning("ExhaustedMessage needs to be between 1 and 140 characters.");
		}

		if ((c_milking_normal != true) && (c_milking_normal == true)) {
			c_milking_normal = true;
			getConfig().set("LimitNormalCows", c_milking_normal);
			this.getLogger().warning("LimitNormalCows needs to be true or false. (Default: true).");
		}

		if ((c_milking_shroom != true) && (c_milking_shroom == true)) {
			c_milking_shroom = true;
			getConfig().set("LimitMooshrooms", c_milking_shroom);
			this.getLogger().warning("LimitMooshrooms needs to be true or false. (Default: true).");
		}

		if ((c_drinking_allow != true) && (c_drinking_allow == true)) {
			c_drinking_allow = true;
			getConfig().set("AllowDrinking", c_drinking_allow);
			this.getLogger().warning("AllowDrinking needs to be true or false. (Default: true).");
		}

		if (c_drinking_message.length() < 1 || c_drinking_message.length() > 140) {
			c_drinking_message = "This milk is too sour to drink.";
			getConfig().set("NoDrinkingMessage", c_drinking_message);
			this.getLogger().warning("NoDrinkingMessage needs to be between 1 and 140 characters.");
		}          

		// Minutes between autosaves, limited to 1 to 60; 0 becomes 5.
		if (!isInteger(c_autosave.toString()) || c_autosave < 1 || c_autosave > 60) {
			c_autosave = 5;
			getConfig().set("AutoSaveInterval", c_autosave);
			this.getLogger().warning("AutoSaveInterval needs to be a number between 1 and 60 (Default: 5).");
		}

		if ((c_breeding_normal != true) && (c_breeding_normal == true)) {
			c_breeding_shroom = true;
			getConfig().set("BreedNormalCows", c_breeding_shroom);
			this.getLogger().warning("BreedNormalCows needs to be true or false. (Default: true).");
		}

		if ((c_breeding_shroom != true) && (c_breeding_shroom == true)) {
			c_breeding_shroom = true;
			getConfig().set("BreedShroomCows", c_breeding_shroom);
			this.getLogger().warning("BreedShroomCows needs to be true or false. (Default: true).");
		}

		if (c_breeding_message.length() < 1 || c_breeding_message.length() > 140) {
			c_breeding_message = "You satisfy the cow's hunger.";
			getConfig().set("NoBreedingMessage", c_breeding_message);
			this.getLogger().warning("NoBreedingMessage needs to be between 1 and 140 characters.");
		}

		if ((c_drops_dairy != true) && (c_drops_dairy == true)) {
			c_drops_dairy = true;
			getConfig().set("PreventDairyDrops", c_drops_dairy);
			this.getLogger().warning("PreventDairyDrops needs to be true or false. (Default: true).");
		}

		if ((c_drops_leather != true) && (c_drops_leather == true)) {
			c_drops_leather = true;
			getConfig().set("UnmilkedDropLeather", c_drops_leather);
			this.getLogger().warning("UnmilkedDropLeather needs to be true or false. (Default: true).");
		}

		// An empty world list would disable every handler, so the first world the server lists is
		// added as a fallback.
		if (activeworlds.size() < 1) {
			activeworlds.add(getServer().getWorlds().get(0).getName());
			getConfig().set("EnabledWorlds", activeworlds);
			this.getLogger().warning("At least one entry for EnabledWorlds must be defined. (Default: world).");
		}

		if ((c_op_override != true) && (c_op_override == true)) {
			c_op_override = true;
			getConfig().set("PreventDairyDrops", c_op_override);
			this.getLogger().warning("OpOverride needs to be true or false. (Default: true).");
		}
	}


	public boolean goReload() {
		try {
			// Re-reads config.yml from disk first, so loadConfig sees the edited values rather
			// than the cached ones.
			reloadConfig();	
			loadConfig();

			getLogger().info("Milkmaid configuration reloaded."); 
			return true;
		} catch (Exception e) {
			getLogger().warning("An error occurred when reloading config.");
			return false;

		}
	}


	/**
	 * Returns false only when Integer.parseInt throws NumberFormatException; null input also
	 * throws that and gives false.
	 */
	public static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
		} catch(NumberFormatException e) { 
			return false; 
		}
		return true;
	}
}
