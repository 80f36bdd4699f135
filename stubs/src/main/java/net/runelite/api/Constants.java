// Stand-in for RuneLite's Constants.
package net.runelite.api;

public final class Constants
{
	public static final int SCENE_SIZE = 104;

	private Constants()
	{
	}
}
