// Stand-in for the Bukkit API: a player's inventory is only the stack in hand here; an empty hand holds AIR.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
	ItemStack hand = new ItemStack(Material.AIR, 0);

	public ItemStack getItemInHand() {
		return hand;
	}

	public void setItemInHand(ItemStack item) {
		hand = item;
	}

	/**
	 * Only the hand is searched and nothing is returned; Bukkit searches every slot and returns
	 * what could not be removed.
	 */
	public void removeItem(ItemStack... items) {
		for (ItemStack item : items) {
			if (item.type == hand.type) {
				hand.amount = Math.max(0, hand.amount - item.amount);
				if (hand.amount == 0) {
					hand = new ItemStack(Material.AIR, 0);
				}
			}
		}
	}
}
