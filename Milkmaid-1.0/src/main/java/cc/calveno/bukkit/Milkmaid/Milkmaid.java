/*
 * Limits how many times each cow or mooshroom can be milked, and can stop players drinking milk,
 * as a Bukkit plugin that listens to its own events. onEnable reads and range-checks the config
 * and loads a Java-serialized map from entity UUID string to remaining milkings from
 * plugins/Milkmaid/Milkmaid.db. It then registers the handlers and schedules a repeating save.
 * Spawns and first milkings seed a tracked cow with MilkPerCow, each bucket milking decrements the
 * count, and a cow at zero has the interaction cancelled. Deaths remove the entry, and onDisable
 * writes the map back only if the load step completed.
 */
package cc.calveno.bukkit.Milkmaid;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.bukkit.Material;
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
import org.bukkit.plugin.java.JavaPlugin;

public final class Milkmaid extends JavaPlugin implements Listener {
	// Configurables
	Integer c_milking_per;
	/**
	 * Sent to a player whose milking is refused because the cow has no milkings left; kept between
	 * 1 and 140 characters.
	 */
	String c_milking_message;
	Boolean c_milking_normal;
	Boolean c_milking_shroom;
	Boolean c_drinking_allow;
	String c_drinking_message;
	/**
	 * Minutes between scheduled saves of cowmap, kept between 1 and 60.
	 */
	Integer c_autosave;
	// Cow list
	HashMap<String,Integer> cowmap = new HashMap<String,Integer>();
	// Whether cowmap holds what the save file held
	Boolean dbloaded = false;
	// Plugin properties
	String p_version = "1.0";
	
	@Override
	public void onEnable() {
		// Writes the bundled config to the data folder when none exists there, so the reads below
		// find the expected keys.
		this.saveDefaultConfig();
		// Any exception not caught by the inner IOException handler, such as
		// ClassNotFoundException from readObject, lands in the outer catch. That leaves the plugin
		// disabled and dbloaded false.
		try {
			    // Read configurables
				c_milking_per	   = getConfig().getInt("MilkPerCow");
				c_milking_message  = getConfig().getString("ExhaustedMessage");
				c_milking_normal   = getConfig().getBoolean("LimitNormalCows");
				c_milking_shroom   = getConfig().getBoolean("LimitMooshrooms");
				c_drinking_allow   = getConfig().getBoolean("AllowDrinking");
				c_drinking_message = getConfig().getString("NoDrinkingMessage");
				c_autosave		   = getConfig().getInt("AutoSaveInterval");
				
				// Set default configurations in case of error
				if( (!isInteger(c_milking_per.toString())) || c_milking_per < 0 || c_milking_per > 256 ) {
					this.getConfig().set( "MilkPerCow", 16 );
					c_milking_per = 16;
					getLogger().warning( "MilkPerCow needs to be a number between 0 and 256 (Default: 16)." );
				}
				if ( c_milking_message.length()<1 || c_milking_message.length()>140 ) {
					this.getConfig().set( "ExhaustedMessage", "This cow is too old to be milked. You need to find another." );
					c_milking_message = "This cow is too old to be milked. You need to find another.";
					getLogger().warning( "ExhaustedMessage needs to be between 1 and 140 characters." );
				}
				if ( !c_milking_normal&&c_milking_normal  ) {
					this.getConfig().set( "LimitNormalCows", true );
					c_milking_normal = true;
					getLogger().warning( "LimitNormalCows needs to be true or false. (Default: true)." );
				}
				if ( !c_milking_shroom&&c_milking_shroom  ) {
					this.getConfig().set( "LimitMooshrooms", true );
					c_milking_shroom = true;
					getLogger().warning( "LimitMooshrooms needs to be true or false. (Default: true)." );
				}
				if ( !c_drinking_allow&&c_drinking_allow  ) {
					this.getConfig().set( "AllowDrinking", true );
					c_drinking_allow = true;
					getLogger().warning( "AllowDrinking needs to be true or false. (Default: true)." );
				}
				if ( c_drinking_message.length()<1 || c_drinking_message.length()>140 ) {
					this.getConfig().set( "NoDrinkingMessage", "This milk is too sour to drink." );
					c_drinking_message = "This milk is too sour to drink.";
					getLogger().warning( "NoDrinkingMessage needs to be between 1 and 140 characters." );
				}
				if ( !isInteger(c_autosave.toString()) || c_autosave<1 || c_autosave>60 ) {
					this.getConfig().set( "AutoSaveInterval", 5 );
					c_autosave = 5;
					getLogger().warning( "AutoSaveInterval needs to be a number between 1 and 60 (Default: 5)." );
					
				}
				// Read save file
				try	{
					FileInputStream cowDB  = new FileInputStream("plugins/Milkmaid/Milkmaid.db");
					ObjectInputStream cowIS = new ObjectInputStream(cowDB);
					@SuppressWarnings("unchecked")
					HashMap<String,Integer> newmap = (HashMap<String,Integer>) cowIS.readObject();
					cowIS.close();
					cowDB.close();
					// cowmap is replaced only after the whole object has been read, so a failed
					// read keeps the empty map.
					cowmap = newmap;
			    	this.setEnabled(true);
				} catch (IOException e) {
					getLogger().info("Unable to open Milkmaid database; first run?");
					this.setEnabled(true);
				}
				// Reached only when the load step finished without an unexpected exception;
				// onDisable checks this so it does not overwrite a file that failed to load.
				dbloaded = true;
		} catch (Exception e) {
			getLogger().warning( "ERROR: " + e );
			this.setEnabled(false);
		}
	    if( this.isEnabled() ) {
	    	// Register event handler
	    	getServer().getPluginManager().registerEvents(this, this);
	    	// Start auto save timer if we actually care about limiting cows
	    	if( c_milking_normal||c_milking_shroom ) {
	    		// Bukkit counts 20 ticks per second, so the default 5 minutes gives 5 * 60 * 20 =
	    		// 6000 ticks. That value is used both as the first delay and as the period.
	    		Integer saveTicks = c_autosave * 60 * 20;
	    		// A sync task runs on the main server thread, the same thread the event handlers
	    		// use when they change cowmap.
	    		getServer().getScheduler().scheduleSyncRepeatingTask( this,
					   new Runnable() {
							@SuppressWarnings("synthetic-access")
							public void run() {
								try	{
									// Opening the FileOutputStream truncates the existing file
									// before the map is written.
									FileOutputStream cowDB  = new FileOutputStream("plugins/Milkmaid/Milkmaid.db");
									ObjectOutputStream cowOS = new ObjectOutputStream(cowDB);
									cowOS.writeObject( cowmap );
									cowOS.close();
									cowDB.close();
								} catch (IOException e) {
								    getLogger().warning( "Milkmaid " + p_version + " failed to save database." );
								}
							}
					   },
					   saveTicks , saveTicks );
	    	}
			getLogger().info( "Milkmaid " + p_version + " has been enabled." );
	    }
	    else {
			getLogger().warning( "Milkmaid " + p_version + " failed to start." );
	    }
	} // onEnable()
	
	public void onDisable() {
		// Save cow list
		if( dbloaded ) {
			try	{
				FileOutputStream cowDB  = new FileOutputStream( "plugins/Milkmaid/Milkmaid.db" );
				ObjectOutputStream cowOS = new ObjectOutputStream(cowDB);
				cowOS.writeObject( cowmap );
				cowOS.close();
				cowDB.close();
			} catch (IOException e) {
			    this.getLogger().warning( "Milkmaid " + p_version + " failed to save database." );
			}
		}
		this.setEnabled(false);
		this.getLogger().info( "Milkmaid " + p_version + " has been disabled." );
	}
	
	@EventHandler( priority = EventPriority.MONITOR )
	public void onEntitySpawn( CreatureSpawnEvent event ) {
		// MONITOR runs after other listeners could cancel the spawn, so only spawns that go ahead
		// seed an entry.
		if( event.isCancelled() ) return; // Return if the event is cancelled.
		EntityType mobType = event.getEntityType();
		// If I'm actually supposed to do something here...
		if( ( mobType==EntityType.COW         && c_milking_normal ) ||
            ( mobType==EntityType.MUSHROOM_COW && c_milking_shroom ) ) {
		    Entity dairycow = event.getEntity();
		    String cowID = dairycow.getUniqueId().toString();
			// Cow is new; save information
	
			if( !cowmap.containsKey( cowID ) ) {
				// An existing entry is kept, so a cow already known keeps its remaining count.
				cowmap.put( cowID, c_milking_per );
			}
		}
		
	}
	
	@EventHandler( priority = EventPriority.MONITOR )
	public void onEntityDeath( EntityDeathEvent event ) {
		EntityType mobType = event.getEntityType();
		// Only kinds being limited are tracked, so only those can have an entry to drop.
		if( ( mobType==EntityType.COW         && c_milking_normal ) ||
		    ( mobType==EntityType.MUSHROOM_COW && c_milking_shroom ) ) {
		    Entity deadcow = event.getEntity();
		    String cowID = deadcow.getUniqueId().toString();
		
			// If we already known about this cow, delete it
	
			if( cowmap.containsKey( cowID ) ) {
				cowmap.remove(cowID);
			}
		}

	}
	
	@EventHandler( priority = EventPriority.HIGHEST )
	public void onDrink( PlayerInteractEvent e ) {
		// Only right-clicks on air or on a block are checked, and only when AllowDrinking is
		// false.
		if( ( c_drinking_allow == false ) && ( ( e.getAction() == Action.RIGHT_CLICK_BLOCK ) || ( e.getAction() == Action.RIGHT_CLICK_AIR ) ) ) {
			if( e.getPlayer().getInventory().getItemInHand().getType() == Material.MILK_BUCKET ) {
				// Denying the item use and cancelling the event stops the milk being drunk.
				// updateInventory resends the inventory so the client shows the bucket still held.
				e.setUseItemInHand(null);
				e.setCancelled(true);
				e.getPlayer().updateInventory();
				e.getPlayer().sendMessage( c_drinking_message );
			}
		}
	}
	
	/**
	 * HIGHEST runs after the lower-priority listeners, so this handler's cancel is seen by MONITOR
	 * listeners.
	 */
	@EventHandler( priority = EventPriority.HIGHEST )
	public void onMilkCow( PlayerInteractEntityEvent e ) {
		// Leave if I don't have anything to do
		if( !c_milking_normal && !c_milking_shroom )
			return;

		Player player = e.getPlayer();
		Entity target = e.getRightClicked();
		EntityType mobType = target.getType();

		// If the target is a Mooshroom or Cow, and the player is holding a bucket...
		if( ( mobType == EntityType.COW || mobType == EntityType.MUSHROOM_COW ) && player.getItemInHand().getType().equals( Material.BUCKET ) )
			// And if I need to track this kind of cow...
			if( ( mobType==EntityType.COW         && c_milking_normal ) ||
				( mobType==EntityType.MUSHROOM_COW && c_milking_shroom ) ) {
				String cowID = target.getUniqueId().toString();
				
				
				// If this cow isn't known about yet, add it to the list
				if( !cowmap.containsKey( cowID ) ) {
					// A cow whose spawn was not recorded, such as one that existed before the
					// plugin ran, gets the full allowance on its first milking.
					cowmap.put( cowID, c_milking_per );
				}
				
				// If the cow can be milked, decrement the remaining milks
				if( cowmap.get( cowID ) > 0 ) {
					cowmap.put( cowID  , cowmap.get( cowID ) - 1 );
				}
				// Otherwise, bitch.
				else {
					// Cancelling stops the vanilla milking, and updateInventory resends the
					// inventory so the client keeps showing the empty bucket.
					e.setCancelled( true );
					player.updateInventory();
					player.sendMessage( c_milking_message );
				}
				
			}
	}
	
	/**
	 * Returns true when s parses as a base-10 int, and false on NumberFormatException.
	 */
	public static boolean isInteger(String s) {
	    try { 
	        Integer.parseInt( s ); 
	    } catch(NumberFormatException e) { 
	        return false; 
	    }
		return true;
	}
}
