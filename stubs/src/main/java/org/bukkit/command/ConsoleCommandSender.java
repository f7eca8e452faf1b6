// Stand-in for the Bukkit API: the server's console, which prints what it is sent.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
	StringBuilder out;

	public ConsoleCommandSender(StringBuilder out) {
		this.out = out;
	}

	public void sendMessage(String message) {
		out.append(message + "\n");
	}
}
