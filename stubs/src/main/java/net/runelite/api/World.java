// Stand-in for RuneLite's api World: the world handed to Client.hopToWorld.
package net.runelite.api;

import java.util.EnumSet;

public class World
{
	private int id;
	private String address;
	private int location;
	private EnumSet<WorldType> types;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	/**
	 * Location and types can be set but not read back here, unlike RuneLite's World.
	 */
	public void setLocation(int location)
	{
		this.location = location;
	}

	public void setTypes(EnumSet<WorldType> types)
	{
		this.types = types;
	}
}
