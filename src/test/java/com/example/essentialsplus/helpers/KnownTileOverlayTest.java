/*
 * Renders frames through the host's GPU plugin and checks pixel colours where the camera projects
 * chosen tiles. Remembered terrain and objects far north are expected only outside the loaded
 * scene, drawing follows the memory, detail and town-name options, and a scene from another world
 * view gets none of it. at maps a tile and height to the canvas, frame saves a PNG and reads it
 * back, and labelWidth measures drawn text.
 */
package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.essentialsplus.TestHost;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.runelite.api.Client;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.coords.LocalPoint;
import org.junit.After;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class KnownTileOverlayTest
{
	// Red ground far north with a blue patch and an object, remembered from there; then the player stands at Lumbridge
	private static final String[] FAR_NORTH = {"ground 3150 3340 3300 3470 c03020 -400", "ground 3224 3344 3231 3359 2040c0 -400",
		"object 3230 3420 8 8 1500", "login 301 3222 3400", "walk 3222 3218", "gpu on", "wait 1"};

	private TestHost host;
	private Client client;

	@After
	public void quit() throws Exception
	{
		host.run("quit");
	}

	private void start(String... commands) throws Exception
	{
		host = TestHost.start(true);
		client = host.get(Client.class);
		host.run(commands);
	}

	// Where the camera puts the middle of tile x, y at that height
	private Point at(int x, int y, int height)
	{
		Scene scene = client.getScene();
		// Tiles are 128 local units, and adding 64 reaches a tile's middle; the projection adds a
		// tile height only inside the scene, so outside it the point sits at the given height,
		// such as the far ground's -400.
		LocalPoint local = new LocalPoint((x - scene.getBaseX()) * 128 + 64, (y - scene.getBaseY()) * 128 + 64);
		return Perspective.localToCanvas(client, local, 0, -height);
	}

	private BufferedImage frame() throws Exception
	{
		host.run("frame target/frame.png");
		return ImageIO.read(new File("target/frame.png"));
	}

	private static Color color(BufferedImage image, Point point)
	{
		return new Color(image.getRGB(point.getX(), point.getY()));
	}

	@Test
	public void remembersTerrainAndObjectsAndDrawsThemOutsideTheSceneOnly() throws Exception
	{
		start(FAR_NORTH);
		BufferedImage image = frame();
		Color ground = color(image, at(3200, 3400, -400));
		assertTrue(ground.toString(), ground.getRed() > 120 && ground.getRed() > 3 * ground.getGreen());
		// 3222 3240 is inside the live scene, which must stay black.
		assertEquals(Color.BLACK, color(image, at(3222, 3240, 0)));
		Color object = color(image, at(3234, 3420, -1150));
		assertTrue(object.toString(), object.getGreen() > 40 && object.getRed() - object.getGreen() < 40);
		// Seeing the ground again in blue gives a new snapshot, so the mesh is built anew
		host.run("ground 3150 3340 3300 3470 2040c0 -400", "walk 3222 3400", "walk 3222 3218", "wait 1");
		ground = color(frame(), at(3200, 3400, -400));
		assertTrue(ground.toString(), ground.getBlue() > 2 * ground.getRed());
		// With the option off, the client's draw callbacks are the bare GpuPlugin and the
		// remembered ground is no longer drawn.
		host.run("config knownTileMemory false", "wait 1");
		assertEquals("net.runelite.client.plugins.gpu.GpuPlugin", client.getDrawCallbacks().getClass().getName());
		assertEquals(Color.BLACK, color(frame(), at(3200, 3400, -400)));
	}

	@Test
	public void detailIsTileChunkOrCoarseByTheNearAndMediumDistances() throws Exception
	{
		start(FAR_NORTH);
		Point blue = at(3228, 3355, -400);
		host.run("config knownTileNearDistance 300");
		Color tile = color(frame(), blue);
		assertTrue(tile.toString(), tile.getBlue() > 2 * tile.getRed());
		// At near distance 0 the patch is drawn per chunk: it fills the east half of chunk 3216 to
		// 3231, 3344 to 3359, so red and blue mix with little green.
		host.run("config knownTileNearDistance 0");
		Color chunk = color(frame(), blue);
		assertTrue(chunk.toString(), chunk.getRed() > 2 * chunk.getGreen() && chunk.getBlue() > 2 * chunk.getGreen());
		host.run("config knownTileMediumDistance 1");
		Color coarse = color(frame(), blue);
		assertTrue(coarse.toString(), coarse.getRed() > 2 * coarse.getBlue());
	}

	@Test
	public void drawsNothingUnderAnotherWorldView() throws Exception
	{
		start(FAR_NORTH);
		Scene scene = client.getScene();
		Point red = at(3200, 3400, -400);
		ByteBuffer pixel = BufferUtils.createByteBuffer(4);
		// A scene reporting world view 1 is drawn first and the red read straight after must be 0;
		// the host's real scene then gives red over 120.
		client.getDrawCallbacks().preSceneDraw(new Scene(scene.getTiles(), scene.getBaseX(), scene.getBaseY())
		{
			@Override
			public int getWorldViewId()
			{
				return 1;
			}
		});
		// GL counts rows from the bottom, so the canvas y is flipped.
		GL11.glReadPixels(red.getX(), client.getViewportHeight() - 1 - red.getY(), 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
		assertEquals(0, pixel.get(0));
		client.getDrawCallbacks().preSceneDraw(scene);
		GL11.glReadPixels(red.getX(), client.getViewportHeight() - 1 - red.getY(), 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
		assertTrue((pixel.get(0) & 255) > 120);
	}

	@Test
	public void townNamesFloatOverTheirTownsLargerUnderTheMouse() throws Exception
	{
		start("login 301 3222 3218");
		Point varrock = at(3213, 3424, -1000);
		int width = labelWidth(frame(), varrock);
		assertTrue("Varrock is " + width + " pixels wide", width > 60);
		// The mouse 8 pixels above the baseline should widen Varrock's label by more than 8
		// pixels.
		host.run("mouse " + varrock.getX() + " " + (varrock.getY() - 8));
		assertTrue(labelWidth(frame(), varrock) > width + 8);
		host.run("config distantGielinorTownNames false");
		assertEquals(0, labelWidth(frame(), varrock));
	}

	// The width of what is drawn on the rows of a label whose baseline is at that point
	private static int labelWidth(BufferedImage image, Point point)
	{
		int left = image.getWidth();
		int right = -1;
		// Scans 30 rows above to 11 below the baseline and 100 pixels either side; any non-black
		// pixel counts, and nothing drawn gives 0.
		for (int y = Math.max(0, point.getY() - 30); y < Math.min(image.getHeight(), point.getY() + 12); y++)
		{
			for (int x = Math.max(0, point.getX() - 100); x < Math.min(image.getWidth(), point.getX() + 100); x++)
			{
				if ((image.getRGB(x, y) & 0xffffff) != 0)
				{
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		return right < 0 ? 0 : right - left;
	}
}
