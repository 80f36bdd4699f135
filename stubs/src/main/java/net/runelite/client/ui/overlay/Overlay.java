// Stand-in for RuneLite's Overlay: something drawn over the game's canvas.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay
{
	private OverlayPosition position;
	private OverlayLayer layer;
	private float priority;

	public abstract Dimension render(Graphics2D graphics);

	public void setPosition(OverlayPosition position)
	{
		this.position = position;
	}

	public void setLayer(OverlayLayer layer)
	{
		this.layer = layer;
	}

	public void setPriority(float priority)
	{
		this.priority = priority;
	}
}
