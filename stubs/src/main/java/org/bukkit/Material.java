// Stand-in for the Bukkit API: the materials Milkmaid names, and AIR for an empty hand.
package org.bukkit;

public enum Material {
	AIR, BUCKET, MILK_BUCKET, WHEAT, LEATHER;

	/**
	 * Gives the ordinal, unlike Bukkit, whose ids are fixed item numbers.
	 */
	public int getId() {
		return ordinal();
	}
}
