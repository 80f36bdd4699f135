// Stand-in for RuneLite's WorldType.
package net.runelite.http.api.worlds;

public enum WorldType
{
	MEMBERS,
	PVP,
	SKILL_TOTAL
}
