// Stand-in for RuneLite's Perspective, with the stand-in's one camera: it looks north at the player from the south and
// above, in local units (x east, y height with negative up, z north), as the GPU plugin's worldProj has it.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

public final class Perspective
{
	public static final int LOCAL_COORD_BITS = 7;
	public static final int LOCAL_TILE_SIZE = 1 << LOCAL_COORD_BITS;

	private static final float EYE_HEIGHT = 5600;
	private static final float EYE_BEHIND = 2600;
	private static final float LOOK_AHEAD = 8000;
	private static final float NEAR = 50;
	private static final float FAR = 100_000;

	private Perspective()
	{
	}

	// The camera as a column-major projection times view matrix
	public static float[] camera(Client client)
	{
		LocalPoint player = client.getLocalPlayer().getLocalLocation();
		float eyeX = player.getX();
		float eyeY = -EYE_HEIGHT;
		float eyeZ = player.getY() - EYE_BEHIND;
		float length = (float) Math.hypot(EYE_HEIGHT, LOOK_AHEAD);
		float forwardY = EYE_HEIGHT / length;
		float forwardZ = LOOK_AHEAD / length;
		float focal = (float) (1 / Math.tan(Math.toRadians(30)));
		float aspect = (float) client.getViewportWidth() / client.getViewportHeight();
		float depthScale = (FAR + NEAR) / (NEAR - FAR);
		float depthOffset = 2 * FAR * NEAR / (NEAR - FAR);
		// View rows: right (east), up (-forwardZ, forwardY) and back (-forward)
		float[][] view = {
			{1, 0, 0, -eyeX},
			{0, -forwardZ, forwardY, forwardZ * eyeY - forwardY * eyeZ},
			{0, -forwardY, -forwardZ, forwardY * eyeY + forwardZ * eyeZ}
		};
		float[] matrix = new float[16];
		for (int column = 0; column < 4; column++)
		{
			matrix[column * 4] = focal / aspect * view[0][column];
			matrix[column * 4 + 1] = focal * view[1][column];
			matrix[column * 4 + 2] = depthScale * view[2][column] + (column == 3 ? depthOffset : 0);
			matrix[column * 4 + 3] = -view[2][column];
		}
		return matrix;
	}

	public static Point localToCanvas(Client client, LocalPoint point, int plane, int zOffset)
	{
		int sceneX = point.getX() >> LOCAL_COORD_BITS;
		int sceneY = point.getY() >> LOCAL_COORD_BITS;
		boolean inScene = sceneX >= 0 && sceneY >= 0 && sceneX < Constants.SCENE_SIZE && sceneY < Constants.SCENE_SIZE;
		float x = point.getX();
		float y = (inScene ? client.getTileHeights()[plane][sceneX][sceneY] : 0) - zOffset;
		float z = point.getY();
		float[] m = camera(client);
		float clipX = m[0] * x + m[4] * y + m[8] * z + m[12];
		float clipY = m[1] * x + m[5] * y + m[9] * z + m[13];
		float clipW = m[3] * x + m[7] * y + m[11] * z + m[15];
		if (clipW <= 0)
		{
			return null;
		}
		return new Point(
			client.getViewportXOffset() + Math.round((clipX / clipW + 1) / 2 * client.getViewportWidth()),
			client.getViewportYOffset() + Math.round((1 - clipY / clipW) / 2 * client.getViewportHeight()));
	}
}
