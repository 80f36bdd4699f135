// Stand-in for RuneLite's Tile: one square of the scene with its paint, wall and game objects.
package net.runelite.api;

import java.util.ArrayList;
import java.util.List;
import net.runelite.api.coords.WorldPoint;

public class Tile
{
	private final WorldPoint worldLocation;
	private final Point sceneLocation;
	private final List<GameObject> gameObjects = new ArrayList<>();
	private SceneTilePaint sceneTilePaint;
	private WallObject wallObject;

	public Tile(WorldPoint worldLocation, Point sceneLocation)
	{
		this.worldLocation = worldLocation;
		this.sceneLocation = sceneLocation;
	}

	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}

	public Point getSceneLocation()
	{
		return sceneLocation;
	}

	public SceneTilePaint getSceneTilePaint()
	{
		return sceneTilePaint;
	}

	public void setSceneTilePaint(SceneTilePaint sceneTilePaint)
	{
		this.sceneTilePaint = sceneTilePaint;
	}

	public WallObject getWallObject()
	{
		return wallObject;
	}

	public void setWallObject(WallObject wallObject)
	{
		this.wallObject = wallObject;
	}

	/**
	 * This gives only the added objects, with no null slots, unlike RuneLite's Tile, whose array
	 * has a fixed length with null entries.
	 */
	public GameObject[] getGameObjects()
	{
		return gameObjects.toArray(new GameObject[0]);
	}

	public void addGameObject(GameObject gameObject)
	{
		gameObjects.add(gameObject);
	}
}
