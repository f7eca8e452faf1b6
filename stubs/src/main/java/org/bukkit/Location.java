// Stand-in for the Bukkit API: a place is only its world here.
package org.bukkit;

/**
 * Only a world, unlike Bukkit, which also keeps coordinates.
 */
public class Location {
	World world;

	public Location(World world) {
		this.world = world;
	}

	public World getWorld() {
		return world;
	}
}
