// Stand-in for RuneLite's DrawCallbacks: the GPU plugin's hooks into the client's drawing.
package net.runelite.api.hooks;

import net.runelite.api.Scene;

public interface DrawCallbacks
{
	void preSceneDraw(Scene scene);
}
