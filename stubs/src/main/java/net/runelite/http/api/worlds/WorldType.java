// Stand-in for RuneLite's WorldType.
package net.runelite.http.api.worlds;

public enum WorldType
{
	MEMBERS,
	PVP,
	SKILL_TOTAL,
	HIGH_RISK,
	DEADMAN,
	SEASONAL,
	FRESH_START_WORLD,
	BETA_WORLD
}
