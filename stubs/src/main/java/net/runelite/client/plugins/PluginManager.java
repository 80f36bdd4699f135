// Stand-in for RuneLite's PluginManager: starts a plugin with its own child injector, and stops it.
package net.runelite.client.plugins;

import com.google.inject.Injector;

public class PluginManager
{
	public void startPlugin(Plugin plugin, Injector parent) throws Exception
	{
		plugin.injector = parent.createChildInjector(plugin);
		plugin.injector.injectMembers(plugin);
		plugin.startUp();
	}

	public void stopPlugin(Plugin plugin) throws Exception
	{
		plugin.shutDown();
	}
}
