// Stand-in for RuneLite's SceneTilePaint: a flat tile's colour.
package net.runelite.api;

public class SceneTilePaint
{
	private final int rgb;

	public SceneTilePaint(int rgb)
	{
		this.rgb = rgb;
	}

	public int getRBG()
	{
		return rgb;
	}
}
