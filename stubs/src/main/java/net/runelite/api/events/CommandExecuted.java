// Stand-in for RuneLite's CommandExecuted event: a "::" chat command.
package net.runelite.api.events;

public class CommandExecuted
{
	private final String command;
	private final String[] arguments;

	public CommandExecuted(String command, String[] arguments)
	{
		this.command = command;
		this.arguments = arguments;
	}

	public String getCommand()
	{
		return command;
	}

	public String[] getArguments()
	{
		return arguments;
	}
}
