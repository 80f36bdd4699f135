// Stand-in for RuneLite's Scene: the loaded tiles and their base in the world.
package net.runelite.api;

public class Scene
{
	private final Tile[][][] tiles;
	private final int baseX;
	private final int baseY;

	public Scene(Tile[][][] tiles, int baseX, int baseY)
	{
		this.tiles = tiles;
		this.baseX = baseX;
		this.baseY = baseY;
	}

	public Tile[][][] getTiles()
	{
		return tiles;
	}

	public int getBaseX()
	{
		return baseX;
	}

	public int getBaseY()
	{
		return baseY;
	}

	public boolean isInstance()
	{
		return false;
	}

	public int getWorldViewId()
	{
		return 0;
	}
}
