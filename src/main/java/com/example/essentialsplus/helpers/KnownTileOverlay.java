/*
 * Draws remembered terrain and objects from KnownTileMemory beyond the loaded scene, and also
 * draws floating town-name labels. onGameTick wraps the GPU plugin's DrawCallbacks in a dynamic
 * proxy. After each preSceneDraw for world view 0, the proxy calls drawUnderScene while the
 * plugin's GL state is still bound. drawUnderScene rebuilds one vertex buffer from memory
 * snapshots only when the snapshot maps or the plane change. It then draws that buffer with its
 * own shader program, reusing the world projection matrix taken from the plugin's program. All GL
 * handles are tied to the current GLCapabilities object, so a new context resets them and the
 * mesh. render draws the labels separately with Graphics2D, and stop puts the wrapped callbacks
 * back.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.Constants;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overlay's render method draws only text; the terrain mesh is drawn through the draw-callback
 * proxy, not through render.
 */
public class KnownTileOverlay extends Overlay {
	private static final Logger log = LoggerFactory.getLogger(KnownTileOverlay.class);
	/**
	 * Side length, in tiles, of a coarse group square; chunks are 16 tiles, so a group covers 8×8
	 * chunks. Example: a chunk at x 3216 falls in the group at floorDiv(3216,128)*128 = 3200.
	 */
	private static final int COARSE_TILE_SIZE = 128;
	/**
	 * Each vertex is nine shorts: position at offset 0 (6 bytes), colour at 6, two centre pairs at
	 * 8, LOD kind at 16; appendVertex and the attribute pointers in ensureGpuResources must agree
	 * with this layout.
	 */
	private static final int VERTEX_BYTES = 18;
	/**
	 * The vertex shader compares these kinds as 0u to 3u. Tile quads show within the near
	 * distance, chunk quads between near and medium, coarse quads beyond medium, and object faces
	 * at any distance.
	 */
	private static final int LOD_TILE = 0;
	private static final int LOD_CHUNK = 1;
	private static final int LOD_COARSE = 2;
	private static final int LOD_OBJECT = 3;
	/**
	 * Base offset given to localToCanvas. For towns outside the loaded scene, render subtracts the
	 * remembered terrain height from it, and the bob then adds up to plus or minus 24.
	 */
	private static final int TOWN_LABEL_HEIGHT = 1000;
	private static final double TOWN_LABEL_BOB_HEIGHT = 24;

	/**
	 * Fixed world tile positions of the labels. render skips any label farther than 6000 tiles
	 * from the player, and each label's array index shifts the phase of its bob.
	 */
	private static final TownLabel[] TOWN_LABELS = {
		new TownLabel("Varrock", 3213, 3424),
		new TownLabel("Lumbridge", 3222, 3218),
		new TownLabel("Falador", 2966, 3380),
		new TownLabel("Edgeville", 3094, 3494),
		new TownLabel("Draynor Village", 3092, 3245),
		new TownLabel("Al Kharid", 3293, 3173),
		new TownLabel("Port Sarim", 3025, 3218),
		new TownLabel("Rimmington", 2957, 3214),
		new TownLabel("Taverley", 2895, 3450),
		new TownLabel("Catherby", 2808, 3438),
		new TownLabel("Seers' Village", 2726, 3486),
		new TownLabel("East Ardougne", 2662, 3305),
		new TownLabel("Yanille", 2603, 3092),
		new TownLabel("Canifis", 3490, 3488),
		new TownLabel("Brimhaven", 2757, 3179),
		new TownLabel("Rellekka", 2659, 3658),
		new TownLabel("Tree Gnome Stronghold", 2461, 3444),
		new TownLabel("Shilo Village", 2852, 2955),
		new TownLabel("Barbarian Village", 3080, 3420),
		new TownLabel("Ferox Enclave", 3130, 3630)
	};

	/**
	 * Vertex x and z arrive as world tiles and y as raw height. They become scene-local units by
	 * subtracting sceneOrigin and multiplying by 128, so the borrowed projection matrix applies to
	 * them. Squared tile distances from the player to both centres choose the LOD. A hidden vertex
	 * is sent to (2,2,2,1), outside the clip volume. Every vertex of a quad shares its centres and
	 * kind, so a whole quad hides together. Colour is unpacked from 5-6-5 bits; for example,
	 * 0xFFFF gives white.
	 */
	private static final String VERTEX_SHADER =
		"#version 330 core\n" +
		"layout(location=0) in vec3 tilePosition;\n" +
		"layout(location=1) in uint packedColor;\n" +
		"layout(location=2) in ivec4 lodCenters;\n" +
		"layout(location=3) in uint lodType;\n" +
		"uniform mat4 worldProjection;\n" +
		"uniform vec2 sceneOrigin;\n" +
		"uniform vec2 playerPosition;\n" +
		"uniform float nearDistanceSquared;\n" +
		"uniform float mediumDistanceSquared;\n" +
		"flat out vec3 tileColor;\n" +
		"flat out uint meshKind;\n" +
		"out vec2 tileWorldPosition;\n" +
		"out vec3 terrainPosition;\n" +
		"void main(){\n" +
		"  vec2 chunkDelta=vec2(lodCenters.xy)-playerPosition;\n" +
		"  vec2 groupDelta=vec2(lodCenters.zw)-playerPosition;\n" +
		"  float chunkDistance=dot(chunkDelta,chunkDelta);\n" +
		"  float groupDistance=dot(groupDelta,groupDelta);\n" +
		"  bool visible=(lodType==0u && chunkDistance<=nearDistanceSquared && groupDistance<=mediumDistanceSquared)\n" +
		"    || (lodType==1u && chunkDistance>nearDistanceSquared && groupDistance<=mediumDistanceSquared)\n" +
		"    || (lodType==2u && groupDistance>mediumDistanceSquared)\n" +
		"    || lodType==3u;\n" +
		"  vec3 localPosition=vec3((tilePosition.x-sceneOrigin.x)*128.0,tilePosition.y,(tilePosition.z-sceneOrigin.y)*128.0);\n" +
		"  meshKind=lodType;\n" +
		"  tileWorldPosition=tilePosition.xz;\n" +
		"  terrainPosition=localPosition;\n" +
		"  if(!visible){ gl_Position=vec4(2.0,2.0,2.0,1.0); tileColor=vec3(0.0); return; }\n" +
		"  float colorValue=float(packedColor);\n" +
		"  tileColor=vec3(floor(colorValue/2048.0)/31.0, mod(floor(colorValue/32.0),64.0)/63.0, mod(colorValue,32.0)/31.0);\n" +
		"  gl_Position=worldProjection*vec4(localPosition,1.0);\n" +
		"}\n";

	/**
	 * Fragments inside nativeSceneBounds, the half-open world-tile rectangle of the loaded scene,
	 * are discarded so live terrain shows there. Terrain fragments get a face normal from
	 * screen-space derivatives of the local position, flipped to point up, and a shade between
	 * 0.62 and 1.0 from a fixed light. Object faces, kind 3, keep their colour unshaded.
	 */
	private static final String FRAGMENT_SHADER =
		"#version 330 core\n" +
		"flat in vec3 tileColor;\n" +
		"flat in uint meshKind;\n" +
		"in vec2 tileWorldPosition;\n" +
		"in vec3 terrainPosition;\n" +
		"uniform vec4 nativeSceneBounds;\n" +
		"out vec4 outputColor;\n" +
		"void main(){\n" +
		"  if(tileWorldPosition.x>=nativeSceneBounds.x && tileWorldPosition.x<nativeSceneBounds.z\n" +
		"    && tileWorldPosition.y>=nativeSceneBounds.y && tileWorldPosition.y<nativeSceneBounds.w) discard;\n" +
		"  float terrainShade=1.0;\n" +
		"  if(meshKind!=3u){\n" +
		"    vec3 normal=normalize(cross(dFdx(terrainPosition),dFdy(terrainPosition)));\n" +
		"    if(normal.y<0.0) normal=-normal;\n" +
		"    vec3 lightDirection=normalize(vec3(-0.4,0.8,-0.5));\n" +
		"    terrainShade=0.62+0.38*max(dot(normal,lightDirection),0.0);\n" +
		"  }\n" +
		"  outputColor=vec4(tileColor*terrainShade,1.0);\n" +
		"}\n";

	private final Client client;
	private final EssentialsPlusConfig config;
	private final KnownTileMemory memory;
	/**
	 * callbackProxy is the object installed in the client, and wrappedCallbacks is the GPU plugin
	 * object it forwards to; both are null when nothing is installed.
	 */
	private volatile DrawCallbacks callbackProxy;
	private volatile DrawCallbacks wrappedCallbacks;
	/**
	 * Cache for coarseChunksFor, keyed by the identity of the snapshot map and by the plane.
	 */
	private Map<Integer, KnownTileMemory.ChunkData> coarseSource;
	private int coarsePlane = -1;
	private Map<Long, CoarseChunk> coarseChunks = new HashMap<>();
	/**
	 * Identity of the snapshot maps and the plane last turned into a mesh. drawUnderScene compares
	 * them by reference, and the starting plane of -1 forces the first rebuild.
	 */
	private Map<Integer, KnownTileMemory.ChunkData> gpuMeshSource;
	private Map<Integer, KnownTileMemory.ObjectChunkData> gpuObjectMeshSource;
	private int gpuMeshPlane = -1;
	private int gpuMeshVertexCount;
	/**
	 * Becomes true after the first rebuild, so a partial initial snapshot is uploaded only once
	 * before the cache finishes loading.
	 */
	private boolean gpuMeshInitialized;
	/**
	 * Reused staging buffer that only grows. It uses native byte order so the shorts match what GL
	 * reads.
	 */
	private ByteBuffer gpuMeshBuffer;
	private final FloatBuffer gpuProjection = BufferUtils.createFloatBuffer(16);
	/**
	 * Holds the four bytes from glGetBooleanv for the colour write mask, which drawGpuMesh
	 * restores afterwards.
	 */
	private final ByteBuffer previousColorMask = BufferUtils.createByteBuffer(4);
	/**
	 * The capabilities object the handles below belong to; a different object means a different
	 * context.
	 */
	private GLCapabilities gpuCapabilities;
	private int gpuProgram;
	private int gpuVertexArray;
	private int gpuVertexBuffer;
	/**
	 * Program id of the GPU plugin program seen last, and the location of its "worldProj" uniform.
	 * The location is queried again whenever the bound program id changes.
	 */
	private int gpuWorldProgram;
	private int gpuWorldProjectionLocation = -1;
	private int gpuProjectionLocation;
	private int gpuOriginLocation;
	private int gpuPlayerLocation;
	private int gpuNearDistanceLocation;
	private int gpuMediumDistanceLocation;
	private int gpuNativeSceneBoundsLocation;
	/**
	 * Set when drawing throws, which stops further attempts until the context changes.
	 * gpuErrorLogged limits logging to one error per context.
	 */
	private boolean gpuRenderFailed;
	private boolean gpuErrorLogged;

	/**
	 * Injected constructor. It places the overlay dynamically above the scene at priority 0, which
	 * only affects the labels drawn by render.
	 */
	@Inject
	KnownTileOverlay(
		Client client,
		EssentialsPlusConfig config,
		KnownTileMemory memory
	) {
		this.client = client;
		this.config = config;
		this.memory = memory;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
		setPriority(0);
	}

	/**
	 * The wrapped callbacks are restored only if the client still holds this proxy, so a callbacks
	 * object installed since then is left alone. The fields are cleared either way, so the next
	 * tick starts fresh.
	 */
	public void stop() {
		DrawCallbacks callbacks = callbackProxy;
		if (callbacks != null && client.getDrawCallbacks() == callbacks) {
			client.setDrawCallbacks(wrappedCallbacks);
		}
		callbackProxy = null;
		wrappedCallbacks = null;
	}

	/**
	 * When the feature is off, this uninstalls the proxy. If the client still holds the proxy,
	 * there is nothing to do. Otherwise the client's callbacks have changed: the old references
	 * are dropped, and a new proxy is built only when the new callbacks are the GPU plugin's. Any
	 * other renderer gets no mesh.
	 */
	@Subscribe
	public void onGameTick(GameTick event) {
		if (!memory.isActive() || !config.knownTileMemory()) {
			stop();
			return;
		}

		DrawCallbacks current = client.getDrawCallbacks();
		if (current == callbackProxy) {
			return;
		}

		// Cleared without restoring anything, because the client no longer holds this proxy.
		callbackProxy = null;
		wrappedCallbacks = null;
		if (!isGpuCallbacks(current)) {
			return;
		}

		// Wrap the GPU plugin's callbacks so the remembered terrain is drawn right after its pre-scene pass
		wrappedCallbacks = current;
		// Every DrawCallbacks method is forwarded to the captured object and its result returned.
		// InvocationTargetException is unwrapped so callers see the original exception. The mesh
		// is drawn after the forwarded preSceneDraw, so drawGpuMesh finds the GL program that call
		// left bound.
		callbackProxy = (DrawCallbacks) Proxy.newProxyInstance(
			DrawCallbacks.class.getClassLoader(),
			new Class[]{DrawCallbacks.class},
			(proxy, method, args) ->
			{
				Object result;
				try {
					result = method.invoke(current, args);
				} catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
				if ("preSceneDraw".equals(method.getName())
					&& args != null
					&& args.length > 0
					&& args[0] instanceof Scene) {
					Scene scene = (Scene) args[0];
					if (scene.getWorldViewId() == 0) {
						try {
							drawUnderScene(scene);
						} catch (RuntimeException ex) {
							// The exception is swallowed so the plugin's frame continues.
							// drawUnderScene checks this flag and stops drawing until the context
							// changes.
							gpuRenderFailed = true;
							if (!gpuErrorLogged) {
								gpuErrorLogged = true;
								log.error("Distant Gielinor scene rendering failed", ex);
							}
						}
					}
				}
				return result;
			}
		);
		client.setDrawCallbacks(callbackProxy);
	}

	/**
	 * Matches the exact class name, so subclasses or any other renderer do not count.
	 */
	private static boolean isGpuCallbacks(DrawCallbacks callbacks) {
		return callbacks != null && "net.runelite.client.plugins.gpu.GpuPlugin".equals(callbacks.getClass().getName());
	}

	/**
	 * Draws only on plane 0, in world view 0 and outside instances. Font, colour and paint are
	 * restored in finally, even if drawing throws.
	 */
	@Override
	public Dimension render(Graphics2D graphics) {
		if (!memory.isActive() || !config.knownTileMemory() || !config.distantGielinorTownNames() || client.getGameState() != GameState.LOGGED_IN || client.getPlane() != 0) {
			return null;
		}
		Player player = client.getLocalPlayer();
		Scene scene = client.getScene();
		WorldPoint playerLocation = player == null ? null : player.getWorldLocation();
		WorldView worldView = player == null ? null : player.getWorldView();
		if (scene == null || scene.isInstance() || playerLocation == null || worldView == null || worldView.getId() != 0) {
			return null;
		}
		// nativeSceneOrigin packs the origin X in the high 32 bits and Y in the low 32 bits.
		long sceneOrigin = nativeSceneOrigin(scene, player, 0);
		int originX = (int)(sceneOrigin >> 32);
		int originY = (int)sceneOrigin;
		int viewportX = client.getViewportXOffset();
		int viewportY = client.getViewportYOffset();
		int viewportRight = viewportX + client.getViewportWidth();
		int viewportBottom = viewportY + client.getViewportHeight();
		Font originalFont = graphics.getFont();
		Color originalColor = graphics.getColor();
		Paint originalPaint = graphics.getPaint();
		Font labelFont = originalFont.deriveFont(Font.BOLD, 24f);
		graphics.setFont(labelFont);
		FontMetrics metrics = graphics.getFontMetrics();
		Point mouse = client.getMouseCanvasPosition();
		long now = System.currentTimeMillis();
		try {
			for (int i = 0; i < TOWN_LABELS.length; i++) {
				TownLabel town = TOWN_LABELS[i];
				long townDx = (long) town.worldX - playerLocation.getX();
				long townDy = (long) town.worldY - playerLocation.getY();
				// Squared tile distance against 6000². Example: a town 3000 tiles east and 5500
				// north gives 9,000,000 + 30,250,000 = 39,250,000, which is over 36,000,000, so it
				// is skipped.
				if (townDx * townDx + townDy * townDy > 6000L * 6000L) {
					continue;
				}
				// Scene-local coordinates centred on the tile. Example: town x 3213 with origin x
				// 3136 gives 77*128 + 64 = 9920. The result can lie outside the loaded scene.
				int localX = (town.worldX - originX) * Perspective.LOCAL_TILE_SIZE + Perspective.LOCAL_TILE_SIZE / 2;
				int localY = (town.worldY - originY) * Perspective.LOCAL_TILE_SIZE + Perspective.LOCAL_TILE_SIZE / 2;
				LocalPoint localPoint = new LocalPoint(localX, localY);
				int heightOffset = TOWN_LABEL_HEIGHT;
				if (!WorldPoint.isInScene(client, town.worldX, town.worldY)) {
					heightOffset -= memory.terrainHeightAt(new WorldPoint(town.worldX, town.worldY, 0));
				}
				// A sine at 2 radians per second with a per-label phase of 0.73*i, scaled to ±24
				// and rounded. Example: a sine of 0.5 raises the label by 12.
				heightOffset += (int) Math.round(Math.sin(now / 1000.0 * 2.0 + i * 0.73) * TOWN_LABEL_BOB_HEIGHT);
				Point point = Perspective.localToCanvas(client, localPoint, 0, heightOffset);
				// Labels projecting outside the viewport are skipped; points exactly on an edge
				// are still drawn.
				if (point == null || point.getX() < viewportX || point.getX() > viewportRight || point.getY() < viewportY || point.getY() > viewportBottom) {
					continue;
				}
				int textWidth = metrics.stringWidth(town.name);
				// The hover box pads the text by 8 px on each side. It is measured with the 24pt
				// metrics even though hovered text is drawn at 28pt.
				Rectangle hitbox = new Rectangle(point.getX() - textWidth / 2 - 8, point.getY() - metrics.getAscent() - 8, textWidth + 16, metrics.getHeight() + 16);
				boolean hovered = mouse != null && hitbox.contains(mouse.getX(), mouse.getY());
				graphics.setFont(hovered ? originalFont.deriveFont(Font.BOLD, 28f) : labelFont);
				FontMetrics drawMetrics = graphics.getFontMetrics();
				int textX = point.getX() - drawMetrics.stringWidth(town.name) / 2;
				int textY = point.getY();
				if (hovered) {
					// The glow draws the text at eight directions for each radius. Alpha is 24 +
					// (8 − r)*9, giving 24, 42, 60 and 78, so the inner rings are more opaque.
					for (int radius : new int[]{8, 6, 4, 2}) {
						int alpha = 24 + (8 - radius) * 9;
						graphics.setColor(new Color(255, 183, 38, alpha));
						for (int angle = 0; angle < 360; angle += 45) {
							int dx = (int) Math.round(Math.cos(Math.toRadians(angle)) * radius);
							int dy = (int) Math.round(Math.sin(Math.toRadians(angle)) * radius);
							graphics.drawString(town.name, textX + dx, textY + dy);
						}
					}
				}
				// The dark outline is drawn at the 16 offsets on the border of a 5×5 square;
				// interior offsets are skipped.
				graphics.setColor(new Color(24, 12, 4, 235));
				for (int dx = -2; dx <= 2; dx++) {
					for (int dy = -2; dy <= 2; dy++) {
						if (Math.abs(dx) == 2 || Math.abs(dy) == 2) {
							graphics.drawString(town.name, textX + dx, textY + dy);
						}
					}
				}
				// The gradient runs from the top of the ascent to the baseline, light at the top
				// and darker below, with brighter colours when hovered. The paint set here
				// replaces the colour for the final drawString.
				graphics.setPaint(new GradientPaint(textX, textY - drawMetrics.getAscent(), hovered ? new Color(0xFFF9D6) : new Color(0xFFE7A1), textX, textY, hovered ? new Color(0xFFC33D) : new Color(0xC98931)));
				graphics.drawString(town.name, textX, textY);
			}
		} finally {
			graphics.setFont(originalFont);
			graphics.setColor(originalColor);
			graphics.setPaint(originalPaint);
		}
		return null;
	}

	/**
	 * Immutable label entry holding a name and a world tile position.
	 */
	private static final class TownLabel {
		private final String name;
		private final int worldX;
		private final int worldY;

		private TownLabel(String name, int worldX, int worldY) {
			this.name = name;
			this.worldX = worldX;
			this.worldY = worldY;
		}
	}

	/**
	 * Runs inside the proxy while the plugin's GL context is current. Snapshots are taken every
	 * frame, but the mesh is rebuilt only when a snapshot's identity or the plane changes.
	 */
	private void drawUnderScene(Scene scene) {
		if (!memory.isActive() || !config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN) {
			return;
		}
		Player player = client.getLocalPlayer();
		WorldPoint playerLocation = player == null ? null : player.getWorldLocation();
		WorldView worldView = player == null ? null : player.getWorldView();
		if (playerLocation == null || worldView == null || worldView.getId() != 0) {
			return;
		}
		Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
		Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks = memory.snapshotObjectChunks();
		int plane = worldView.getPlane();
		// On a new context, ensureGpuResources resets state, including gpuRenderFailed, before the
		// failure check below, so each new context gets a fresh attempt.
		if (gpuCapabilities != GL.getCapabilities()) {
			ensureGpuResources();
		}
		if (gpuRenderFailed) {
			return;
		}
		boolean meshChanged = chunks != gpuMeshSource || objectChunks != gpuObjectMeshSource || plane != gpuMeshPlane;
		boolean cacheComplete = memory.isCacheLoadComplete();
		boolean initialCacheReady = memory.isInitialCacheSnapshotPublished();
		// Once loading is complete, any change triggers a rebuild. While loading, only one upload
		// happens, when the initial snapshot is published; later partial snapshots wait until
		// loading completes.
		if (meshChanged && (cacheComplete || initialCacheReady && !gpuMeshInitialized)) {
			// GL resources are only needed when there is data. For empty data, rebuildGpuMesh
			// returns before touching GL.
			if (!chunks.isEmpty() || !objectChunks.isEmpty()) {
				ensureGpuResources();
			}
			rebuildGpuMesh(chunks, objectChunks, plane);
			gpuMeshInitialized = true;
		}
		if (gpuMeshVertexCount == 0) {
			return;
		}
		// Called again because an empty rebuild may have skipped the call above; it returns at
		// once when the handles already exist.
		ensureGpuResources();
		if (gpuProgram == 0 || gpuRenderFailed) {
			return;
		}
		long sceneOrigin = nativeSceneOrigin(scene, player, plane);
		drawGpuMesh(scene, playerLocation, (int) (sceneOrigin >> 32), (int) sceneOrigin);
	}

	/**
	 * Counts first, then fills. The count is 6 vertices per known tile, per chunk with known tiles
	 * and per coarse group, plus each object's vertexCount. Example: one group with chunks of 100
	 * and 50 known tiles and no objects gives 6*(150+2+1) = 918 vertices and 16,524 bytes. The
	 * buffer limit is that counted size, so writing more vertices than counted throws
	 * BufferOverflowException.
	 */
	private void rebuildGpuMesh(Map<Integer, KnownTileMemory.ChunkData> chunks, Map<Integer, KnownTileMemory.ObjectChunkData> objectChunks, int plane) {
		Map<Long, CoarseChunk> coarse = coarseChunksFor(chunks, plane);
		long knownTiles = 0;
		long knownChunks = 0;
		long objectVertices = 0;
		for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet()) {
			// The plane sits above bit 20 of the chunk key.
			if (entry.getKey() >>> 20 != plane) {
				continue;
			}
			KnownTileMemory.ChunkData chunk = entry.getValue();
			knownTiles += chunk.knownTileCount();
			if (chunk.knownTileCount() > 0) {
				knownChunks++;
			}
		}
		for (Map.Entry<Integer, KnownTileMemory.ObjectChunkData> entry : objectChunks.entrySet()) {
			if (entry.getKey() >>> 20 != plane) {
				continue;
			}
			for (KnownTileMemory.RememberedObject object : entry.getValue().objects()) {
				objectVertices += object.vertexCount();
			}
		}
		long vertices = 6L * (knownTiles + knownChunks + coarse.size()) + objectVertices;
		long bytes = vertices * VERTEX_BYTES;
		// The proxy's catch turns this into gpuRenderFailed.
		if (bytes > Integer.MAX_VALUE) {
			throw new IllegalStateException("Distant Gielinor mesh exceeds the OpenGL buffer limit");
		}
		// The sources are recorded so the same empty snapshot does not trigger another rebuild. A
		// vertex count of 0 stops drawing without touching the GL buffer.
		if (bytes == 0) {
			gpuMeshVertexCount = 0;
			gpuMeshSource = chunks;
			gpuObjectMeshSource = objectChunks;
			gpuMeshPlane = plane;
			return;
		}
		int requiredBytes = (int) bytes;
		// Reallocated only when too small; a larger buffer is reused with its limit set to the
		// counted size.
		if (gpuMeshBuffer == null || gpuMeshBuffer.capacity() < requiredBytes) {
			gpuMeshBuffer = BufferUtils.createByteBuffer(requiredBytes).order(ByteOrder.nativeOrder());
		}
		gpuMeshBuffer.clear();
		gpuMeshBuffer.limit(requiredBytes);
		for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet()) {
			int key = entry.getKey();
			if (key >>> 20 != plane) {
				continue;
			}
			// Chunk keys pack the plane above bit 20 and the 10-bit chunk x and y below it
			int chunkX = ((key >>> 10) & 1023) << 4;
			int chunkY = (key & 1023) << 4;
			KnownTileMemory.ChunkData chunk = entry.getValue();
			if (chunk.knownTileCount() == 0) {
				continue;
			}
			// The chunk centre is 8 tiles in from the origin, and the group centre is 64 tiles
			// into its 128-tile square. The shader measures player distance to both.
			int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			int chunkCenterX = chunkX + 8;
			int chunkCenterY = chunkY + 8;
			int groupCenterX = groupX + COARSE_TILE_SIZE / 2;
			int groupCenterY = groupY + COARSE_TILE_SIZE / 2;
			// A tile index keeps x in its low 4 bits and y in the next 4. Example: index 37 is
			// tile (chunkX+5, chunkY+2).
			for (int index = chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1)) {
				int tileX = chunkX + (index & 15);
				int tileY = chunkY + (index >>> 4);
				appendQuad(gpuMeshBuffer, tileX, tileY, 1, chunk.colorAt(index), chunk.cornerHeights(index), chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, LOD_TILE);
			}
			// A single 16×16 quad with the average colour is drawn as well as the tiles. The
			// shader shows either the tiles or this quad, never both.
			appendQuad(gpuMeshBuffer, chunkX, chunkY, 16, chunk.averageColor(), chunk.boundaryHeights(), chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, LOD_CHUNK);
		}
		// Coarse quads pass the group centre as both centre pairs, so only the group distance
		// decides whether they show.
		for (CoarseChunk chunk : coarse.values()) {
			int groupCenterX = chunk.worldX + COARSE_TILE_SIZE / 2;
			int groupCenterY = chunk.worldY + COARSE_TILE_SIZE / 2;
			appendQuad(gpuMeshBuffer, chunk.worldX, chunk.worldY, COARSE_TILE_SIZE, chunk.color, chunk.cornerHeights, groupCenterX, groupCenterY, groupCenterX, groupCenterY, LOD_COARSE);
		}
		for (Map.Entry<Integer, KnownTileMemory.ObjectChunkData> entry : objectChunks.entrySet()) {
			if (entry.getKey() >>> 20 != plane) {
				continue;
			}
			for (KnownTileMemory.RememberedObject object : entry.getValue().objects()) {
				appendRememberedObject(gpuMeshBuffer, object);
			}
		}
		// flip sets the limit to the bytes actually written, and that limit determines
		// gpuMeshVertexCount.
		gpuMeshBuffer.flip();
		// The previous VAO and buffer bindings are saved and put back, so the GPU plugin's
		// bindings are unchanged after the upload.
		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
		GL30C.glBindVertexArray(gpuVertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, gpuVertexBuffer);
		GL30C.glBufferData(GL30C.GL_ARRAY_BUFFER, gpuMeshBuffer, GL30C.GL_STATIC_DRAW);
		GL30C.glBindVertexArray(previousVertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
		gpuMeshVertexCount = gpuMeshBuffer.remaining() / VERTEX_BYTES;
		gpuMeshSource = chunks;
		gpuObjectMeshSource = objectChunks;
		gpuMeshPlane = plane;
	}

	/**
	 * The colour is read as unsigned 5-6-5. The top height is the base height minus the object
	 * height. The centres are the footprint centre with integer division and the centre of the
	 * 128-tile group containing it.
	 */
	private static void appendRememberedObject(ByteBuffer buffer, KnownTileMemory.RememberedObject object) {
		int color = Short.toUnsignedInt(object.color);
		int topHeight = object.baseHeight - object.height;
		int centerX = object.worldX + object.sizeX / 2;
		int centerY = object.worldY + object.sizeY / 2;
		int groupX = Math.floorDiv(centerX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE + COARSE_TILE_SIZE / 2;
		int groupY = Math.floorDiv(centerY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE + COARSE_TILE_SIZE / 2;
		// Kind 0 objects are walls drawn as thin faces along the tile edges given by their orientation bits
		if (object.kind == 0) {
			// Only the low four orientation bits are used. Bit 1 is the edge at x = worldX, bit 2
			// at y + 1, bit 4 at x + 1 and bit 8 at y, each with its own brightness.
			int directions = (object.orientationA | object.orientationB) & 15;
			if ((directions & 1) != 0) {
				appendVerticalQuad(buffer, object.worldX, object.worldY, object.worldX, object.worldY + 1, object.baseHeight, topHeight, shadeColor(color, 0.84f), centerX, centerY, groupX, groupY);
			}
			if ((directions & 2) != 0) {
				appendVerticalQuad(buffer, object.worldX, object.worldY + 1, object.worldX + 1, object.worldY + 1, object.baseHeight, topHeight, shadeColor(color, 1.04f), centerX, centerY, groupX, groupY);
			}
			if ((directions & 4) != 0) {
				appendVerticalQuad(buffer, object.worldX + 1, object.worldY, object.worldX + 1, object.worldY + 1, object.baseHeight, topHeight, shadeColor(color, 0.94f), centerX, centerY, groupX, groupY);
			}
			if ((directions & 8) != 0) {
				appendVerticalQuad(buffer, object.worldX, object.worldY, object.worldX + 1, object.worldY, object.baseHeight, topHeight, shadeColor(color, 0.78f), centerX, centerY, groupX, groupY);
			}
			return;
		}
		// Other kinds become a box: four side faces over the footprint and a brighter top, 30
		// vertices in all.
		int east = object.worldX + object.sizeX;
		int north = object.worldY + object.sizeY;
		appendVerticalQuad(buffer, object.worldX, object.worldY, object.worldX, north, object.baseHeight, topHeight, shadeColor(color, 0.84f), centerX, centerY, groupX, groupY);
		appendVerticalQuad(buffer, east, object.worldY, east, north, object.baseHeight, topHeight, shadeColor(color, 0.94f), centerX, centerY, groupX, groupY);
		appendVerticalQuad(buffer, object.worldX, object.worldY, east, object.worldY, object.baseHeight, topHeight, shadeColor(color, 0.78f), centerX, centerY, groupX, groupY);
		appendVerticalQuad(buffer, object.worldX, north, east, north, object.baseHeight, topHeight, shadeColor(color, 1.04f), centerX, centerY, groupX, groupY);
		appendTopQuad(buffer, object.worldX, object.worldY, object.sizeX, object.sizeY, topHeight, shadeColor(color, 1.12f), centerX, centerY, groupX, groupY);
	}

	/**
	 * Two triangles at one height, corners (x,y), (x+sx,y), (x+sx,y+sy) and (x,y+sy).
	 */
	private static void appendTopQuad(ByteBuffer buffer, int worldX, int worldY, int sizeX, int sizeY, int height, int color, int centerX, int centerY, int groupX, int groupY) {
		appendVertex(buffer, worldX, height, worldY, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, worldX + sizeX, height, worldY, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, worldX + sizeX, height, worldY + sizeY, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, worldX, height, worldY, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, worldX + sizeX, height, worldY + sizeY, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, worldX, height, worldY + sizeY, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
	}

	/**
	 * Each channel is expanded to 0–255, scaled, clamped at 255 and repacked with rounding, so a
	 * channel cannot spill into its neighbour. Example: r=15, g=31 at 1.12 becomes about 138 and
	 * 141, which pack back to r=17, g=35.
	 */
	private static int shadeColor(int packedColor, float brightness) {
		int red = Math.min(255, Math.round(((packedColor >>> 11) & 31) * (255f / 31f) * brightness));
		int green = Math.min(255, Math.round(((packedColor >>> 5) & 63) * (255f / 63f) * brightness));
		int blue = Math.min(255, Math.round((packedColor & 31) * (255f / 31f) * brightness));
		return ((red * 31 + 127) / 255 << 11) | ((green * 63 + 127) / 255 << 5) | ((blue * 31 + 127) / 255);
	}

	/**
	 * A face spanning (x1,y1)–(x2,y2) from base to top height, as two triangles.
	 */
	private static void appendVerticalQuad(ByteBuffer buffer, int x1, int y1, int x2, int y2, int baseHeight, int topHeight, int color, int centerX, int centerY, int groupX, int groupY) {
		appendVertex(buffer, x1, baseHeight, y1, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, x2, baseHeight, y2, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, x2, topHeight, y2, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, x1, baseHeight, y1, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, x2, topHeight, y2, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
		appendVertex(buffer, x1, topHeight, y1, color, centerX, centerY, groupX, groupY, LOD_OBJECT);
	}

	/**
	 * heights must hold four corners: 0 at (x,y), 1 at (x+size,y), 2 at (x+size,y+size) and 3 at
	 * (x,y+size). The triangles are 0-1-2 and 0-2-3.
	 */
	private static void appendQuad(ByteBuffer buffer, int worldX, int worldY, int sizeTiles, int packedColor, int[] heights, int chunkCenterX, int chunkCenterY, int groupCenterX, int groupCenterY, int lodType) {
		appendVertex(buffer, worldX, heights[0], worldY, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
		appendVertex(buffer, worldX + sizeTiles, heights[1], worldY, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
		appendVertex(buffer, worldX + sizeTiles, heights[2], worldY + sizeTiles, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
		appendVertex(buffer, worldX, heights[0], worldY, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
		appendVertex(buffer, worldX + sizeTiles, heights[2], worldY + sizeTiles, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
		appendVertex(buffer, worldX, heights[3], worldY + sizeTiles, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
	}

	/**
	 * Height is written in the middle slot, which the shader reads as y. Coordinates saturate to
	 * the short range, and the colour cast keeps 16 bits that the shader reads as unsigned.
	 */
	private static void appendVertex(ByteBuffer buffer, int x, int height, int y, int color, int chunkCenterX, int chunkCenterY, int groupCenterX, int groupCenterY, int lodType) {
		buffer.putShort(toShort(x));
		buffer.putShort(toShort(height));
		buffer.putShort(toShort(y));
		buffer.putShort((short)color);
		buffer.putShort(toShort(chunkCenterX));
		buffer.putShort(toShort(chunkCenterY));
		buffer.putShort(toShort(groupCenterX));
		buffer.putShort(toShort(groupCenterY));
		buffer.putShort((short)lodType);
	}

	/**
	 * Saturates instead of wrapping; for example, 40000 becomes 32767.
	 */
	private static short toShort(int value) {
		return (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
	}

	/**
	 * Finds the world position of scene tile (0,0) by subtracting the scene location of the tile
	 * under the player from its world location. If any step is missing, it falls back to the scene
	 * base. X is packed high and Y low, with Y masked so a negative Y cannot overwrite X.
	 */
	private static long nativeSceneOrigin(Scene scene, Player player, int plane) {
		LocalPoint localLocation = player.getLocalLocation();
		Tile[][][] tiles = scene.getTiles();
		if (!scene.isInstance()
			&& localLocation != null
			&& tiles != null
			&& plane >= 0
			&& plane < tiles.length
			&& tiles[plane] != null) {
			// Shifting by LOCAL_COORD_BITS turns local units into a scene tile index. Example:
			// local 11072 gives tile 86. If that tile is at world 3222, the origin is 3136.
			int x = localLocation.getX() >> Perspective.LOCAL_COORD_BITS;
			int y = localLocation.getY() >> Perspective.LOCAL_COORD_BITS;
			if (x >= 0 && x < tiles[plane].length
				&& tiles[plane][x] != null
				&& y >= 0 && y < tiles[plane][x].length) {
				Tile tile = tiles[plane][x][y];
				if (tile != null) {
					WorldPoint tileWorld = tile.getWorldLocation();
					Point tileScene = tile.getSceneLocation();
					if (tileWorld != null && tileScene != null) {
						int originX = tileWorld.getX() - tileScene.getX();
						int originY = tileWorld.getY() - tileScene.getY();
						return ((long) originX << 32) | (originY & 0xFFFFFFFFL);
					}
				}
			}
		}
		return ((long) scene.getBaseX() << 32) | (scene.getBaseY() & 0xFFFFFFFFL);
	}

	/**
	 * Reads the program the GPU plugin left bound and skips if there is none or it is this
	 * program. It copies that program's worldProj matrix into this shader. Every GL state it
	 * changes is saved first and restored in finally.
	 */
	private void drawGpuMesh(Scene scene, WorldPoint playerLocation, int sceneOriginX, int sceneOriginY) {
		int worldProgram = GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM);
		if (worldProgram == 0 || worldProgram == gpuProgram) {
			return;
		}
		if (worldProgram != gpuWorldProgram) {
			gpuWorldProgram = worldProgram;
			gpuWorldProjectionLocation = GL30C.glGetUniformLocation(worldProgram, "worldProj");
		}
		if (gpuWorldProjectionLocation < 0) {
			return;
		}
		// The buffer is reset before the read, and position and limit are set afterwards so all 16
		// floats are passed on.
		gpuProjection.clear();
		GL30C.glGetUniformfv(worldProgram, gpuWorldProjectionLocation, gpuProjection);
		gpuProjection.position(0);
		gpuProjection.limit(16);

		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
		int previousDepthFunc = GL30C.glGetInteger(GL30C.GL_DEPTH_FUNC);
		boolean depthEnabled = GL30C.glIsEnabled(GL30C.GL_DEPTH_TEST);
		boolean cullEnabled = GL30C.glIsEnabled(GL30C.GL_CULL_FACE);
		boolean blendEnabled = GL30C.glIsEnabled(GL30C.GL_BLEND);
		boolean polygonOffsetEnabled = GL30C.glIsEnabled(GL30C.GL_POLYGON_OFFSET_FILL);
		boolean depthWrite = GL30C.glGetBoolean(GL30C.GL_DEPTH_WRITEMASK);
		float polygonOffsetFactor = GL30C.glGetFloat(GL30C.GL_POLYGON_OFFSET_FACTOR);
		float polygonOffsetUnits = GL30C.glGetFloat(GL30C.GL_POLYGON_OFFSET_UNITS);
		int blendSrcRgb = GL30C.glGetInteger(GL30C.GL_BLEND_SRC_RGB);
		int blendDstRgb = GL30C.glGetInteger(GL30C.GL_BLEND_DST_RGB);
		int blendSrcAlpha = GL30C.glGetInteger(GL30C.GL_BLEND_SRC_ALPHA);
		int blendDstAlpha = GL30C.glGetInteger(GL30C.GL_BLEND_DST_ALPHA);
		GL30C.glGetBooleanv(GL30C.GL_COLOR_WRITEMASK, previousColorMask);
		try {
			GL30C.glUseProgram(gpuProgram);
			GL30C.glUniformMatrix4fv(gpuProjectionLocation, false, gpuProjection);
			GL30C.glUniform2f(gpuOriginLocation, sceneOriginX, sceneOriginY);
			GL30C.glUniform2f(gpuPlayerLocation, playerLocation.getX(), playerLocation.getY());
			// Bounds span [origin, origin + SCENE_SIZE) in world tiles, matching the half-open
			// test in the fragment shader.
			GL30C.glUniform4f(gpuNativeSceneBoundsLocation, sceneOriginX, sceneOriginY, sceneOriginX + Constants.SCENE_SIZE, sceneOriginY + Constants.SCENE_SIZE);
			// Near is clamped to 0–300, and medium to at most 6000 and at least near + 1. Example:
			// near 500 and medium 200 become 300 and 301.
			int nearDistance = Math.max(0, Math.min(300, config.knownTileNearDistance()));
			int mediumDistance = Math.max(nearDistance + 1, Math.min(6000, config.knownTileMediumDistance()));
			GL30C.glUniform1f(gpuNearDistanceLocation, (float) nearDistance * nearDistance);
			GL30C.glUniform1f(gpuMediumDistanceLocation, (float) mediumDistance * mediumDistance);
			GL30C.glBindVertexArray(gpuVertexArray);
			GL30C.glDisable(GL30C.GL_CULL_FACE);
			GL30C.glDisable(GL30C.GL_BLEND);
			GL30C.glEnable(GL30C.GL_DEPTH_TEST);
			// Depth-only pass first, then a colour pass that only fills the fragments that won it
			GL30C.glDepthFunc(GL30C.GL_GREATER);
			GL30C.glDepthMask(true);
			GL30C.glEnable(GL30C.GL_POLYGON_OFFSET_FILL);
			GL30C.glPolygonOffset(-1, -1);
			GL30C.glColorMask(false, false, false, false);
			GL30C.glDrawArrays(GL30C.GL_TRIANGLES, 0, gpuMeshVertexCount);
			GL30C.glColorMask(true, true, true, true);
			// With EQUAL and depth writes off, only the surface that won the first pass is
			// coloured, once, at each pixel.
			GL30C.glDepthFunc(GL30C.GL_EQUAL);
			GL30C.glDepthMask(false);
			GL30C.glDrawArrays(GL30C.GL_TRIANGLES, 0, gpuMeshVertexCount);
		} finally {
			// Restored even if drawing throws, so the GPU plugin continues with its own mask,
			// depth, offset, blend, program and bindings.
			GL30C.glColorMask(
				previousColorMask.get(0) != 0,
				previousColorMask.get(1) != 0,
				previousColorMask.get(2) != 0,
				previousColorMask.get(3) != 0);
			GL30C.glPolygonOffset(polygonOffsetFactor, polygonOffsetUnits);
			GL30C.glDepthMask(depthWrite);
			GL30C.glDepthFunc(previousDepthFunc);
			setEnabled(GL30C.GL_POLYGON_OFFSET_FILL, polygonOffsetEnabled);
			setEnabled(GL30C.GL_DEPTH_TEST, depthEnabled);
			setEnabled(GL30C.GL_CULL_FACE, cullEnabled);
			setEnabled(GL30C.GL_BLEND, blendEnabled);
			GL30C.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
			GL30C.glUseProgram(worldProgram);
			GL30C.glBindVertexArray(previousVertexArray);
			GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
		}
	}

	/**
	 * A new context invalidates every handle, so all of them and the mesh sources are cleared,
	 * which makes the next drawUnderScene rebuild and re-upload. Then the program is compiled and
	 * linked, its uniforms are looked up, and a VAO and VBO are created with the vertex layout.
	 */
	private void ensureGpuResources() {
		GLCapabilities currentCapabilities = GL.getCapabilities();
		if (gpuCapabilities != currentCapabilities) {
			gpuCapabilities = currentCapabilities;
			gpuProgram = 0;
			gpuVertexArray = 0;
			gpuVertexBuffer = 0;
			gpuWorldProgram = 0;
			gpuWorldProjectionLocation = -1;
			gpuProjectionLocation = 0;
			gpuOriginLocation = 0;
			gpuPlayerLocation = 0;
			gpuNearDistanceLocation = 0;
			gpuMediumDistanceLocation = 0;
			gpuNativeSceneBoundsLocation = 0;
			gpuMeshSource = null;
			gpuObjectMeshSource = null;
			gpuMeshPlane = -1;
			gpuMeshVertexCount = 0;
			gpuMeshInitialized = false;
			gpuRenderFailed = false;
			gpuErrorLogged = false;
		}
		// Does nothing when everything is already built, or after a failure in this context.
		if (gpuProgram != 0 || gpuRenderFailed) {
			return;
		}
		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
		// A compile or link failure throws with the info log and leaves gpuProgram at 0.
		int vertexShader = compileShader(GL30C.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = compileShader(GL30C.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		gpuProgram = GL30C.glCreateProgram();
		GL30C.glAttachShader(gpuProgram, vertexShader);
		GL30C.glAttachShader(gpuProgram, fragmentShader);
		GL30C.glLinkProgram(gpuProgram);
		GL30C.glDeleteShader(vertexShader);
		GL30C.glDeleteShader(fragmentShader);
		if (GL30C.glGetProgrami(gpuProgram, GL30C.GL_LINK_STATUS) == 0) {
			String error = GL30C.glGetProgramInfoLog(gpuProgram);
			GL30C.glDeleteProgram(gpuProgram);
			gpuProgram = 0;
			throw new IllegalStateException("Distant Gielinor shader link failed: " + error);
		}
		gpuProjectionLocation = GL30C.glGetUniformLocation(gpuProgram, "worldProjection");
		gpuOriginLocation = GL30C.glGetUniformLocation(gpuProgram, "sceneOrigin");
		gpuPlayerLocation = GL30C.glGetUniformLocation(gpuProgram, "playerPosition");
		gpuNearDistanceLocation = GL30C.glGetUniformLocation(gpuProgram, "nearDistanceSquared");
		gpuMediumDistanceLocation = GL30C.glGetUniformLocation(gpuProgram, "mediumDistanceSquared");
		gpuNativeSceneBoundsLocation = GL30C.glGetUniformLocation(gpuProgram, "nativeSceneBounds");
		gpuVertexArray = GL30C.glGenVertexArrays();
		gpuVertexBuffer = GL30C.glGenBuffers();
		GL30C.glBindVertexArray(gpuVertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, gpuVertexBuffer);
		GL30C.glEnableVertexAttribArray(0);
		// Location 0 takes three signed shorts as unnormalised floats. Locations 1 and 3 take
		// integer unsigned shorts, and location 2 takes four signed shorts as an ivec4. The
		// pointers are tied to gpuVertexBuffer, so later glBufferData calls on it need no new
		// setup.
		GL30C.glVertexAttribPointer(0, 3, GL30C.GL_SHORT, false, VERTEX_BYTES, 0L);
		GL30C.glVertexAttribIPointer(1, 1, GL30C.GL_UNSIGNED_SHORT, VERTEX_BYTES, 6L);
		GL30C.glEnableVertexAttribArray(1);
		GL30C.glVertexAttribIPointer(2, 4, GL30C.GL_SHORT, VERTEX_BYTES, 8L);
		GL30C.glEnableVertexAttribArray(2);
		GL30C.glVertexAttribIPointer(3, 1, GL30C.GL_UNSIGNED_SHORT, VERTEX_BYTES, 16L);
		GL30C.glEnableVertexAttribArray(3);
		GL30C.glBindVertexArray(previousVertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
	}

	/**
	 * Returns the shader id. On failure it deletes the shader and throws with its info log.
	 */
	private static int compileShader(int type, String source) {
		int shader = GL30C.glCreateShader(type);
		GL30C.glShaderSource(shader, source);
		GL30C.glCompileShader(shader);
		if (GL30C.glGetShaderi(shader, GL30C.GL_COMPILE_STATUS) != GL30C.GL_TRUE) {
			String error = GL30C.glGetShaderInfoLog(shader);
			GL30C.glDeleteShader(shader);
			throw new IllegalStateException("Distant Gielinor shader compile failed: " + error);
		}
		return shader;
	}

	/**
	 * Switches a GL capability to a saved on or off state.
	 */
	private static void setEnabled(int capability, boolean enabled) {
		if (enabled) {
			GL30C.glEnable(capability);
		} else {
			GL30C.glDisable(capability);
		}
	}

	/**
	 * Results are cached by the identity of the map and by the plane. Every chunk on the plane is
	 * added to the 128-tile group containing it, including chunks with no known tiles. Groups with
	 * no known tiles produce no coarse quad.
	 */
	private Map<Long, CoarseChunk> coarseChunksFor(Map<Integer, KnownTileMemory.ChunkData> chunks, int plane) {
		if (coarseSource == chunks && coarsePlane == plane) {
			return coarseChunks;
		}
		Map<Long, CoarseAccumulator> accumulators = new HashMap<>();
		for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet()) {
			int key = entry.getKey();
			if (key >>> 20 != plane) {
				continue;
			}
			int chunkX = ((key >>> 10) & 1023) << 4;
			int chunkY = (key & 1023) << 4;
			int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			// The group origin is packed with X in the high 32 bits and Y in the low 32 bits.
			long groupKey = ((long) groupX << 32) | (groupY & 0xFFFFFFFFL);
			accumulators.computeIfAbsent(groupKey, ignored -> new CoarseAccumulator(groupX, groupY))
				.add(entry.getValue(), chunkX, chunkY);
		}
		Map<Long, CoarseChunk> result = new HashMap<>(accumulators.size());
		for (Map.Entry<Long, CoarseAccumulator> entry : accumulators.entrySet()) {
			CoarseChunk chunk = entry.getValue().toChunk();
			if (chunk != null) {
				result.put(entry.getKey(), chunk);
			}
		}
		coarseSource = chunks;
		coarsePlane = plane;
		coarseChunks = result;
		return result;
	}

	/**
	 * Adds up the colour totals, known tile counts and height totals of the chunks in one group,
	 * and collects the four corner heights.
	 */
	private static final class CoarseAccumulator {
		private final int worldX;
		private final int worldY;
		private final int[] cornerHeights = new int[4];
		private final boolean[] cornerHeightsKnown = new boolean[4];
		private long red;
		private long green;
		private long blue;
		private long count;
		private long heightSum;
		private long heightCount;

		private CoarseAccumulator(int worldX, int worldY) {
			this.worldX = worldX;
			this.worldY = worldY;
		}

		private void add(KnownTileMemory.ChunkData chunk, int chunkX, int chunkY) {
			red += chunk.redTotal();
			green += chunk.greenTotal();
			blue += chunk.blueTotal();
			count += chunk.knownTileCount();
			heightSum += chunk.heightTotal();
			heightCount += chunk.heightValueCount();
			// Each corner comes only from the chunk in that corner of the group. The chunk at
			// offset (0,0) gives tile 0, (112,0) gives tile 15, (112,112) gives tile 255 and
			// (0,112) gives tile 240.
			if (chunk.hasHeights(0) && chunkX == worldX && chunkY == worldY) {
				setCorner(0, chunk.heightAt(0, 0));
			}
			if (chunk.hasHeights(15) && chunkX == worldX + COARSE_TILE_SIZE - 16 && chunkY == worldY) {
				setCorner(1, chunk.heightAt(15, 1));
			}
			if (chunk.hasHeights(255) && chunkX == worldX + COARSE_TILE_SIZE - 16 && chunkY == worldY + COARSE_TILE_SIZE - 16) {
				setCorner(2, chunk.heightAt(255, 2));
			}
			if (chunk.hasHeights(240) && chunkX == worldX && chunkY == worldY + COARSE_TILE_SIZE - 16) {
				setCorner(3, chunk.heightAt(240, 3));
			}
		}

		private void setCorner(int index, int height) {
			cornerHeights[index] = height;
			cornerHeightsKnown[index] = true;
		}

		/**
		 * Returns null when the group has no known tiles. Channels are averaged with integer
		 * division into 0xRRGGBB, then converted to 5-6-5. Missing corners take the average
		 * height, or 0 if no heights exist. Example: a red total of 5100 over 20 tiles gives 255.
		 */
		private CoarseChunk toChunk() {
			if (count == 0) {
				return null;
			}
			int rgb = ((int) (red / count) << 16)
				| ((int) (green / count) << 8)
				| (int) (blue / count);
			int averageHeight = heightCount == 0 ? 0 : (int) (heightSum / heightCount);
			for (int i = 0; i < cornerHeights.length; i++) {
				if (!cornerHeightsKnown[i]) {
					cornerHeights[i] = averageHeight;
				}
			}
			return new CoarseChunk(worldX, worldY, Short.toUnsignedInt(KnownTileMemory.rgb565(rgb)), cornerHeights);
		}
	}

	/**
	 * A finished group: origin, unsigned 5-6-5 colour and four corner heights in appendQuad order.
	 */
	private static final class CoarseChunk {
		private final int worldX;
		private final int worldY;
		private final int color;
		private final int[] cornerHeights;

		private CoarseChunk(int worldX, int worldY, int color, int[] cornerHeights) {
			this.worldX = worldX;
			this.worldY = worldY;
			this.color = color;
			this.cornerHeights = cornerHeights;
		}
	}
}
