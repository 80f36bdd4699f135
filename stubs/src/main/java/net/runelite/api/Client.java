// Stand-in for RuneLite's Client: the game client's state, which the stand-in host (net.runelite.client.RuneLite) sets.
package net.runelite.api;

import net.runelite.api.hooks.DrawCallbacks;

public class Client
{
	private volatile GameState gameState = GameState.LOGIN_SCREEN;
	private volatile int world;
	private volatile int totalLevel;
	private volatile Scene scene;
	private volatile int[][][] tileHeights;
	private volatile Player localPlayer;
	private volatile Point mouseCanvasPosition = new Point(-1, -1);
	private volatile DrawCallbacks drawCallbacks;
	private volatile World hopTarget;

	public GameState getGameState()
	{
		return gameState;
	}

	public void setGameState(GameState gameState)
	{
		this.gameState = gameState;
	}

	public int getWorld()
	{
		return world;
	}

	public void setWorld(int world)
	{
		this.world = world;
	}

	public int getTotalLevel()
	{
		return totalLevel;
	}

	public void setTotalLevel(int totalLevel)
	{
		this.totalLevel = totalLevel;
	}

	public Scene getScene()
	{
		return scene;
	}

	public int[][][] getTileHeights()
	{
		return tileHeights;
	}

	public void setScene(Scene scene, int[][][] tileHeights)
	{
		this.scene = scene;
		this.tileHeights = tileHeights;
	}

	public Player getLocalPlayer()
	{
		return localPlayer;
	}

	public void setLocalPlayer(Player localPlayer)
	{
		this.localPlayer = localPlayer;
	}

	public int getPlane()
	{
		return localPlayer == null ? 0 : localPlayer.getWorldLocation().getPlane();
	}

	public int getViewportXOffset()
	{
		return 0;
	}

	public int getViewportYOffset()
	{
		return 0;
	}

	public int getViewportWidth()
	{
		// Fixed here at 765 by 503, with zero offsets; in RuneLite the viewport follows the
		// client's layout and size.
		return 765;
	}

	public int getViewportHeight()
	{
		return 503;
	}

	public Point getMouseCanvasPosition()
	{
		return mouseCanvasPosition;
	}

	public void setMouseCanvasPosition(Point mouseCanvasPosition)
	{
		this.mouseCanvasPosition = mouseCanvasPosition;
	}

	public DrawCallbacks getDrawCallbacks()
	{
		return drawCallbacks;
	}

	public void setDrawCallbacks(DrawCallbacks drawCallbacks)
	{
		this.drawCallbacks = drawCallbacks;
	}

	public void addChatMessage(ChatMessageType type, String name, String message, String sender)
	{
		// Only prints to standard output; RuneLite adds the message to the chatbox.
		System.out.println("[chat] " + message);
	}

	public World createWorld()
	{
		return new World();
	}

	public void hopToWorld(World world)
	{
		System.out.println("hopping to world " + world.getId());
		// Only records the world for the host's next tick; RuneLite's client starts the hop
		// itself.
		hopTarget = world;
	}

	// The stand-in host's part: the world that hopToWorld asked for, once
	public World takeHopTarget()
	{
		World target = hopTarget;
		hopTarget = null;
		return target;
	}
}
