// Stand-in for RuneLite's ItemContainerChanged event.
package net.runelite.api.events;

import net.runelite.api.ItemContainer;

public class ItemContainerChanged
{
	private final int containerId;
	private final ItemContainer itemContainer;

	public ItemContainerChanged(int containerId, ItemContainer itemContainer)
	{
		this.containerId = containerId;
		this.itemContainer = itemContainer;
	}

	public int getContainerId()
	{
		return containerId;
	}

	public ItemContainer getItemContainer()
	{
		return itemContainer;
	}
}
