// Stand-in for RuneLite's world list entry.
package net.runelite.http.api.worlds;

import java.util.EnumSet;

public class World
{
	private final int id;
	private final EnumSet<WorldType> types;
	private final String activity;

	public World(int id, EnumSet<WorldType> types, String activity)
	{
		this.id = id;
		this.types = types;
		this.activity = activity;
	}

	public int getId()
	{
		return id;
	}

	public EnumSet<WorldType> getTypes()
	{
		return types;
	}

	public String getActivity()
	{
		return activity;
	}
}
