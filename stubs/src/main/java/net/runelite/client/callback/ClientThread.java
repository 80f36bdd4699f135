// Stand-in for RuneLite's ClientThread: runs work on the thread of the stand-in host's game loop.
package net.runelite.client.callback;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ClientThread
{
	private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
	private volatile Thread thread;

	public void invoke(Runnable runnable)
	{
		if (Thread.currentThread() == thread)
		{
			runnable.run();
		}
		else
		{
			queue.add(runnable);
		}
	}

	// The stand-in host's part: the calling thread becomes the client thread and runs what is queued
	public void runQueued()
	{
		thread = Thread.currentThread();
		for (Runnable runnable = queue.poll(); runnable != null; runnable = queue.poll())
		{
			runnable.run();
		}
	}
}
