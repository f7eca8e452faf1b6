// Stand-in for the Bukkit API: every event here can be cancelled.
package org.bukkit.event;

public class Event {
	public enum Result {
		DENY, DEFAULT, ALLOW
	}

	boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
