// Stand-in for the Bukkit API: an amount of one material; an id is the material's getId().
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
	Material type;
	int amount;

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public ItemStack(int id, int amount) {
		// Picks the material by its ordinal; Bukkit looks it up by id.
		this(Material.values()[id], amount);
	}

	public Material getType() {
		return type;
	}

	public String toString() {
		return amount + " " + type;
	}
}
