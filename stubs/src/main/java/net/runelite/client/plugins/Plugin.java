// Stand-in for RuneLite's Plugin: a Guice module, so that its @Provides methods serve its own injector.
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;

public abstract class Plugin implements Module
{
	protected Injector injector;

	public Injector getInjector()
	{
		return injector;
	}

	@Override
	public void configure(Binder binder)
	{
	}

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}
}
