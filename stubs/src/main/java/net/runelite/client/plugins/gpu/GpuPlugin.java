// Stand-in for RuneLite's GPU plugin: a hidden GLFW window with an OpenGL 3.3 core context and a world program whose
// worldProj is the stand-in's camera, depth reversed as the GPU plugin has it. It draws nothing of the game.
package net.runelite.client.plugins.gpu;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import net.runelite.api.Client;
import net.runelite.api.Perspective;
import net.runelite.api.Scene;
import net.runelite.api.hooks.DrawCallbacks;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

public class GpuPlugin implements DrawCallbacks
{
	private static final String VERTEX_SHADER = "#version 330 core\n"
		+ "layout(location=0) in vec3 position;\n"
		+ "uniform mat4 worldProj;\n"
		+ "void main(){ gl_Position=worldProj*vec4(position,1.0); }\n";
	private static final String FRAGMENT_SHADER = "#version 330 core\n"
		+ "out vec4 color;\n"
		+ "void main(){ color=vec4(0.0); }\n";

	private final Client client;
	private final long window;
	private final int program;
	private final int worldProjLocation;

	/**
	 * The window and context are made in the constructor, whereas RuneLite's GPU plugin makes them
	 * in startUp on the client thread.
	 */
	public GpuPlugin(Client client)
	{
		this.client = client;
		if (!GLFW.glfwInit())
		{
			throw new IllegalStateException("GLFW could not start");
		}
		GLFW.glfwDefaultWindowHints();
		GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
		window = GLFW.glfwCreateWindow(client.getViewportWidth(), client.getViewportHeight(), "GPU", 0, 0);
		if (window == 0)
		{
			throw new IllegalStateException("No OpenGL 3.3 core context");
		}
		GLFW.glfwMakeContextCurrent(window);
		GL.createCapabilities();
		program = GL33C.glCreateProgram();
		attach(GL33C.GL_VERTEX_SHADER, VERTEX_SHADER);
		attach(GL33C.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		GL33C.glLinkProgram(program);
		worldProjLocation = GL33C.glGetUniformLocation(program, "worldProj");
		GL33C.glViewport(0, 0, client.getViewportWidth(), client.getViewportHeight());
		GL33C.glDepthRange(1, 0);
	}

	/**
	 * Compile and link status go unchecked here, unlike RuneLite's GPU plugin, whose shader
	 * loading throws when either fails.
	 */
	private void attach(int type, String source)
	{
		int shader = GL33C.glCreateShader(type);
		GL33C.glShaderSource(shader, source);
		GL33C.glCompileShader(shader);
		GL33C.glAttachShader(program, shader);
	}

	@Override
	public void preSceneDraw(Scene scene)
	{
		GL33C.glUseProgram(program);
		GL33C.glUniformMatrix4fv(worldProjLocation, false, Perspective.camera(client));
		GL33C.glClearColor(0, 0, 0, 1);
		GL33C.glClearDepth(0);
		GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
		GL33C.glEnable(GL33C.GL_DEPTH_TEST);
	}

	// The stand-in host's part: the drawn pixels, top row first
	public BufferedImage readPixels()
	{
		int width = client.getViewportWidth();
		int height = client.getViewportHeight();
		ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
		GL33C.glFinish();
		GL33C.glReadPixels(0, 0, width, height, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int i = (y * width + x) * 4;
				image.setRGB(x, height - 1 - y, (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255);
			}
		}
		return image;
	}

	public void destroy()
	{
		GL33C.glDeleteProgram(program);
		GL.setCapabilities(null);
		GLFW.glfwMakeContextCurrent(0);
		GLFW.glfwDestroyWindow(window);
	}
}
