/*
 * Runs the whole plugin through TestHost's text commands (world, login, wait, shop, total, config,
 * quit) and checks the Baba Yaga features from outside. The checks cover the saved JSON history,
 * the stock window's text and links, hops, chat lines and the world list. start(n) begins each
 * test from an emptied data directory with worlds 301 up to 300 + n, all MEMBERS. The helpers find
 * the window among the open frames by the tracker's WINDOW_KEY name, and after each test the host
 * quits and no such frame may stay visible.
 */
package com.example.essentialsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.essentialsplus.helpers.BabaYagaStockTracker;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import net.runelite.api.Client;
import org.junit.After;
import org.junit.Test;

public class BabaYagaJobsTest
{
	/**
	 * The tracker's saved history, inside the directory that TestHost.start(true) deletes.
	 */
	private static final Path HISTORY = TestHost.DATA.resolve("baba-yaga-stock.json");
	private TestHost host;

	// The window closes with the plugin, even when a refresh is still queued for it
	@After
	public void quit() throws Exception
	{
		// The sleep keeps the Swing thread busy, so refreshes from the wait tick queue behind it.
		// shutDown's dispose must still end up last.
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
		});
		host.run("wait 1", "quit");
		for (Frame frame : Frame.getFrames())
		{
			assertFalse(BabaYagaStockTracker.WINDOW_KEY.equals(frame.getName()) && frame.isVisible());
		}
	}

	private TestHost start(int worlds) throws Exception
	{
		host = TestHost.start(true);
		// For example, start(3) adds 301, 302 and 303.
		for (int world = 301; world < 301 + worlds; world++)
		{
			host.run("world " + world + " MEMBERS");
		}
		return host;
	}

	private static JEditorPane window()
	{
		for (Frame frame : Frame.getFrames())
		{
			if (BabaYagaStockTracker.WINDOW_KEY.equals(frame.getName()) && frame.isVisible())
			{
				// Relies on the frame's layout: a scroll pane as the first content component, with
				// the editor pane as its view.
				return (JEditorPane) ((JScrollPane) ((JFrame) frame).getContentPane().getComponent(0)).getViewport().getView();
			}
		}
		throw new AssertionError("the stock window is not open");
	}

	private static String windowText() throws Exception
	{
		JEditorPane pane = window();
		return pane.getDocument().getText(0, pane.getDocument().getLength());
	}

	private String click(String link, HyperlinkEvent.EventType type) throws Exception
	{
		JEditorPane pane = window();
		// Fires the event on the Swing thread as the pane would, then waits one tick so a hop
		// queued on the client thread has run. Returns what that printed.
		SwingUtilities.invokeAndWait(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, type, null, link)));
		return host.run("wait 1");
	}

	@Test
	public void recordsStockAndVisitsSavesThemAndPausesWhenOff() throws Exception
	{
		// Both the stock read on 301 and the plain visit to 302 must be saved. The second host
		// starts without cleaning, so its table comes from the file.
		start(3).run("login 301 2100 3860", "wait 1", "shop 240 220", "login 302 2100 3860", "wait 1");
		String json = Files.readString(HISTORY);
		assertTrue(json, json.contains("\"301\":{\"astral\":{\"count\":220") && json.contains("\"soul\":{\"count\":240"));
		assertTrue(json, json.contains("\"302\":{\"lastVisitedAt\""));
		host.run("quit");
		host = TestHost.start(false);
		String html = host.get(BabaYagaStockTracker.class).renderWindowHtml(System.currentTimeMillis());
		assertTrue(html.contains("<nobr>301</nobr>") && html.contains("<nobr>302</nobr>"));
		// With the tracker option off, a shop on 303 must leave no trace in the file.
		host.run("config babaYagaStockTracker false", "login 303 2100 3860", "wait 1", "shop 250 250");
		assertFalse(Files.readString(HISTORY).contains("\"303\""));
	}

	@Test
	public void shopOpensTheWindowWhichRefreshesEveryTick() throws Exception
	{
		start(3).run("login 301 2100 3860", "wait 1", "shop 250 250");
		String text = windowText();
		assertTrue(text, text.contains("301") && text.contains("250") && text.contains("Skip 5") && text.contains("yellow = current"));
		assertEquals("Baba Yaga stock", ((Frame) SwingUtilities.getWindowAncestor(window())).getTitle());
		// The two-tick wait lets the tick refresh show the new world.
		host.run("login 302 2100 3860", "wait 2");
		assertTrue(windowText().contains("302"));
	}

	@Test
	public void worldLinksAndNextBestButtonHop() throws Exception
	{
		start(3).run("login 302 2100 3860", "wait 1", "shop 250 250", "login 301 2100 3860", "wait 1", "shop 250 250");
		BabaYagaStockTracker.NextWorldRecommendation next = host.get(BabaYagaStockTracker.class).getNextBestWorld(System.currentTimeMillis());
		assertEquals(302, next.world);
		assertTrue(windowText().contains("Hop next full: 302"));
		// Hovering the next-best link sets its tooltip. Clicking 303, which isn't next-best, still
		// hops.
		click("essentialsplus-hop:302", HyperlinkEvent.EventType.ENTERED);
		assertEquals(next.tooltip(), window().getToolTipText());
		assertTrue(click("essentialsplus-hop:302", HyperlinkEvent.EventType.ACTIVATED).contains("hopping to world 302"));
		assertEquals(302, host.get(Client.class).getWorld());
		click("essentialsplus-hop:303", HyperlinkEvent.EventType.ACTIVATED);
		assertEquals(303, host.get(Client.class).getWorld());
	}

	@Test
	public void skipFiveHopsPastFiveWorlds() throws Exception
	{
		// From 301 among worlds 301 to 308, skip-5 is expected to land on 307.
		start(8).run("login 301 2100 3860", "wait 1", "shop 250 250");
		assertTrue(click("essentialsplus-hop:skip-5", HyperlinkEvent.EventType.ACTIVATED).contains("hopping to world 307"));
		assertEquals(307, host.get(Client.class).getWorld());
	}

	@Test
	public void competitorStreakStartsWithChatAndEndsOnAStockedWorld() throws Exception
	{
		start(5).run("login 301 2100 3860", "wait 1", "shop 250 250", "login 302 2100 3860", "wait 1");
		// The shop on 302 shows 90 Soul, so only Soul is named as left; Astral, still at 250, is
		// not.
		String chat = host.run("shop 90 250");
		assertTrue(chat, chat.contains("[chat] Baba Yaga: a competitor has been on world 302 (only 90 Soul left). Streak 1, 1 world flagged, target world 304."));
		BabaYagaStockTracker tracker = host.get(BabaYagaStockTracker.class);
		assertEquals("Hop next full: 304 (250/250) [Streak 1]", tracker.getNextBestWorld(System.currentTimeMillis()).buttonLabel());
		chat = host.run("login 304 2100 3860", "wait 1", "shop 250 250");
		assertTrue(chat, chat.contains("[chat] Baba Yaga: world 304 is stocked, competitor streak of 1 ended."));
		assertEquals(0, tracker.getCompetitorStreak());
	}

	@Test
	public void worldListIsTheCurrentKindAndSkipsWorldsMissingTheTotal() throws Exception
	{
		// 303 is a skill-total world needing 2000, and 304 is a PVP world. With the total lowered
		// to 1500, 303 should show in red and stay out of the ordered list, while 304 is of
		// another kind.
		start(2).run("world 303 MEMBERS,SKILL_TOTAL 2000 skill total", "world 304 PVP", "total 2200",
			"login 303 2100 3860", "wait 1", "shop 250 250", "login 302 2100 3860", "shop 100 100", "total 1500", "login 301 2100 3860", "wait 1");
		BabaYagaStockTracker tracker = host.get(BabaYagaStockTracker.class);
		assertEquals(Arrays.asList(301, 302), tracker.getOrderedWorldsList());
		long now = System.currentTimeMillis();
		assertTrue(tracker.renderWindowHtml(now).contains("<font color=\"#FF5555\"><nobr>303</nobr>"));
		assertEquals(302, tracker.getNextBestWorld(now).world);
	}

	@Test
	public void clearCommandEmptiesTheTable() throws Exception
	{
		start(2).run("login 301 2100 3860", "wait 1", "shop 250 250");
		assertTrue(host.run("::babayaga clear").contains("[chat] Baba Yaga stock history cleared."));
		assertTrue(windowText().contains("No worlds recorded yet"));
		assertFalse(Files.readString(HISTORY).contains("301"));
	}
}
