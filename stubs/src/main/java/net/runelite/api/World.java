// Stand-in for RuneLite's api World: the world handed to Client.hopToWorld.
package net.runelite.api;

public class World
{
	private int id;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}
}
