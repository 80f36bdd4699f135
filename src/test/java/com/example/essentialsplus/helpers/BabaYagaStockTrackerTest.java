/*
 * Runs BabaYagaStockTracker inside the host: each test declares worlds 301 to 305, logs in at some
 * of them, posts a shop container with two counts through "shop a b", and checks the tracker's
 * competitor streak and target, its next-best world and the HTML of its window. Each test starts
 * its own host and the @After method quits it.
 */
package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.essentialsplus.TestHost;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class BabaYagaStockTrackerTest
{
	private TestHost host;
	private BabaYagaStockTracker tracker;

	@After
	public void quit() throws Exception
	{
		host.run("quit");
	}

	private void start(String... commands) throws Exception
	{
		host = TestHost.start(true);
		// All five are members worlds, so the tracker has 301 to 305 to step through and wrap
		// around.
		host.run("world 301 MEMBERS", "world 302 MEMBERS", "world 303 MEMBERS", "world 304 MEMBERS", "world 305 MEMBERS");
		host.run(commands);
		tracker = host.get(BabaYagaStockTracker.class);
	}

	private int next()
	{
		return tracker.getNextBestWorld(System.currentTimeMillis()).world;
	}

	@Test
	public void detectionOnlyOnTheFirstShopCheckAfterLandingAndPastEachThreshold() throws Exception
	{
		// The first check after landing on 301 shows 250 and 250, and a second check of 10 and 10
		// on the same visit still leaves the streak at 0.
		start("login 301 2100 3860", "wait 1", "shop 250 250", "shop 10 10");
		assertEquals(0, tracker.getCompetitorStreak());
		// With both thresholds at 100, counts of 151 and 250 at 302 leave the streak at 0, while
		// 250 and 150 at 303 raise it to 1.
		host.run("config babaYagaCompetitorSoulThreshold 100", "config babaYagaCompetitorAstralThreshold 100",
			"login 302 2100 3860", "wait 1", "shop 151 250");
		assertEquals(0, tracker.getCompetitorStreak());
		host.run("login 303 2100 3860", "wait 1", "shop 250 150");
		assertEquals(1, tracker.getCompetitorStreak());
		// With detection off, even an empty shop at 304 leaves the streak at 1.
		host.run("config babaYagaCompetitorDetection false", "login 304 2100 3860", "wait 1", "shop 0 0");
		assertEquals(1, tracker.getCompetitorStreak());
	}

	@Test
	public void streakFlagsAndTargetsWrapAroundTheWorldList() throws Exception
	{
		// A detection at 304 is expected to target 301, reached by wrapping past 305.
		start("login 304 2100 3860", "wait 1", "shop 90 250");
		assertEquals(301, tracker.getCompetitorTargetWorld());
		assertTrue(tracker.renderWindowHtml(System.currentTimeMillis()).contains("<nobr>305</nobr></font></a></td><td><a href=\"essentialsplus-hop:305\"><font color=\"#777777\">90</font>"));
		host.run("login 301 2100 3860", "wait 1", "shop 90 250");
		assertEquals(2, tracker.getCompetitorStreak());
		assertEquals(304, tracker.getCompetitorTargetWorld());
	}

	@Test
	public void recommendsTheNextFullWorldAboveElseWrapsElseTheBestScore() throws Exception
	{
		// With 302 and 304 at 250 each and 303 at 100, standing at 303 gives 304, the next full
		// world above; from 305 nothing full lies above, so the choice wraps to 302.
		start("config babaYagaCompetitorDetection false", "login 302 0 0", "shop 250 250", "login 304 0 0", "shop 250 250",
			"login 303 0 0", "shop 100 100");
		assertEquals(304, next());
		host.run("login 305 0 0");
		assertEquals(302, next());
		host.run("shop 250 250", "login 304 0 0", "shop 100 100", "login 302 0 0", "shop 200 200", "login 303 0 0");
		assertEquals(305, next());
		// With no world left at 250, 302's 200 beats 305's 150 and 304's 100.
		host.run("login 305 0 0", "shop 150 150", "login 303 0 0");
		assertEquals(302, next());
		assertTrue(tracker.getNextBestWorld(System.currentTimeMillis()).buttonLabel().startsWith("Hop next best: 302"));
	}

	@Test
	public void estimatesRestockOverTimeUpToTheCap() throws Exception
	{
		start("config babaYagaCompetitorDetection false", "login 302 0 0", "shop 100 100", "login 301 0 0");
		long now = System.currentTimeMillis();
		String html = tracker.renderWindowHtml(now);
		assertTrue(html, html.contains(">100</font>") && !html.contains(">~1"));
		// A minute on, one count is estimated up by 10 and the other by 6, each marked with a
		// leading tilde.
		html = tracker.renderWindowHtml(now + 60_000);
		assertTrue(html, html.contains(">~110</font>") && html.contains(">~106</font>"));
		// After an hour both show 250, green and without a tilde, so the estimate stops at that
		// cap.
		html = tracker.renderWindowHtml(now + 3_600_000);
		assertTrue(html, html.contains("<font color=\"#55E555\">250</font></a></td><td><a href=\"essentialsplus-hop:302\"><font color=\"#55E555\">250</font>"));
	}

	@Test
	public void invalidHistoryEntriesAreDroppedOnLoad() throws Exception
	{
		Files.createDirectories(TestHost.DATA);
		// World 301 should survive with one cell shown as a grey dash, while 302, the key -3 and
		// the null 304 are dropped.
		Files.writeString(TestHost.DATA.resolve("baba-yaga-stock.json"), "{\"worlds\":{"
			+ "\"301\":{\"soul\":{\"count\":300,\"observedAt\":5},\"astral\":{\"count\":100,\"observedAt\":1000}},"
			+ "\"302\":{\"soul\":{\"count\":10,\"observedAt\":0}},\"-3\":{\"lastVisitedAt\":5},\"304\":null}}");
		host = TestHost.start(false);
		String html = host.get(BabaYagaStockTracker.class).renderWindowHtml(System.currentTimeMillis());
		assertTrue(html, html.contains("<nobr>301</nobr>") && html.contains("<font color=\"#666666\">—</font>"));
		assertFalse(html.contains("302") || html.contains("-3") || html.contains("304"));
	}
}
