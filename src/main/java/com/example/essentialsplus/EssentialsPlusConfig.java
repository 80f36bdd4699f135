/*
 * Declares the plugin's settings: toggles for the Baba Yaga stock tracker and its competitor check
 * and for the remembered-terrain drawing, plus numeric thresholds and distances; each default body
 * gives the value used until one is stored under its keyName.
 */
package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

/**
 * Every key below is stored under this group name, so renaming it or a keyName leaves values saved
 * earlier unread.
 */
@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config
{
	@ConfigItem(keyName = "babaYagaStockTracker", name = "Baba Yaga stock tracker", description = "Records Soul and Astral rune stock of each world")
	default boolean babaYagaStockTracker()
	{
		return true;
	}

	@ConfigItem(keyName = "babaYagaTrackSoul", name = "Track Soul runes", description = "Tracks Baba Yaga's Soul rune stock")
	default boolean babaYagaTrackSoul()
	{
		return true;
	}

	@ConfigItem(keyName = "babaYagaTrackAstral", name = "Track Astral runes", description = "Tracks Baba Yaga's Astral rune stock")
	default boolean babaYagaTrackAstral()
	{
		return true;
	}

	@ConfigItem(keyName = "babaYagaCompetitorDetection", name = "Competitor detection", description = "Spots worlds that a competitor has just bought out")
	default boolean babaYagaCompetitorDetection()
	{
		return true;
	}

	/**
	 * This is a count of runes, not a percentage; the Astral threshold below is kept apart so each
	 * rune type can be tuned on its own.
	 */
	@ConfigItem(keyName = "babaYagaCompetitorSoulThreshold", name = "Competitor Soul threshold", description = "Soul runes missing on landing that mark a competitor")
	default int babaYagaCompetitorSoulThreshold()
	{
		return 50;
	}

	@ConfigItem(keyName = "babaYagaCompetitorAstralThreshold", name = "Competitor Astral threshold", description = "Astral runes missing on landing that mark a competitor")
	default int babaYagaCompetitorAstralThreshold()
	{
		return 50;
	}

	@ConfigItem(keyName = "knownTileMemory", name = "Distant Gielinor", description = "Remembers seen tiles and draws them beyond the loaded scene")
	default boolean knownTileMemory()
	{
		return true;
	}

	@ConfigItem(keyName = "distantGielinorTownNames", name = "Town names", description = "Floats the names of distant towns over them")
	default boolean distantGielinorTownNames()
	{
		return true;
	}

	/**
	 * The distance is in tiles, not local units; by the descriptions, the tile-by-tile band
	 * (default 64) lies inside the chunk band of knownTileMediumDistance (default 512), so this
	 * value is meant to be the smaller.
	 */
	@ConfigItem(keyName = "knownTileNearDistance", name = "Tile detail distance", description = "Tiles within which remembered terrain is drawn tile by tile (0 to 300)")
	default int knownTileNearDistance()
	{
		return 64;
	}

	@ConfigItem(keyName = "knownTileMediumDistance", name = "Chunk detail distance", description = "Tiles within which remembered terrain is drawn chunk by chunk (up to 6000)")
	default int knownTileMediumDistance()
	{
		return 512;
	}
}
