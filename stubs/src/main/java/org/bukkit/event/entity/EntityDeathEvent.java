// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Has no getDroppedExp, which Bukkit's event has.
 */
public class EntityDeathEvent extends Event {
	Entity entity;
	List<ItemStack> drops;

	public EntityDeathEvent(Entity entity, List<ItemStack> drops) {
		this.entity = entity;
		this.drops = drops;
	}

	public Entity getEntity() {
		return entity;
	}

	public EntityType getEntityType() {
		return entity.getType();
	}

	public List<ItemStack> getDrops() {
		return drops;
	}
}
