// Stand-in for Bukkit's Command: the stand-in server hands one to onCommand, which FuniProfiler does not read.
package org.bukkit.command;

public class Command { }
