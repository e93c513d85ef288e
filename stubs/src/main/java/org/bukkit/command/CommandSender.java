// Stand-in for Bukkit's CommandSender: the stand-in server's console prints what it is sent.
package org.bukkit.command;

public interface CommandSender { void sendMessage(String message); }
