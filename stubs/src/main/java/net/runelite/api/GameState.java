// Stand-in for RuneLite's GameState.
package net.runelite.api;

public enum GameState
{
	LOGIN_SCREEN,
	HOPPING,
	LOADING,
	LOGGED_IN
}
