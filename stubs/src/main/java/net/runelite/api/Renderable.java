// Stand-in for RuneLite's Renderable: only its model height.
package net.runelite.api;

public class Renderable
{
	private final int modelHeight;

	public Renderable(int modelHeight)
	{
		this.modelHeight = modelHeight;
	}

	public int getModelHeight()
	{
		return modelHeight;
	}
}
