// Stand-in for RuneLite's GameTick event, posted every 600 ms.
package net.runelite.api.events;

public class GameTick
{
}
