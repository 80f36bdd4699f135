// Stand-in for RuneLite's Overlay: something drawn over the game's canvas; the stand-in lays nothing out, so the
// position, layer and priority are not kept.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay
{
	public abstract Dimension render(Graphics2D graphics);

	public void setPosition(OverlayPosition position)
	{
	}

	public void setLayer(OverlayLayer layer)
	{
	}

	public void setPriority(float priority)
	{
	}
}
