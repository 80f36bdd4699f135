/*
 * Records the ground colour, corner heights, walls and objects of each scene when the game state
 * becomes logged in, unless the option is off or the scene is an instance. The data is keyed by 16
 * x 16-tile chunks and kept across sessions in a binary cache file. start clears the record of
 * tiles seen this session and starts a daemon thread that reads the cache in batches. record and
 * merge change the mutable maps under this object's lock, and merge prefers what this session saw
 * over cached data. After each change, publish swaps in read-only copies that other threads read
 * without locking. stop waits for the loader, then writes every chunk to a temporary file and
 * moves it over the cache.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.Renderable;
import net.runelite.api.Scene;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameStateChanged;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers the ground, walls and objects of every scene seen, in chunks of 16 x 16 tiles, for KnownTileOverlay.
 */
@Singleton
public class KnownTileMemory {
	private static final Logger log = LoggerFactory.getLogger(KnownTileMemory.class);
	private static final Path CACHE_FILE = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data")
		.resolve("essentialsplus")
		.resolve("known-tiles.dat");
	/**
	 * The file must begin with this int and then CACHE_VERSION, or loadCache rejects it.
	 */
	private static final int CACHE_MAGIC = 0x45504b54;
	private static final int CACHE_VERSION = 1;
	/**
	 * Chunks read between merges. Each merge republishes the snapshots, so a large cache appears
	 * piece by piece rather than only at the end.
	 */
	private static final int LOAD_BATCH_CHUNKS = 256;
	/**
	 * 24-bit RGB colours given to remembered walls and objects, stored in RGB565.
	 */
	private static final int WALL_COLOR = 0x8c8273;
	private static final int OBJECT_COLOR = 0x6e5a41;

	private final Client client;
	private final EssentialsPlusConfig config;
	/**
	 * Mutable state, touched only under this object's lock. It holds the chunk ground data, the
	 * object lists, and per chunk the tiles seen since start.
	 */
	private final Map<Integer, ChunkData> chunks = new HashMap<>();
	private final Map<Integer, ObjectChunkData> objectChunks = new HashMap<>();
	/**
	 * Maps each chunk to a 256-bit set of the tile indexes recorded since start. merge uses it so
	 * cached data doesn't replace what this session saw.
	 */
	private final Map<Integer, BitSet> liveTiles = new HashMap<>();
	/**
	 * Read-only copies replaced wholesale by publish. They are volatile so readers on other
	 * threads see the newest copy without the lock.
	 */
	private volatile Map<Integer, ChunkData> chunkSnapshot = Collections.emptyMap();
	private volatile Map<Integer, ObjectChunkData> objectChunkSnapshot = Collections.emptyMap();
	private volatile boolean active;
	/**
	 * True once the first cache batch has been merged.
	 */
	private volatile boolean initialCacheSnapshotPublished;
	/**
	 * True from the start when there is no cache file, otherwise once the loader ends, whether or
	 * not the load succeeded.
	 */
	private volatile boolean cacheLoadComplete;
	private Thread loader;

	@Inject
	KnownTileMemory(Client client, EssentialsPlusConfig config) {
		this.client = client;
		this.config = config;
	}

	/**
	 * Plane goes in bits 20 and up, then chunk column then chunk row (coordinate / 16, ten bits
	 * each). For example, plane 0, x 3200, y 3200 gives 200 << 10 | 200 = 205000.
	 */
	static int chunkKey(int plane, int worldX, int worldY) {
		return plane << 20 | (worldX >> 4 & 1023) << 10 | (worldY >> 4 & 1023);
	}

	/**
	 * Row-major index 0..255 within the chunk, with the low four bits of y as the row and of x as
	 * the column. For example, x 3205, y 3210 gives 10 * 16 + 5 = 165.
	 */
	static int tileIndex(int worldX, int worldY) {
		return (worldY & 15) << 4 | (worldX & 15);
	}

	/**
	 * Keeps the top 5 bits of red, 6 of green and 5 of blue. For example, 0x808080 gives 16 << 11
	 * | 32 << 5 | 16 = 0x8410. As a short this can be negative, so callers widen it with
	 * toUnsignedInt.
	 */
	public static short rgb565(int rgb) {
		return (short) ((rgb >> 19 & 31) << 11 | (rgb >> 10 & 63) << 5 | (rgb >> 3 & 31));
	}

	public boolean isActive() {
		return active;
	}

	public boolean isInitialCacheSnapshotPublished() {
		return initialCacheSnapshotPublished;
	}

	public boolean isCacheLoadComplete() {
		return cacheLoadComplete;
	}

	public Map<Integer, ChunkData> snapshotChunks() {
		return chunkSnapshot;
	}

	public Map<Integer, ObjectChunkData> snapshotObjectChunks() {
		return objectChunkSnapshot;
	}

	public int terrainHeightAt(WorldPoint point) {
		// Reads the published snapshot, so no lock is needed. Gives the tile's south-west corner
		// height, or 0 when the chunk or that tile's heights are unknown.
		ChunkData chunk = chunkSnapshot.get(chunkKey(point.getPlane(), point.getX(), point.getY()));
		int index = tileIndex(point.getX(), point.getY());
		return chunk != null && chunk.hasHeights(index) ? chunk.heightAt(index, 0) : 0;
	}

	public synchronized void start() {
		// A second start while active does nothing. The daemon flag keeps the loader from holding
		// the JVM open.
		if (active) {
			return;
		}
		active = true;
		liveTiles.clear();
		initialCacheSnapshotPublished = false;
		cacheLoadComplete = !Files.exists(CACHE_FILE);
		if (!cacheLoadComplete) {
			loader = new Thread(this::loadCache, "essentialsplus-known-tiles");
			loader.setDaemon(true);
			loader.start();
		}
	}

	public void stop() {
		Thread loading;
		// The join below waits outside this lock, because the loader's merge needs the same lock
		// and would block forever if stop held it while waiting.
		synchronized (this) {
			if (!active) {
				return;
			}
			active = false;
			loading = loader;
			loader = null;
		}
		// The cache is written whole, so whatever is still being read must be in memory first
		if (loading != null) {
			try {
				loading.join();
			} catch (InterruptedException ex) {
				// The interrupt flag is restored, and the cache is still written.
				Thread.currentThread().interrupt();
			}
		}
		saveCache();
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event) {
		if (event.getGameState() != GameState.LOGGED_IN || !active || !config.knownTileMemory()) {
			return;
		}
		Scene scene = client.getScene();
		int[][][] heights = client.getTileHeights();
		// Heights may be null. Tiles are then stored without corner heights, and objects get base
		// height 0.
		if (scene == null || scene.isInstance() || scene.getTiles() == null) {
			return;
		}
		record(scene.getTiles(), heights);
	}

	private synchronized void record(Tile[][][] tiles, int[][][] heights) {
		for (int plane = 0; plane < tiles.length; plane++) {
			// Null planes and null columns are skipped rather than failing.
			for (int x = 0; tiles[plane] != null && x < tiles[plane].length; x++) {
				for (int y = 0; tiles[plane][x] != null && y < tiles[plane][x].length; y++) {
					Tile tile = tiles[plane][x][y];
					if (tile != null) {
						recordTile(tile, x, y, heights == null ? null : heights[plane]);
					}
				}
			}
		}
		// recordTile clears each tile's old objects before adding new ones, so chunks left with
		// none are dropped before publishing.
		objectChunks.values().removeIf(objects -> objects.objects.isEmpty());
		publish();
	}

	private void recordTile(Tile tile, int sceneX, int sceneY, int[][] heights) {
		WorldPoint world = tile.getWorldLocation();
		int key = chunkKey(world.getPlane(), world.getX(), world.getY());
		// Marks the tile as seen before anything else. merge then keeps this session's objects for
		// it, and keeps its ground when it had paint.
		liveTiles.computeIfAbsent(key, ignored -> new BitSet(256)).set(tileIndex(world.getX(), world.getY()));
		SceneTilePaint paint = tile.getSceneTilePaint();
		if (paint != null) {
			// Corner order follows ChunkData: south-west (x, y), south-east (x+1, y), north-east
			// (x+1, y+1), north-west (x, y+1).
			int[] corners = heights == null ? null : new int[]{
				heights[sceneX][sceneY], heights[sceneX + 1][sceneY], heights[sceneX + 1][sceneY + 1], heights[sceneX][sceneY + 1]};
			// Tiles without paint leave any earlier ground entry as it was.
			chunks.computeIfAbsent(key, ignored -> new ChunkData()).set(tileIndex(world.getX(), world.getY()), paint.getRBG(), corners);
		}
		ObjectChunkData objects = objectChunks.computeIfAbsent(key, ignored -> new ObjectChunkData());
		// Revisiting a tile replaces its remembered objects instead of adding duplicates. Objects
		// whose south-west tile is elsewhere are untouched.
		objects.objects.removeIf(object -> object.worldX == world.getX() && object.worldY == world.getY());
		int baseHeight = heights == null ? 0 : heights[sceneX][sceneY];
		WallObject wall = tile.getWallObject();
		if (wall != null) {
			// Kind 0 is a one-tile wall carrying both of the wall's orientations.
			objects.objects.add(new RememberedObject(world.getX(), world.getY(), 1, 1, 0, wall.getOrientationA(), wall.getOrientationB(),
				baseHeight, modelHeight(wall.getRenderable1()), rgb565(WALL_COLOR)));
		}
		GameObject[] gameObjects = tile.getGameObjects();
		for (int i = 0; gameObjects != null && i < gameObjects.length; i++) {
			GameObject object = gameObjects[i];
			// A large object stands on each of its tiles; it is remembered once, on its south-west tile
			if (object != null && object.getSceneMinLocation().getX() == sceneX && object.getSceneMinLocation().getY() == sceneY) {
				// Kind 1 takes the object's footprint size, with both orientations 0.
				objects.objects.add(new RememberedObject(world.getX(), world.getY(), object.sizeX(), object.sizeY(), 1, 0, 0,
					baseHeight, modelHeight(object.getRenderable()), rgb565(OBJECT_COLOR)));
			}
		}
	}

	private static int modelHeight(Renderable renderable) {
		return renderable == null ? 0 : Math.abs(renderable.getModelHeight());
	}

	private void publish() {
		// Each snapshot is a shallow copy wrapped read-only and installed by a single volatile
		// write, so readers see either the old map or the new one.
		chunkSnapshot = Collections.unmodifiableMap(new HashMap<>(chunks));
		objectChunkSnapshot = Collections.unmodifiableMap(new HashMap<>(objectChunks));
	}

	private void loadCache() {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(CACHE_FILE)))) {
			// A wrong magic or version ends the load with a warning, and the maps are left as they
			// were.
			if (in.readInt() != CACHE_MAGIC || in.readInt() != CACHE_VERSION) {
				throw new IOException("not a known tile cache of version " + CACHE_VERSION);
			}
			// Chunk count from the header. For example, 600 chunks are merged as batches of 256,
			// 256 and 88.
			int remaining = in.readInt();
			while (remaining > 0) {
				Map<Integer, ChunkData> batch = new HashMap<>();
				Map<Integer, ObjectChunkData> objectBatch = new HashMap<>();
				for (int i = 0; i < LOAD_BATCH_CHUNKS && remaining > 0; i++, remaining--) {
					readChunk(in, batch, objectBatch);
				}
				merge(batch, objectBatch);
			}
		} catch (IOException | RuntimeException ex) {
			log.warn("Unable to load the known tile cache", ex);
		} finally {
			cacheLoadComplete = true;
		}
	}

	private synchronized void merge(Map<Integer, ChunkData> batch, Map<Integer, ObjectChunkData> objectBatch) {
		// What was seen since start() is newer than the cache; of a chunk seen in part, the cache keeps the rest
		liveTiles.forEach((key, seen) -> {
			ChunkData cached = batch.remove(key);
			// For a chunk seen this session, a cached tile is copied in unless this session both
			// saw it and has ground for it. For example, a tile seen without paint still gets its
			// cached colour.
			for (int index = cached == null ? -1 : cached.nextKnownIndex(0); index >= 0; index = cached.nextKnownIndex(index + 1)) {
				ChunkData chunk = chunks.computeIfAbsent(key, ignored -> new ChunkData());
				if (!seen.get(index) || !chunk.known.get(index)) {
					chunk.set(index, cached.colors[index], cached.hasHeights(index) ? cached.cornerHeights(index) : null);
				}
			}
			ObjectChunkData cachedObjects = objectBatch.remove(key);
			if (cachedObjects != null) {
				ObjectChunkData objects = objectChunks.computeIfAbsent(key, ignored -> new ObjectChunkData());
				// Afterwards each tile's objects come from one source: this session for tiles it
				// saw, the cache for the rest, judged by each object's south-west tile.
				objects.objects.removeIf(object -> !seen.get(tileIndex(object.worldX, object.worldY)));
				cachedObjects.objects.removeIf(object -> seen.get(tileIndex(object.worldX, object.worldY)));
				objects.objects.addAll(cachedObjects.objects);
			}
		});
		// Chunks this session didn't see are taken whole from the cache, replacing any entry the
		// maps held for them.
		chunks.putAll(batch);
		objectChunks.putAll(objectBatch);
		objectChunks.values().removeIf(objects -> objects.objects.isEmpty());
		publish();
		initialCacheSnapshotPublished = true;
	}

	private static void readChunk(DataInputStream in, Map<Integer, ChunkData> batch, Map<Integer, ObjectChunkData> objectBatch) throws IOException {
		int key = in.readInt();
		// Per chunk, the format is the key and a tile count, then for each tile its index byte,
		// its RGB int, a flag and, if set, four corner heights. Then comes an object count with
		// nine ints and a short per object, the same order writeChunk uses.
		int tileCount = in.readUnsignedShort();
		// A chunk with no tiles or no objects adds nothing to the matching batch.
		if (tileCount > 0) {
			ChunkData chunk = new ChunkData();
			for (int i = 0; i < tileCount; i++) {
				int index = in.readUnsignedByte();
				int rgb = in.readInt();
				int[] corners = in.readBoolean() ? new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt()} : null;
				chunk.set(index, rgb, corners);
			}
			batch.put(key, chunk);
		}
		int objectCount = in.readInt();
		if (objectCount > 0) {
			ObjectChunkData objects = new ObjectChunkData();
			for (int i = 0; i < objectCount; i++) {
				objects.objects.add(new RememberedObject(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
					in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readShort()));
			}
			objectBatch.put(key, objects);
		}
	}

	private synchronized void saveCache() {
		Path temporaryFile = null;
		try {
			// The data is written to a temporary file in the same directory and then moved over
			// the cache, so a failed write leaves the old cache untouched. A plain move is used
			// where the file system can't move atomically.
			Files.createDirectories(CACHE_FILE.getParent());
			temporaryFile = Files.createTempFile(CACHE_FILE.getParent(), "known-tiles-", ".tmp");
			// The TreeSet puts chunks in ascending key order. The union covers chunks that have
			// only ground or only objects.
			Set<Integer> keys = new TreeSet<>(chunks.keySet());
			keys.addAll(objectChunks.keySet());
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporaryFile)))) {
				out.writeInt(CACHE_MAGIC);
				out.writeInt(CACHE_VERSION);
				out.writeInt(keys.size());
				for (int key : keys) {
					writeChunk(out, key, chunks.get(key), objectChunks.get(key));
				}
			}
			try {
				Files.move(temporaryFile, CACHE_FILE, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporaryFile, CACHE_FILE, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ex) {
			log.warn("Unable to save the known tile cache", ex);
			if (temporaryFile != null) {
				try {
					Files.deleteIfExists(temporaryFile);
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static void writeChunk(DataOutputStream out, int key, ChunkData chunk, ObjectChunkData objects) throws IOException {
		out.writeInt(key);
		// At most 256 tiles, which fits the short that readChunk reads back unsigned.
		out.writeShort(chunk == null ? 0 : chunk.knownTileCount());
		for (int index = chunk == null ? -1 : chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1)) {
			// Index 0..255, read back with readUnsignedByte.
			out.writeByte(index);
			out.writeInt(chunk.colors[index]);
			out.writeBoolean(chunk.hasHeights(index));
			for (int corner = 0; chunk.hasHeights(index) && corner < 4; corner++) {
				out.writeInt(chunk.heightAt(index, corner));
			}
		}
		List<RememberedObject> list = objects == null ? Collections.emptyList() : objects.objects;
		out.writeInt(list.size());
		for (RememberedObject object : list) {
			for (int value : new int[]{object.worldX, object.worldY, object.sizeX, object.sizeY, object.kind,
				object.orientationA, object.orientationB, object.baseHeight, object.height}) {
				out.writeInt(value);
			}
			out.writeShort(object.color);
		}
	}

	/**
	 * The remembered tiles of one chunk: index (y & 15) << 4 | (x & 15), corners 0 south-west, 1 south-east,
	 * 2 north-east, 3 north-west.
	 */
	public static final class ChunkData {
		/**
		 * colors holds 24-bit RGB per tile, and heights holds four corners per tile at index * 4
		 * through index * 4 + 3. The two bit sets mark which entries are valid.
		 */
		private final int[] colors = new int[256];
		private final int[] heights = new int[1024];
		private final BitSet known = new BitSet(256);
		private final BitSet heightsKnown = new BitSet(256);

		/**
		 * When corners is null, heightsKnown is cleared, so older heights for the tile stop being
		 * reported.
		 */
		void set(int index, int rgb, int[] corners) {
			known.set(index);
			colors[index] = rgb & 0xffffff;
			heightsKnown.set(index, corners != null);
			if (corners != null) {
				System.arraycopy(corners, 0, heights, index * 4, 4);
			}
		}

		public int knownTileCount() {
			return known.cardinality();
		}

		public int nextKnownIndex(int from) {
			return known.nextSetBit(from);
		}

		/**
		 * RGB565 widened as unsigned, so the result is 0..65535.
		 */
		public int colorAt(int index) {
			return Short.toUnsignedInt(rgb565(colors[index]));
		}

		public boolean hasHeights(int index) {
			return heightsKnown.get(index);
		}

		public int heightAt(int index, int corner) {
			return heights[index * 4 + corner];
		}

		/**
		 * Without known heights, all four corners get the chunk's mean height. For example, known
		 * corners summing to 2000 over 8 values give 250 each.
		 */
		public int[] cornerHeights(int index) {
			if (hasHeights(index)) {
				return Arrays.copyOfRange(heights, index * 4, index * 4 + 4);
			}
			int[] mean = new int[4];
			Arrays.fill(mean, meanHeight());
			return mean;
		}

		public int averageColor() {
			int count = knownTileCount();
			if (count == 0) {
				return 0;
			}
			// Each 8-bit channel is averaged with integer division, then packed as RGB565. For
			// example, tiles 0x000000 and 0xfefefe average to 0x7f7f7f.
			return Short.toUnsignedInt(rgb565((int) (redTotal() / count) << 16 | (int) (greenTotal() / count) << 8 | (int) (blueTotal() / count)));
		}

		/**
		 * Heights at the chunk's outer corners: tile 0's south-west, tile 15's south-east, tile
		 * 255's north-east and tile 240's north-west. Each falls back to the mean when that tile
		 * has no heights.
		 */
		public int[] boundaryHeights() {
			int mean = meanHeight();
			int[] corners = {0, 15, 255, 240};
			int[] result = new int[4];
			for (int corner = 0; corner < 4; corner++) {
				result[corner] = hasHeights(corners[corner]) ? heightAt(corners[corner], corner) : mean;
			}
			return result;
		}

		public long redTotal() {
			return channelTotal(16);
		}

		public long greenTotal() {
			return channelTotal(8);
		}

		public long blueTotal() {
			return channelTotal(0);
		}

		private long channelTotal(int shift) {
			long total = 0;
			for (int index = known.nextSetBit(0); index >= 0; index = known.nextSetBit(index + 1)) {
				total += colors[index] >> shift & 255;
			}
			return total;
		}

		public long heightTotal() {
			long total = 0;
			for (int index = heightsKnown.nextSetBit(0); index >= 0; index = heightsKnown.nextSetBit(index + 1)) {
				for (int corner = 0; corner < 4; corner++) {
					total += heights[index * 4 + corner];
				}
			}
			return total;
		}

		public long heightValueCount() {
			return 4L * heightsKnown.cardinality();
		}

		private int meanHeight() {
			long count = heightValueCount();
			// 0 when no tile has heights.
			return count == 0 ? 0 : (int) (heightTotal() / count);
		}
	}

	public static final class ObjectChunkData {
		private final List<RememberedObject> objects = new ArrayList<>();

		/**
		 * A read-only view; the list itself changes only inside KnownTileMemory.
		 */
		public List<RememberedObject> objects() {
			return Collections.unmodifiableList(objects);
		}
	}

	public static final class RememberedObject {
		public final int worldX;
		public final int worldY;
		public final int sizeX;
		public final int sizeY;
		public final int kind;
		public final int orientationA;
		public final int orientationB;
		public final int baseHeight;
		public final int height;
		public final short color;

		RememberedObject(int worldX, int worldY, int sizeX, int sizeY, int kind, int orientationA, int orientationB, int baseHeight, int height, short color) {
			this.worldX = worldX;
			this.worldY = worldY;
			this.sizeX = sizeX;
			this.sizeY = sizeY;
			this.kind = kind;
			this.orientationA = orientationA;
			this.orientationB = orientationB;
			this.baseHeight = baseHeight;
			this.height = height;
			this.color = color;
		}

		public int vertexCount() {
			// A wall gets six vertices per bit set in the low four bits of its two orientations
			// combined. For example, orientations 1 and 2 give 12. Any other kind gets 30.
			return kind == 0 ? 6 * Integer.bitCount((orientationA | orientationB) & 15) : 30;
		}
	}
}
