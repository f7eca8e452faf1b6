// Stand-in for the Bukkit API: a command declared in plugin.yml, run by its executor.
package org.bukkit.command;

public class Command {
	CommandExecutor executor;

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Unlike Bukkit's PluginCommand, this checks neither the plugin being enabled nor permission,
	 * and sends no usage message on false.
	 */
	public boolean execute(CommandSender sender, String label, String[] args) {
		return executor != null && executor.onCommand(sender, this, label, args);
	}
}
