// Stand-in for the Bukkit API: a world keeps the items dropped in it, so the server can show them.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {
	String name;
	List<ItemStack> dropped = new ArrayList<>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The location is ignored and nothing is returned; Bukkit spawns an Item entity there and
	 * returns it.
	 */
	public void dropItem(Location location, ItemStack item) {
		dropped.add(item);
	}
}
