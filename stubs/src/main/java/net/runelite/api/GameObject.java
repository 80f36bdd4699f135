// Stand-in for RuneLite's GameObject: its south-west scene tile, size and model.
package net.runelite.api;

public class GameObject
{
	private final Point sceneMinLocation;
	private final int sizeX;
	private final int sizeY;
	private final Renderable renderable;

	public GameObject(Point sceneMinLocation, int sizeX, int sizeY, Renderable renderable)
	{
		this.sceneMinLocation = sceneMinLocation;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.renderable = renderable;
	}

	public Point getSceneMinLocation()
	{
		return sceneMinLocation;
	}

	public int sizeX()
	{
		return sizeX;
	}

	public int sizeY()
	{
		return sizeY;
	}

	public Renderable getRenderable()
	{
		return renderable;
	}
}
