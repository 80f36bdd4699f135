// Stand-in for RuneLite's ItemContainer: the items of a container such as a shop.
package net.runelite.api;

public class ItemContainer
{
	private final Item[] items;

	public ItemContainer(Item[] items)
	{
		this.items = items;
	}

	public Item[] getItems()
	{
		return items;
	}
}
