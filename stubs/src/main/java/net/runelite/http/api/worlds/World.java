// Stand-in for RuneLite's world list entry.
package net.runelite.http.api.worlds;

import java.util.EnumSet;

/**
 * Unlike RuneLite's entry, keeps no player count.
 */
public class World
{
	private final int id;
	private final EnumSet<WorldType> types;
	private final String activity;
	private final String address;
	private final int location;

	public World(int id, EnumSet<WorldType> types, String activity, String address, int location)
	{
		this.id = id;
		this.types = types;
		this.activity = activity;
		this.address = address;
		this.location = location;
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

	public String getAddress()
	{
		return address;
	}

	public int getLocation()
	{
		return location;
	}
}
