// Stand-in for RuneLite's api WorldType: the client's world types.
package net.runelite.api;

public enum WorldType
{
	MEMBERS,
	PVP,
	SKILL_TOTAL
}
