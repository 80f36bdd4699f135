// Stand-in for RuneLite's WorldPoint: a tile of the game world.
package net.runelite.api.coords;

import net.runelite.api.Client;
import net.runelite.api.Constants;
import net.runelite.api.Scene;

/**
 * Unlike RuneLite's WorldPoint, this has no value equality: two points at one tile are not equal.
 */
public class WorldPoint
{
	private final int x;
	private final int y;
	private final int plane;

	public WorldPoint(int x, int y, int plane)
	{
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getPlane()
	{
		return plane;
	}

	public static boolean isInScene(Client client, int x, int y)
	{
		Scene scene = client.getScene();
		return scene != null
			&& x >= scene.getBaseX() && x < scene.getBaseX() + Constants.SCENE_SIZE
			&& y >= scene.getBaseY() && y < scene.getBaseY() + Constants.SCENE_SIZE;
	}
}
