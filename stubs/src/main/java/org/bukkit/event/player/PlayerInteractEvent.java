// Stand-in for the Bukkit API: a player right-clicks with what is in hand.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends Event {
	Player player;
	Action action;
	Event.Result useItemInHand = Event.Result.DEFAULT;

	public PlayerInteractEvent(Player player, Action action) {
		this.player = player;
		this.action = action;
	}

	public Player getPlayer() {
		return player;
	}

	public Action getAction() {
		return action;
	}

	/**
	 * The result is only stored, so DENY changes nothing here; in Bukkit it stops the item in hand
	 * being used.
	 */
	public void setUseItemInHand(Event.Result useItemInHand) {
		this.useItemInHand = useItemInHand;
	}
}
