// Stand-in for RuneLite's ExternalPluginManager: the plugin classes that the launcher hands to the host.
package net.runelite.client.externalplugins;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.runelite.client.plugins.Plugin;

public class ExternalPluginManager
{
	private static final Set<Class<? extends Plugin>> BUILTIN = new LinkedHashSet<>();

	@SafeVarargs
	public static void loadBuiltin(Class<? extends Plugin>... plugins)
	{
		BUILTIN.addAll(List.of(plugins));
	}

	public static List<Class<? extends Plugin>> builtin()
	{
		return new ArrayList<>(BUILTIN);
	}
}
