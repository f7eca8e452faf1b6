// Stand-in for the Bukkit API: a player; what it is sent is printed as [to NAME] text.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
	String name;
	boolean op;
	PlayerInventory inventory = new PlayerInventory();
	StringBuilder out;

	public Player(String name, World world, StringBuilder out) {
		super(EntityType.PLAYER, world);
		this.name = name;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	public ItemStack getItemInHand() {
		return inventory.getItemInHand();
	}

	public void updateInventory() {
		// no game client here to send the inventory to
	}

	public void sendMessage(String message) {
		out.append("[to " + name + "] " + message + "\n");
	}
}
