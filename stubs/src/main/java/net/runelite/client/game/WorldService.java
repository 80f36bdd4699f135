// Stand-in for RuneLite's WorldService: the world list, filled by the stand-in host's "world" command.
package net.runelite.client.game;

import java.util.concurrent.CopyOnWriteArrayList;
import net.runelite.http.api.worlds.WorldResult;

public class WorldService
{
	private final WorldResult worlds = new WorldResult(new CopyOnWriteArrayList<>());

	public WorldResult getWorlds()
	{
		return worlds;
	}
}
