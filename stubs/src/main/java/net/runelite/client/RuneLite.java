// Stand-in for RuneLite's launcher: the host that starts the plugins, runs the client thread (a GameTick every
// 600 ms) and plays a plain game world from the commands read on standard input, one a line.
package net.runelite.client;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import net.runelite.api.Client;
import net.runelite.api.Constants;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Renderable;
import net.runelite.api.Scene;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.game.WorldService;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.gpu.GpuPlugin;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.http.api.worlds.World;
import net.runelite.http.api.worlds.WorldType;

public class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");

	private static final long TICK_MILLIS = 600;
	private static final int GRASS = 0x4A7A32;

	private final Client client = new Client();
	private final ClientThread clientThread = new ClientThread();
	private final EventBus eventBus = new EventBus();
	private final ConfigManager configManager = new ConfigManager();
	private final OverlayManager overlayManager = new OverlayManager();
	private final WorldService worldService = new WorldService();
	private final PluginManager pluginManager = new PluginManager();
	private final List<Plugin> plugins = new ArrayList<>();
	// Rectangles x1 y1 x2 y2 rgb height, walls x y orientation height, objects x y sizeX sizeY height
	private final List<int[]> grounds = new ArrayList<>();
	private final List<int[]> walls = new ArrayList<>();
	private final List<int[]> objects = new ArrayList<>();
	private GpuPlugin gpu;
	private long nextTick;
	private int waitTicks;

	private RuneLite() throws Exception
	{
		Injector injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(ClientThread.class).toInstance(clientThread);
			binder.bind(EventBus.class).toInstance(eventBus);
			binder.bind(ConfigManager.class).toInstance(configManager);
			binder.bind(OverlayManager.class).toInstance(overlayManager);
			binder.bind(WorldService.class).toInstance(worldService);
			binder.bind(Gson.class).toInstance(new Gson());
		});
		clientThread.runQueued();
		for (Class<? extends Plugin> type : ExternalPluginManager.builtin())
		{
			Plugin plugin = type.getDeclaredConstructor().newInstance();
			eventBus.register(plugin);
			pluginManager.startPlugin(plugin, injector);
			plugins.add(plugin);
		}
	}

	public static void main(String[] args) throws Exception
	{
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() ->
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
			{
				for (String line = in.readLine(); line != null; line = in.readLine())
				{
					lines.add(line);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		RuneLite host = new RuneLite();
		reader.start();
		host.run(lines, false);
		System.exit(0);
	}

	// For tests: starts the plugins that ExternalPluginManager holds
	public static RuneLite start() throws Exception
	{
		return new RuneLite();
	}

	public List<Plugin> getPlugins()
	{
		return plugins;
	}

	// For tests: runs these commands on the calling thread, which becomes the client thread, and returns after them
	public void run(String... commands) throws Exception
	{
		run(new LinkedBlockingQueue<>(Arrays.asList(commands)), true);
	}

	/**
	 * Ticks here come from the wall clock, one each 600 ms, and a pending wait holds back commands
	 * until that many ticks pass; in RuneLite a GameTick follows the game server, and its launcher
	 * reads no commands.
	 */
	private void run(BlockingQueue<String> commands, boolean returnWhenDone) throws Exception
	{
		while (true)
		{
			long now = System.currentTimeMillis();
			if (now >= nextTick)
			{
				nextTick = now + TICK_MILLIS;
				tick();
			}
			clientThread.runQueued();
			if (waitTicks > 0)
			{
				Thread.sleep(Math.max(1, nextTick - System.currentTimeMillis()));
				continue;
			}
			if (returnWhenDone && commands.isEmpty())
			{
				return;
			}
			String line = commands.poll(Math.max(1, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			try
			{
				if (line != null && !command(line))
				{
					return;
				}
			}
			catch (Exception ex)
			{
				System.out.println("bad command: " + line + " (" + ex + ")");
			}
		}
	}

	private void tick()
	{
		// A hop completes within one tick here: the world changes and the scene reloads at the
		// same tile, through HOPPING, LOADING and LOGGED_IN.
		net.runelite.api.World hop = client.takeHopTarget();
		// The game's server is reached at the world's address
		World target = null;
		for (World world : worldService.getWorlds().getWorlds())
		{
			target = hop != null && world.getAddress().equals(hop.getAddress()) ? world : target;
		}
		if (hop != null && target == null)
		{
			System.out.println("unable to connect to world " + hop.getId());
		}
		else if (target != null && client.getGameState() == GameState.LOGGED_IN)
		{
			setGameState(GameState.HOPPING);
			client.setWorld(target.getId());
			Player player = client.getLocalPlayer();
			loadScene(player.getWorldLocation().getX(), player.getWorldLocation().getY());
		}
		if (waitTicks > 0)
		{
			waitTicks--;
		}
		eventBus.post(new GameTick());
	}

	private boolean command(String line) throws Exception
	{
		String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
		if (words[0].startsWith("::"))
		{
			eventBus.post(new CommandExecuted(words[0].substring(2), Arrays.copyOfRange(words, 1, words.length)));
			return true;
		}
		int[] numbers = new int[words.length];
		// Arguments are read as decimal numbers, except the ground colour, the fifth, which is
		// hex; world, config, frame and gpu keep theirs as words.
		for (int i = 1; i < words.length && !words[0].matches("world|config|frame|gpu"); i++)
		{
			numbers[i] = words[0].equals("ground") && i == 5 ? Integer.parseInt(words[i], 16) : Integer.parseInt(words[i]);
		}
		switch (words[0])
		{
			case "":
				break;
			case "world":
				EnumSet<WorldType> types = EnumSet.noneOf(WorldType.class);
				for (String type : words[2].split(","))
				{
					types.add(WorldType.valueOf(type));
				}
				String activity = String.join(" ", Arrays.copyOfRange(words, 3, words.length));
				// Each world's server is on this machine; all worlds stand in one location
				worldService.getWorlds().getWorlds().add(new World(Integer.parseInt(words[1]), types, activity, "world" + words[1] + ".localhost", 0));
				break;
			case "total":
				client.setTotalLevel(numbers[1]);
				break;
			case "ground":
				grounds.add(Arrays.copyOfRange(numbers, 1, 7));
				break;
			case "wall":
				walls.add(Arrays.copyOfRange(numbers, 1, 5));
				break;
			case "object":
				objects.add(Arrays.copyOfRange(numbers, 1, 6));
				break;
			case "login":
				client.setWorld(numbers[1]);
				loadScene(numbers[2], numbers[3]);
				break;
			case "walk":
				walk(numbers[1], numbers[2]);
				break;
			case "logout":
				setGameState(GameState.LOGIN_SCREEN);
				break;
			case "shop":
				eventBus.post(new ItemContainerChanged(418, new ItemContainer(new Item[]{new Item(566, numbers[1]), new Item(9075, numbers[2])})));
				break;
			case "config":
				configManager.setConfiguration("essentialsplus", words[1], words[2]);
				break;
			case "gpu":
				gpu(words[1].equals("on"));
				break;
			case "mouse":
				client.setMouseCanvasPosition(new Point(numbers[1], numbers[2]));
				break;
			case "frame":
				ImageIO.write(frame(), "png", new File(words[1]));
				System.out.println("frame saved to " + words[1]);
				break;
			case "wait":
				waitTicks = numbers[1];
				break;
			case "quit":
				for (Plugin plugin : plugins)
				{
					eventBus.unregister(plugin);
					pluginManager.stopPlugin(plugin);
				}
				gpu(false);
				return false;
			default:
				System.out.println("unknown command: " + words[0]);
		}
		return true;
	}

	private void setGameState(GameState state)
	{
		client.setGameState(state);
		eventBus.post(new GameStateChanged(state));
	}

	private void gpu(boolean on)
	{
		if (on && gpu == null)
		{
			gpu = new GpuPlugin(client);
			client.setDrawCallbacks(gpu);
		}
		else if (!on && gpu != null)
		{
			client.setDrawCallbacks(null);
			gpu.destroy();
			gpu = null;
		}
	}

	private void walk(int x, int y)
	{
		Scene scene = client.getScene();
		int sceneX = x - scene.getBaseX();
		int sceneY = y - scene.getBaseY();
		int edge = Constants.SCENE_SIZE - 16;
		// The scene reloads only within 16 tiles of its edge: with base 3168, an x below 3184 or
		// from 3256 on reloads.
		if (sceneX < 16 || sceneY < 16 || sceneX >= edge || sceneY >= edge)
		{
			loadScene(x, y);
		}
		else
		{
			placePlayer(x, y, scene);
		}
	}

	private void placePlayer(int x, int y, Scene scene)
	{
		LocalPoint local = new LocalPoint((x - scene.getBaseX()) * Perspective.LOCAL_TILE_SIZE + 64, (y - scene.getBaseY()) * Perspective.LOCAL_TILE_SIZE + 64);
		client.setLocalPlayer(new Player(new WorldPoint(x, y, 0), local, new WorldView(0, 0)));
	}

	// The ground at a tile: the last rectangle given that holds it, else grass at height 0
	private int[] ground(int x, int y)
	{
		for (int i = grounds.size() - 1; i >= 0; i--)
		{
			int[] g = grounds.get(i);
			if (x >= Math.min(g[0], g[2]) && x <= Math.max(g[0], g[2]) && y >= Math.min(g[1], g[3]) && y <= Math.max(g[1], g[3]))
			{
				return new int[]{g[4], g[5]};
			}
		}
		return new int[]{GRASS, 0};
	}

	private void loadScene(int x, int y)
	{
		int size = Constants.SCENE_SIZE;
		int baseX = ((x >> 3) - 6) << 3;
		int baseY = ((y >> 3) - 6) << 3;
		Tile[][][] tiles = new Tile[4][size][size];
		int[][][] heights = new int[4][size + 1][size + 1];
		for (int sx = 0; sx <= size; sx++)
		{
			for (int sy = 0; sy <= size; sy++)
			{
				// Only plane 0 gets tiles and heights, while the game fills all four planes; each
				// vertex takes the height of the ground at that corner, so a rectangle's edge
				// slopes into the tile beside it.
				heights[0][sx][sy] = ground(baseX + sx, baseY + sy)[1];
				if (sx < size && sy < size)
				{
					tiles[0][sx][sy] = new Tile(new WorldPoint(baseX + sx, baseY + sy, 0), new Point(sx, sy));
					tiles[0][sx][sy].setSceneTilePaint(new SceneTilePaint(ground(baseX + sx, baseY + sy)[0]));
				}
			}
		}
		for (int[] wall : walls)
		{
			Tile tile = sceneTile(tiles, baseX, baseY, wall[0], wall[1]);
			if (tile != null)
			{
				tile.setWallObject(new WallObject(wall[2], 0, new Renderable(wall[3])));
			}
		}
		for (int[] object : objects)
		{
			// One GameObject per object is added to every scene tile it covers; covered tiles
			// outside the scene are skipped.
			GameObject gameObject = new GameObject(new Point(object[0] - baseX, object[1] - baseY), object[2], object[3], new Renderable(object[4]));
			for (int dx = 0; dx < object[2]; dx++)
			{
				for (int dy = 0; dy < object[3]; dy++)
				{
					Tile tile = sceneTile(tiles, baseX, baseY, object[0] + dx, object[1] + dy);
					if (tile != null)
					{
						tile.addGameObject(gameObject);
					}
				}
			}
		}
		Scene scene = new Scene(tiles, baseX, baseY);
		setGameState(GameState.LOADING);
		client.setScene(scene, heights);
		placePlayer(x, y, scene);
		setGameState(GameState.LOGGED_IN);
	}

	private static Tile sceneTile(Tile[][][] tiles, int baseX, int baseY, int x, int y)
	{
		int sx = x - baseX;
		int sy = y - baseY;
		return sx < 0 || sy < 0 || sx >= Constants.SCENE_SIZE || sy >= Constants.SCENE_SIZE ? null : tiles[0][sx][sy];
	}

	private BufferedImage frame()
	{
		BufferedImage image;
		Scene scene = client.getScene();
		// The host draws nothing of the scene itself, unlike the game client: the image is what
		// the draw callbacks leave in the GL frame, or black without the GPU plugin, with overlays
		// painted on top.
		if (gpu != null && client.getDrawCallbacks() != null && scene != null && client.getGameState() == GameState.LOGGED_IN)
		{
			client.getDrawCallbacks().preSceneDraw(scene);
			image = gpu.readPixels();
		}
		else
		{
			image = new BufferedImage(client.getViewportWidth(), client.getViewportHeight(), BufferedImage.TYPE_INT_RGB);
		}
		Graphics2D graphics = image.createGraphics();
		for (Overlay overlay : overlayManager.getOverlays())
		{
			overlay.render(graphics);
		}
		graphics.dispose();
		return image;
	}
}
