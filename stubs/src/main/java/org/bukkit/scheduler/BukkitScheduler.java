// Stand-in for the Bukkit API: repeating tasks, run as the server's ticks pass (20 a second).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	class Task {
		Runnable run;
		long next, period;
	}

	List<Task> tasks = new ArrayList<>();
	long tick;

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
		Task task = new Task();
		task.run = run;
		task.next = tick + delay;
		task.period = period;
		tasks.add(task);
		return tasks.size();
	}

	public void tick() {
		tick++;
		for (Task task : tasks) {
			if (task.next <= tick) {
				task.next += task.period;
				task.run.run();
			}
		}
	}
}
