// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {
	/**
	 * Only two reasons here; Bukkit's SpawnReason has many more, such as SPAWNER and EGG.
	 */
	public enum SpawnReason {
		NATURAL, BREEDING
	}

	Entity entity;
	SpawnReason reason;

	public CreatureSpawnEvent(Entity entity, SpawnReason reason) {
		this.entity = entity;
		this.reason = reason;
	}

	public Entity getEntity() {
		return entity;
	}

	public EntityType getEntityType() {
		return entity.getType();
	}

	public Location getLocation() {
		return entity.getLocation();
	}

	public SpawnReason getSpawnReason() {
		return reason;
	}
}
