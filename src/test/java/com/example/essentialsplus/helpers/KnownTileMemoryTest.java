/*
 * Checks KnownTileMemory at two levels: its static chunk key, tile index and RGB565 helpers
 * together with ChunkData and RememberedObject built by hand, and the running memory fed by the
 * host's ground, wall and object commands and the scenes that login and walk load. Restarts check
 * that what was seen is saved and read back, and one test holds the memory's monitor so that a
 * live scene and a background cache load meet.
 */
package com.example.essentialsplus.helpers;

import static com.example.essentialsplus.helpers.KnownTileMemory.chunkKey;
import static com.example.essentialsplus.helpers.KnownTileMemory.rgb565;
import static com.example.essentialsplus.helpers.KnownTileMemory.tileIndex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.example.essentialsplus.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class KnownTileMemoryTest
{
	private TestHost host;
	private KnownTileMemory memory;

	@After
	public void quit() throws Exception
	{
		if (host != null)
		{
			host.run("quit");
		}
	}

	private void start(boolean clean, String... commands) throws Exception
	{
		host = TestHost.start(clean);
		memory = host.get(KnownTileMemory.class);
		host.run(commands);
	}

	private int colorAt(int x, int y)
	{
		return memory.snapshotChunks().get(chunkKey(0, x, y)).colorAt(tileIndex(x, y));
	}

	private void awaitCacheLoad() throws InterruptedException
	{
		for (int i = 0; i < 500 && !memory.isCacheLoadComplete(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(memory.isCacheLoadComplete());
	}

	@Test
	public void loadedSceneIsRememberedSavedAndLoadedAtTheNextStart() throws Exception
	{
		// All four pieces lie near 2100 3860, so the scene loaded at login holds the red ground at
		// height -200, the wall and the 2 by 3 object.
		start(true, "ground 2090 3850 2110 3870 c03020 -200", "wall 2101 3861 3 500", "object 2104 3862 2 3 700", "login 301 2100 3860");
		// rgb565 gives a short, so 0xc03020 packs to 0xC184, a negative value; the mask turns it
		// back into the unsigned 16 bits colorAt is expected to return.
		assertEquals(rgb565(0xc03020) & 0xffff, colorAt(2100, 3860));
		host.run("quit");
		start(false);
		awaitCacheLoad();
		assertEquals(rgb565(0xc03020) & 0xffff, colorAt(2100, 3860));
		assertArrayEquals(new int[]{-200, -200, -200, -200}, memory.snapshotChunks().get(chunkKey(0, 2100, 3860)).cornerHeights(tileIndex(2100, 3860)));
		List<KnownTileMemory.RememberedObject> objects = memory.snapshotObjectChunks().get(chunkKey(0, 2101, 3861)).objects();
		assertEquals(2, objects.size());
		KnownTileMemory.RememberedObject wall = objects.get(objects.get(0).kind == 0 ? 0 : 1);
		KnownTileMemory.RememberedObject object = objects.get(objects.get(0).kind == 0 ? 1 : 0);
		assertEquals("2101 3861 3 -200 500", wall.worldX + " " + wall.worldY + " " + wall.orientationA + " " + wall.baseHeight + " " + wall.height);
		assertEquals("2104 3862 2 3 1 700", object.worldX + " " + object.worldY + " " + object.sizeX + " " + object.sizeY + " " + object.kind + " " + object.height);
	}

	@Test
	public void keysAndIndicesSplitTilesAtChunkEdgesAndPlanes() throws Exception
	{
		// By this assertion the key is plane << 20 | (x >> 4) << 10 | (y >> 4): 3216 >> 4 is 201
		// and 3215 >> 4 is 200.
		assertEquals(2 << 20 | 201 << 10 | 200, chunkKey(2, 3216, 3215));
		assertEquals(chunkKey(1, 3216, 3216), chunkKey(1, 3231, 3231));
		// The three index assertions fit (y & 15) * 16 + (x & 15): 3215,3200 gives 15 and
		// 3216,3231 gives 15 * 16 = 240.
		assertEquals(15, tileIndex(3215, 3200));
		assertEquals(240, tileIndex(3216, 3231));
		assertEquals(255, tileIndex(3231, 3231));
		// 3216 is the first column of a chunk, so 3215, in the chunk to the west, keeps the host's
		// grass colour 0x4a7a32.
		start(true, "ground 3216 3200 3300 3300 2040c0 0", "login 301 3222 3222");
		assertEquals(rgb565(0x2040c0) & 0xffff, colorAt(3216, 3220));
		assertEquals(rgb565(0x4a7a32) & 0xffff, colorAt(3215, 3220));
		// The overlay reads the chunk's south-west tile back out of its key
		assertEquals(3216, (chunkKey(0, 3216, 3220) >>> 10 & 1023) << 4);
	}

	@Test
	public void cornersGoSouthWestSouthEastNorthEastNorthWestWithTheMeanWhereUnknown() throws Exception
	{
		start(true, "ground 3216 3200 3300 3300 c03020 -100", "login 301 3222 3222");
		// Tile 3215 lies just west of the -100 ground, so its south-west and north-west corners
		// read grass height 0 and its east corners read -100.
		assertArrayEquals(new int[]{0, -100, -100, 0}, memory.snapshotChunks().get(chunkKey(0, 3215, 3220)).cornerHeights(tileIndex(3215, 3220)));
		KnownTileMemory.ChunkData chunk = new KnownTileMemory.ChunkData();
		chunk.set(0, 0x102030, new int[]{0, -40, -40, 0});
		chunk.set(17, 0x305070, null);
		chunk.set(255, 0x203850, new int[]{-8, -8, -16, -8});
		// Tile 17 was set without heights, so each corner is the mean of the eight known ones: (0
		// - 40 - 40 + 0 - 8 - 8 - 16 - 8) / 8 = -15.
		assertArrayEquals(new int[]{-15, -15, -15, -15}, chunk.cornerHeights(17));
		// The outer corners come from tiles 0, 15, 255 and 240: 0 from tile 0, -16 from tile 255's
		// north-east, and the mean -15 for the two unknown tiles.
		assertArrayEquals(new int[]{0, -15, -16, -15}, chunk.boundaryHeights());
		assertEquals(rgb565(0x203850) & 0xffff, chunk.averageColor());
		assertEquals(3, chunk.knownTileCount());
		assertEquals(17, chunk.nextKnownIndex(1));
		assertEquals(-1, chunk.nextKnownIndex(256));
	}

	@Test
	public void rgb565KeepsTheTopBitsOfEachChannel()
	{
		// Each channel keeps its top 5, 6 and 5 bits: 0x80 gives red 0x10, green 0x20 and blue
		// 0x10, packed as 0x8000 | 0x400 | 0x10 = 0x8410.
		assertEquals((short) 0xffff, rgb565(0xffffff));
		assertEquals((short) 0xf800, rgb565(0xff0000));
		assertEquals((short) 0x07e0, rgb565(0x00ff00));
		assertEquals((short) 0x001f, rgb565(0x0000ff));
		assertEquals((short) 0x8410, rgb565(0x808080));
	}

	@Test
	public void vertexCountMatchesTheFacesThatTheOverlayWrites()
	{
		assertEquals(6, new KnownTileMemory.RememberedObject(0, 0, 1, 1, 0, 8, 0, 0, 100, (short) 0).vertexCount());
		assertEquals(18, new KnownTileMemory.RememberedObject(0, 0, 1, 1, 0, 1, 6, 0, 100, (short) 0).vertexCount());
		assertEquals(24, new KnownTileMemory.RememberedObject(0, 0, 1, 1, 0, 31, 0, 0, 100, (short) 0).vertexCount());
		assertEquals(30, new KnownTileMemory.RememberedObject(0, 0, 2, 3, 1, 0, 0, 0, 100, (short) 0).vertexCount());
	}

	@Test
	public void snapshotsStayTheSameObjectUntilTheMemoryChanges() throws Exception
	{
		start(true, "login 301 3222 3222");
		Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
		Map<Integer, KnownTileMemory.ObjectChunkData> objects = memory.snapshotObjectChunks();
		host.run("wait 1", "walk 3223 3223");
		assertSame(chunks, memory.snapshotChunks());
		assertSame(objects, memory.snapshotObjectChunks());
		// 3300 is 132 tiles north of the scene base 3168, past the reload margin, so a new scene
		// loads and both snapshots are replaced.
		host.run("walk 3222 3300");
		assertNotSame(chunks, memory.snapshotChunks());
		assertNotSame(objects, memory.snapshotObjectChunks());
	}

	@Test
	public void cacheLoadsInTheBackgroundBehindWhatIsSeenLive() throws Exception
	{
		// The chunk of 3264 to 3279 is seen whole at first, then only up to 3271
		start(true, "ground 3200 3200 3250 3250 c03020 0", "object 3275 3222 1 1 300", "wall 3266 3222 1 300", "login 301 3240 3222", "walk 2100 3860");
		assertTrue(memory.isCacheLoadComplete());
		assertFalse(memory.isInitialCacheSnapshotPublished());
		host.run("quit");
		// A start with nothing in memory yet, as at the client's start
		Path cache = TestHost.DATA.resolve("known-tiles.dat");
		Files.move(cache, cache.resolveSibling("aside"));
		start(false, "ground 3200 3200 3250 3250 2040c0 0");
		memory.stop();
		Files.move(cache.resolveSibling("aside"), cache, StandardCopyOption.REPLACE_EXISTING);
		// While the test holds the memory's monitor, start is expected to have published nothing
		// and finished no load, and the login runs before that load is seen to finish.
		synchronized (memory)
		{
			memory.start();
			assertFalse(memory.isInitialCacheSnapshotPublished() || memory.isCacheLoadComplete());
			host.run("login 301 3222 3222");
		}
		awaitCacheLoad();
		assertTrue(memory.isInitialCacheSnapshotPublished());
		assertEquals(rgb565(0x2040c0) & 0xffff, colorAt(3222, 3222));
		assertEquals(rgb565(0x4a7a32) & 0xffff, colorAt(2100, 3860));
		// The chunk holds all 256 tiles though the live scene reached only 3264 to 3271; of its
		// objects only the cached one at 3275, outside that part, remains, and the wall at 3266 is
		// gone.
		assertEquals(256, memory.snapshotChunks().get(chunkKey(0, 3275, 3222)).knownTileCount());
		List<KnownTileMemory.RememberedObject> objects = memory.snapshotObjectChunks().get(chunkKey(0, 3275, 3222)).objects();
		assertEquals(1, objects.size());
		assertEquals(3275, objects.get(0).worldX);
	}
}
