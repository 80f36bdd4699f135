package com.example.essentialsplus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;

/**
 * The plugin as the stand-in host starts it, with what the host prints.
 */
public final class TestHost
{
	public static final Path DATA = RuneLite.RUNELITE_DIR.toPath().resolve("plugin-data").resolve("essentialsplus");
	private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
	private static final PrintStream CONSOLE = System.out;

	static
	{
		// Output still goes to the console and is also kept, so run can return what its commands
		// printed.
		System.setOut(new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				OUTPUT.write(b);
				CONSOLE.write(b);
			}
		}, true));
	}

	private final RuneLite host;

	private TestHost(RuneLite host)
	{
		this.host = host;
	}

	// A new start of the plugin; a clean one forgets all that earlier starts saved
	public static TestHost start(boolean clean) throws Exception
	{
		if (clean && Files.exists(DATA))
		{
			try (Stream<Path> files = Files.walk(DATA))
			{
				// Deepest paths first, so each directory is empty before it is deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		return new TestHost(RuneLite.start());
	}

	public <T> T get(Class<T> type)
	{
		// The injector of the first loaded plugin, which must be this one.
		return host.getPlugins().get(0).getInjector().getInstance(type);
	}

	// Runs the commands and returns what they printed, once the window has caught up
	public String run(String... commands) throws Exception
	{
		int from = OUTPUT.toString().length();
		host.run(commands);
		// An empty task that returns only after everything queued on the Swing thread before it
		// has run.
		SwingUtilities.invokeAndWait(() ->
		{
		});
		return OUTPUT.toString().substring(from);
	}
}
