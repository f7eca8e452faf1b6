// Stand-in for the Bukkit API: an entity of a type, in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
	UUID id = UUID.randomUUID();
	EntityType type;
	World world;

	public Entity(EntityType type, World world) {
		this.type = type;
		this.world = world;
	}

	public UUID getUniqueId() {
		return id;
	}

	public EntityType getType() {
		return type;
	}

	public World getWorld() {
		return world;
	}

	public Location getLocation() {
		return new Location(world);
	}
}
