// Stand-in for RuneLite's PluginManager: starts and stops a plugin.
package net.runelite.client.plugins;

public class PluginManager
{
	public void startPlugin(Plugin plugin) throws Exception
	{
		plugin.startUp();
	}

	public void stopPlugin(Plugin plugin) throws Exception
	{
		plugin.shutDown();
	}
}
