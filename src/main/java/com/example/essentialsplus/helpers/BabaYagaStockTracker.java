/*
 * Keeps a per-world record of Baba Yaga's soul and astral rune stock, estimates how far each world
 * has restocked since it was last read, and recommends which world to hop to next. onGameTick
 * notices arrival on a new world and re-arms a one-shot check. onItemContainerChanged then reads
 * the shop contents, compares them with the estimate to spot a competitor streak, and records what
 * it saw. The shared worlds map and streak fields are mutated under this object's monitor, and
 * each mutation is written to a JSON file by persistLocked. renderWindowHtml, getNextBestWorld and
 * skipWorlds read and update the same map to drive an HTML window with hop links.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance, so the event handlers and whatever renders the window see the same map and
 * streak state.
 */
@Singleton
public class BabaYagaStockTracker
{
	private static final Logger log = LoggerFactory.getLogger(BabaYagaStockTracker.class);
	public static final String WINDOW_KEY = "baba-yaga-stock";

	/**
	 * Upper bound for every stock value. It is enforced in the Observation constructor, in stockOf
	 * and in estimated, so no stored or estimated count exceeds 250.
	 */
	private static final int MAX_STOCK = 250;
	/**
	 * One soul rune is regained per full 6 seconds elapsed. An empty shop therefore needs 250 × 6
	 * s = 25 minutes to estimate as full.
	 */
	private static final long SOUL_RESTOCK_MILLIS = 6_000L;
	/**
	 * One astral rune is regained per full 9 seconds elapsed. From empty that is 250 × 9 s = 37.5
	 * minutes to full.
	 */
	private static final long ASTRAL_RESTOCK_MILLIS = 9_000L;
	/**
	 * Read by loadHistory and replaced wholesale by persistLocked. The temporary file used during
	 * a save is created in the same directory.
	 */
	private static final Path HISTORY_FILE = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data")
		.resolve("essentialsplus")
		.resolve("baba-yaga-stock.json");
	/**
	 * Container ids whose changes are treated as the shop's contents. Changes to any other
	 * container are ignored by onItemContainerChanged.
	 */
	private static final Set<Integer> BABA_YAGA_CONTAINERS = Set.of(
		418,
		419,
		608,
		609,
		707,
		708,
		709,
		710);

	private final Client client;
	private final EssentialsPlusConfig config;
	private final Gson gson;
	/**
	 * Maps world number to its stock record. Entries are created lazily with computeIfAbsent and
	 * are only touched while holding this object's lock. The whole map is serialized on each save.
	 */
	private final Map<Integer, WorldStock> worlds = new HashMap<>();
	/**
	 * World seen on the previous tick. -1 forces the next logged-in tick to count as a fresh
	 * arrival.
	 */
	private int lastVisitedWorld = -1;
	/**
	 * Number of consecutive first inspections that found a depleted shop. It grows by one per
	 * detection and returns to 0 when a good world is found, on skip or on clear.
	 */
	private int competitorStreak = 0;
	/**
	 * World that the last detection or streak jump points to, or -1 when there is none.
	 * getNextBestWorld recommends it while the streak is positive.
	 */
	private int competitorTargetWorld = -1;
	/**
	 * True from arrival on a world until the first accepted shop read there. It gates both
	 * competitor detection and streak reset.
	 */
	private boolean firstShopCheckPending = true;
	/**
	 * Supplies the preferred world order. The empty default makes getOrderedWorldsList fall back
	 * to the worlds already tracked.
	 */
	private Supplier<List<Integer>> eligibleWorldsSupplier = Collections::emptyList;

	private Supplier<Set<Integer>> worldsMissingSkillTotalSupplier = Collections::emptySet;

	/**
	 * May stay null. In that case onItemContainerChanged records everything but notifies no one.
	 */
	private CompetitorListener competitorListener;
	/**
	 * Defaults to a no-op so onItemContainerChanged can run it unconditionally.
	 */
	private Runnable shopOpenedListener = () -> {
	};

	/**
	 * Shields callers from a supplier that returns null. Every filter step can then call contains
	 * without a null check.
	 */
	private Set<Integer> worldsMissingSkillTotalRequirement()
	{
		Set<Integer> result = worldsMissingSkillTotalSupplier.get();
		return result == null ? Collections.emptySet() : result;
	}

	/**
	 * Font colours used in the rendered HTML for stock cells and world numbers.
	 */
	private static final String COLOR_FULL = "#55E555";
	private static final String COLOR_LOW = "#777777";
	private static final String COLOR_MID = "#FFB84D";
	private static final String COLOR_MUTED = "#666666";
	private static final String COLOR_CURRENT = "#FFE040";
	private static final String COLOR_LEVEL_REQUIREMENT = "#FF5555";

	@Inject
	public BabaYagaStockTracker(Client client, EssentialsPlusConfig config, Gson gson)
	{
		this.client = client;
		this.config = config;
		this.gson = gson;
	}

	public void setEligibleWorldsSupplier(Supplier<List<Integer>> supplier)
	{
		// A null supplier restores the empty default rather than being stored.
		eligibleWorldsSupplier = supplier == null ? Collections::emptyList : supplier;
	}

	public void setWorldsMissingSkillTotalSupplier(Supplier<Set<Integer>> supplier)
	{
		// A null supplier restores the empty default rather than being stored.
		worldsMissingSkillTotalSupplier = supplier == null ? Collections::emptySet : supplier;
	}

	public void setCompetitorListener(CompetitorListener listener)
	{
		this.competitorListener = listener;
	}

	public void setShopOpenedListener(Runnable listener)
	{
		// A null listener is replaced by a no-op, for the same reason as the field default.
		this.shopOpenedListener = listener == null ? () -> {
		} : listener;
	}

	public synchronized int getCompetitorStreak()
	{
		return competitorStreak;
	}

	public synchronized int getCompetitorTargetWorld()
	{
		return competitorTargetWorld;
	}

	public synchronized void setCompetitorStreak(int streak)
	{
		// Negative values are clamped to 0, so a positive streak always means a detection is
		// active.
		competitorStreak = Math.max(0, streak);
	}

	/**
	 * Builds the world order from the supplier, or from tracked worlds sorted by number when the
	 * supplier gives nothing. It then drops worlds missing the skill total and makes sure the
	 * current world is present. Example: supplier empty, tracked {330, 302, 420}, 420 missing
	 * skill total, logged into 360 gives [302, 330, 360].
	 */
	public synchronized List<Integer> getOrderedWorldsList()
	{
		List<Integer> list = new ArrayList<>();
		if (eligibleWorldsSupplier != null) {
			List<Integer> supplied = eligibleWorldsSupplier.get();
			if (supplied != null && !supplied.isEmpty()) {
				list.addAll(supplied);
			}
		}
		if (list.isEmpty()) {
			List<Integer> tracked = new ArrayList<>(worlds.keySet());
			tracked.sort(Integer::compareTo);
			list.addAll(tracked);
		}
		Set<Integer> worldsMissingSkillTotal = worldsMissingSkillTotalRequirement();
		list.removeIf(worldsMissingSkillTotal::contains);
		// The current world is only added when logged in. Adding it re-sorts the whole list
		// numerically, which discards any custom supplied order.
		int cur = client.getGameState() == GameState.LOGGED_IN ? client.getWorld() : -1;
		if (cur > 0 && !list.contains(cur)) {
			list.add(cur);
			list.sort(Integer::compareTo);
		}
		return list;
	}

	/**
	 * A missing file leaves the in-memory map untouched. The map is only cleared after the JSON
	 * has parsed, so a read or parse failure keeps the existing map. Entries with a non-positive
	 * world, or with nothing valid left, are not loaded.
	 */
	public synchronized void loadHistory()
	{
		if (!Files.exists(HISTORY_FILE)) {
			return;
		}

		try {
			History history = gson.fromJson(Files.readString(HISTORY_FILE, StandardCharsets.UTF_8), History.class);
			worlds.clear();
			if (history == null || history.worlds == null) {
				return;
			}
			for (Map.Entry<Integer, WorldStock> entry : history.worlds.entrySet()) {
				WorldStock stock = entry.getValue();
				if (entry.getKey() == null || entry.getKey() <= 0 || stock == null) {
					continue;
				}
				stock.astral = valid(stock.astral);
				stock.soul = valid(stock.soul);
				// Raises lastVisitedAt to at least the newest surviving observation time, so the
				// table never shows a visit older than a shop read.
				stock.lastVisitedAt = Math.max(stock.lastVisitedAt, Math.max(observedAt(stock.astral), observedAt(stock.soul)));
				if (!stock.isEmpty()) {
					worlds.put(entry.getKey(), stock);
				}
			}
		} catch (IOException | RuntimeException ex) {
			log.warn("Unable to load Baba Yaga stock history", ex);
		}
	}

	@Subscribe
	public void onItemContainerChanged(ItemContainerChanged event)
	{
		if (!config.babaYagaStockTracker()
			|| client.getGameState() != GameState.LOGGED_IN
			|| !BABA_YAGA_CONTAINERS.contains(event.getContainerId()))
		{
			return;
		}

		ItemContainer container = event.getItemContainer();
		int world = client.getWorld();
		if (container == null || container.getItems() == null || world <= 0)
		{
			return;
		}

		Item[] items = container.getItems();
		long now = System.currentTimeMillis();

		// Detection only happens on the first shop inspection after landing on a world.
		boolean isFirstInspection = firstShopCheckPending;
		firstShopCheckPending = false;

		boolean trackAstral = config.babaYagaTrackAstral();
		boolean trackSoul = config.babaYagaTrackSoul();
		int actualAstral = stockOf(items, 9075); // astral rune
		int actualSoul = stockOf(items, 566); // soul rune

		// These values are captured inside the lock so the listener can be called after the lock
		// is released.
		CompetitorListener listenerToNotify = null;
		int streakForNotification = 0;
		int flaggedForNotification = 0;
		int targetForNotification = -1;
		boolean streakResetNotification = false;
		int previousStreakForNotification = 0;
		boolean soulDepletedForNotification = false;
		boolean astralDepletedForNotification = false;

		synchronized (this) {
			WorldStock stock = worlds.get(world);
			// A world with no reading is assumed full. Example: soul read as 120 sixty seconds ago
			// gives an expected 120 + 60/6 = 130.
			int expectedSoul = stock != null && stock.soul != null ? estimated(stock.soul, SOUL_RESTOCK_MILLIS, now) : MAX_STOCK;
			int expectedAstral = stock != null && stock.astral != null ? estimated(stock.astral, ASTRAL_RESTOCK_MILLIS, now) : MAX_STOCK;

			// Thresholds are clamped to 1..250, so even a config value of 0 needs at least one
			// missing rune to count.
			int soulThreshold = Math.max(1, Math.min(MAX_STOCK, config.babaYagaCompetitorSoulThreshold()));
			int astralThreshold = Math.max(1, Math.min(MAX_STOCK, config.babaYagaCompetitorAstralThreshold()));

			// The deficit is measured against the estimate, not against 250. Example: expected
			// 250, actual 180, threshold 50 gives a deficit of 70, which is at least 50, so soul
			// is flagged.
			boolean competitorSoul = trackSoul && (expectedSoul - actualSoul) >= soulThreshold;
			boolean competitorAstral = trackAstral && (expectedAstral - actualAstral) >= astralThreshold;

			boolean competitorDetected = isFirstInspection && config.babaYagaCompetitorDetection() && (competitorSoul || competitorAstral);

			if (competitorDetected) {
				// A competitor has stripped this world. Increase our streak and jump deeper into the world list.
				competitorStreak++;

				// Calling the synchronized list builder here is fine because Java monitors are
				// re-entrant.
				List<Integer> worldList = getOrderedWorldsList();
				if (!worldList.isEmpty()) {
					int currentIndex = worldList.indexOf(world);
					if (currentIndex < 0) {
						currentIndex = 0;
					}
					int n = worldList.size();
					// Example: streak 3, ten worlds, current at index 8. Indices 9, 0 and 1 are
					// flagged and the target is index (8 + 3 + 1) % 10 = 2. The flag count is
					// capped at n − 1, so a long streak cannot flag the same world twice.
					int actualFlagCount = Math.min(competitorStreak, n - 1);

					// Flag the worlds preceding the target world as contested.
					// Depleted runes take the observed count; untracked ones without a record start as full.
					for (int step = 1; step <= actualFlagCount; step++) {
						int flaggedWorld = worldList.get((currentIndex + step) % n);
						WorldStock flaggedStock = worlds.computeIfAbsent(flaggedWorld, ignored -> new WorldStock());
						// Flagged worlds get a visit time of now even though they were not
						// visited. The table will show them as "just now".
						flaggedStock.lastVisitedAt = now;
						if (trackSoul) {
							if (competitorSoul) {
								flaggedStock.soul = new Observation(actualSoul, now);
							} else if (flaggedStock.soul == null) {
								flaggedStock.soul = new Observation(MAX_STOCK, now);
							}
						}
						if (trackAstral) {
							if (competitorAstral) {
								flaggedStock.astral = new Observation(actualAstral, now);
							} else if (flaggedStock.astral == null) {
								flaggedStock.astral = new Observation(MAX_STOCK, now);
							}
						}
					}

					// The target is the first world after the flagged run, wrapping around the
					// list.
					int targetIndex = (currentIndex + actualFlagCount + 1) % n;
					competitorTargetWorld = worldList.get(targetIndex);
					flaggedForNotification = actualFlagCount;
					targetForNotification = competitorTargetWorld;
				} else {
					competitorTargetWorld = -1;
				}

				// Record the actual depleted stock of the landing world.
				WorldStock curStock = worlds.computeIfAbsent(world, ignored -> new WorldStock());
				curStock.lastVisitedAt = now;
				if (trackSoul) {
					curStock.soul = new Observation(actualSoul, now);
				}
				if (trackAstral) {
					curStock.astral = new Observation(actualAstral, now);
				}

				// Saved while still holding the lock, then the notification fields are copied for
				// use after the block.
				persistLocked();
				listenerToNotify = competitorListener;
				streakForNotification = competitorStreak;
				soulDepletedForNotification = competitorSoul;
				astralDepletedForNotification = competitorAstral;
			} else {
				// If we landed on a fresh world and previously had a competitor streak, check if the streak ended.
				if (isFirstInspection && competitorStreak > 0) {
					// The streak ends only when every tracked rune looks healthy: at least 200, or
					// within 10 of the estimate. Example: expected 250, actual 241 is good; actual
					// 230 is not. Untracked runes always count as good.
					boolean goodSoul = !trackSoul || (actualSoul >= 200 || actualSoul >= (expectedSoul - 10));
					boolean goodAstral = !trackAstral || (actualAstral >= 200 || actualAstral >= (expectedAstral - 10));
					if (goodSoul && goodAstral) {
						previousStreakForNotification = competitorStreak;
						competitorStreak = 0;
						competitorTargetWorld = -1;
						streakResetNotification = true;
						listenerToNotify = competitorListener;
					}
				}

				// This records the exact reading whether or not this was the first inspection. The
				// estimate restarts from this count and time.
				WorldStock curStock = worlds.computeIfAbsent(world, ignored -> new WorldStock());
				curStock.lastVisitedAt = now;
				if (trackSoul) {
					curStock.soul = new Observation(actualSoul, now);
				}
				if (trackAstral) {
					curStock.astral = new Observation(actualAstral, now);
				}
				persistLocked();
			}
		}

		// Runs outside the lock so listener code cannot deadlock with other synchronized calls. A
		// positive streakForNotification only occurs when a detection happened in this call.
		if (listenerToNotify != null) {
			if (streakResetNotification) {
				listenerToNotify.onStreakReset(world, previousStreakForNotification);
			} else if (streakForNotification > 0) {
				listenerToNotify.onCompetitorDetected(
					world, streakForNotification, flaggedForNotification, actualSoul, actualAstral,
					soulDepletedForNotification, astralDepletedForNotification, targetForNotification);
			}
		}

		// Runs after every accepted shop read, not only the first one on a world.
		shopOpenedListener.run();
	}

	/**
	 * Detects world changes once per tick. While tracking is off or the client is logged out, the
	 * state is reset so the next logged-in tick counts as a new arrival.
	 */
	@Subscribe
	public void onGameTick(GameTick event)
	{
		if (!config.babaYagaStockTracker() || client.getGameState() != GameState.LOGGED_IN)
		{
			lastVisitedWorld = -1;
			firstShopCheckPending = true;
			return;
		}

		int world = client.getWorld();
		if (world <= 0 || world == lastVisitedWorld)
		{
			return;
		}

		lastVisitedWorld = world;
		// Re-arm the first-inspection detection for the new world.
		firstShopCheckPending = true;
		long now = System.currentTimeMillis();
		synchronized (this)
		{
			// Creates a record on arrival even before the shop is opened. Such an entry has no
			// observations, so it shows dashes in the table and is skipped by getNextBestWorld.
			WorldStock stock = worlds.computeIfAbsent(world, ignored -> new WorldStock());
			stock.lastVisitedAt = now;
			persistLocked();
		}
	}

	/**
	 * Renders every tracked world sorted by number, with estimated stock, colouring and hop links.
	 * A footer holds the recommendation button, the skip links and the legend. now is passed in so
	 * a single timestamp drives every estimate in one render.
	 */
	public synchronized String renderWindowHtml(long now)
	{
		List<Map.Entry<Integer, WorldStock>> entries = new ArrayList<>(worlds.entrySet());
		entries.sort(Comparator.comparingInt(Map.Entry::getKey));

		Set<Integer> worldsMissingSkillTotal = worldsMissingSkillTotalRequirement();
		StringBuilder html = new StringBuilder("<html><body>");
		html.append("<p><font color=\"#C8B99C\"><small>Opening Baba Yaga's shop records exact stock. Estimates: Soul +1 / 6s, Astral +1 / 9s (max 250).</small></font></p>");
		html.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">");
		html.append("<tr><th>World</th><th>Soul</th><th>Astral</th><th>Last visited</th></tr>");

		if (entries.isEmpty()) {
			html.append("<tr><td colspan=\"4\">No worlds recorded yet. Visit a world, then open Baba Yaga's shop once.</td></tr>");
		} else {
			boolean trackAstral = config.babaYagaTrackAstral();
			boolean trackSoul = config.babaYagaTrackSoul();
			for (Map.Entry<Integer, WorldStock> entry : entries) {
				int world = entry.getKey();
				WorldStock stock = entry.getValue();

				long lastShopRead = Math.max(observedAt(stock.astral), observedAt(stock.soul));
				long lastVisited = Math.max(stock.lastVisitedAt, lastShopRead);

				// The colour uses the higher of the tracked estimates. Example: soul 250 and
				// astral 100 colours the world as full. It is low only when every tracked estimate
				// is under 200.
				int maxCount = -1;
				boolean hasObservation = false;
				if (trackAstral && stock.astral != null) {
					maxCount = Math.max(maxCount, estimated(stock.astral, ASTRAL_RESTOCK_MILLIS, now));
					hasObservation = true;
				}
				if (trackSoul && stock.soul != null) {
					maxCount = Math.max(maxCount, estimated(stock.soul, SOUL_RESTOCK_MILLIS, now));
					hasObservation = true;
				}

				boolean isFull = hasObservation && maxCount >= MAX_STOCK;
				boolean isLow = hasObservation && maxCount < 200;
				boolean isCurrent = client.getGameState() == GameState.LOGGED_IN && client.getWorld() == world;
				boolean missingSkillTotal = worldsMissingSkillTotal.contains(world);

				String worldText = Integer.toString(world);
				// The current world and worlds missing the skill total get no link. Their rows
				// render as plain coloured text.
				String hopHref = (isCurrent || missingSkillTotal) ? null : ("essentialsplus-hop:" + world);

				html.append("<tr><td>");
				if (missingSkillTotal) {
					html.append("<font color=\"").append(COLOR_LEVEL_REQUIREMENT).append("\"><nobr>").append(worldText).append("</nobr></font>");
				} else if (isCurrent) {
					// A named anchor, current-world-N, marks the current world's row.
					html.append("<a name=\"").append("current-world-").append(world).append("\"></a>");
					html.append("<font color=\"").append(COLOR_CURRENT).append("\"><nobr>").append(worldText).append("</nobr></font>");
				} else {
					html.append("<a href=\"").append(hopHref).append("\">");
					if (isFull) {
						html.append("<font color=\"").append(COLOR_FULL).append("\"><nobr>").append(worldText).append("</nobr></font>");
					} else if (isLow) {
						html.append("<font color=\"").append(COLOR_LOW).append("\"><nobr>").append(worldText).append("</nobr></font>");
					} else {
						html.append("<font color=\"#E4D8BC\"><nobr>").append(worldText).append("</nobr></font>");
					}
					html.append("</a>");
				}
				html.append("</td><td>");

				if (hopHref != null) {
					html.append("<a href=\"").append(hopHref).append("\">");
				}
				html.append(stockCell(stock.soul, trackSoul, SOUL_RESTOCK_MILLIS, now));
				if (hopHref != null) {
					html.append("</a>");
				}
				html.append("</td><td>");

				if (hopHref != null) {
					html.append("<a href=\"").append(hopHref).append("\">");
				}
				html.append(stockCell(stock.astral, trackAstral, ASTRAL_RESTOCK_MILLIS, now));
				if (hopHref != null) {
					html.append("</a>");
				}
				html.append("</td><td>");

				if (hopHref != null) {
					html.append("<a href=\"").append(hopHref).append("\">");
				}
				// A world never visited shows a dash instead of a relative time.
				String timeText = lastVisited <= 0L ? "—" : timeAgo(lastVisited, now);
				if (isLow) {
					html.append("<font color=\"").append(COLOR_LOW).append("\">").append(timeText).append("</font>");
				} else {
					html.append("<font color=\"#E4D8BC\">").append(timeText).append("</font>");
				}
				if (hopHref != null) {
					html.append("</a>");
				}
				html.append("</td></tr>");
			}
		}

		html.append("</table>");

		// Add "Hop next best" button dynamically
		NextWorldRecommendation rec = getNextBestWorld(now);
		if (rec != null) {
			html.append("<p align=\"center\"><a href=\"").append("essentialsplus-hop:").append(rec.world).append("\">")
				.append("<font color=\"").append(COLOR_FULL).append("\"><b>[ ").append(rec.buttonLabel()).append(" ]</b></font></a></p>");
		}

		// Skip Ahead quick jump buttons
		html.append("<p align=\"center\">")
			.append("<a href=\"").append("essentialsplus-hop:skip-").append("5\"><font color=\"#E4D8BC\">[ Skip 5 ]</font></a> &nbsp; ")
			.append("<a href=\"").append("essentialsplus-hop:skip-").append("10\"><font color=\"#E4D8BC\">[ Skip 10 ]</font></a> &nbsp; ")
			.append("<a href=\"").append("essentialsplus-hop:skip-").append("20\"><font color=\"#E4D8BC\">[ Skip 20 ]</font></a>")
			.append("</p>");

		// The legend reports whether tracking is on at render time. The table itself still shows
		// stored data while tracking is paused.
		html.append("<p><font color=\"#C8B99C\"><small>~ estimated")
			.append(" &bull; ")
			.append("yellow = current")
			.append(" &bull; ")
			.append("red = total level requirement not met")
			.append(" &bull; Click to hop")
			.append(" &bull; Tracking: ").append(config.babaYagaStockTracker() ? "On" : "Paused")
			.append("</small></font></p>");

		html.append("</body></html>");
		return html.toString();
	}

	public synchronized int skipWorlds(int count, long now)
	{
		// Uses the list from getOrderedWorldsList, because a null list falls through to it.
		return skipWorlds(count, now, null);
	}

	/**
	 * Marks the current world and the next count worlds in order as emptied (0 at now), resets the
	 * streak, saves, and returns the world after them. It returns -1 for a non-positive count or
	 * an empty list. Example: [301, 302, 303, 304, 305], current 302, count 2 zeroes 302, 303 and
	 * 304 and returns 305.
	 */
	public synchronized int skipWorlds(int count, long now, List<Integer> orderedWorlds)
	{
		if (count <= 0) {
			return -1;
		}
		competitorStreak = 0;
		competitorTargetWorld = -1;
		int curWorld = client.getGameState() == GameState.LOGGED_IN ? client.getWorld() : -1;

		List<Integer> worldList = new ArrayList<>();
		if (orderedWorlds != null && !orderedWorlds.isEmpty()) {
			worldList.addAll(orderedWorlds);
		}
		if (worldList.isEmpty()) {
			worldList.addAll(getOrderedWorldsList());
		}
		Set<Integer> worldsMissingSkillTotal = worldsMissingSkillTotalRequirement();
		worldList.removeIf(worldsMissingSkillTotal::contains);
		if (curWorld > 0 && !worldList.contains(curWorld)) {
			worldList.add(curWorld);
			worldList.sort(Integer::compareTo);
		}
		// The streak has already been reset at this point even though no target is produced.
		if (worldList.isEmpty()) {
			return -1;
		}

		if (curWorld > 0) {
			WorldStock curStock = worlds.computeIfAbsent(curWorld, ignored -> new WorldStock());
			curStock.lastVisitedAt = now;
			curStock.soul = new Observation(0, now);
			curStock.astral = new Observation(0, now);
		}

		int currentIndex = curWorld > 0 ? worldList.indexOf(curWorld) : 0;
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		int n = worldList.size();
		// The skip is capped at n − 1, so no world is zeroed twice in one call.
		int actualSkip = Math.min(count, n - 1);

		for (int step = 1; step <= actualSkip; step++) {
			int skippedWorld = worldList.get((currentIndex + step) % n);
			WorldStock stock = worlds.computeIfAbsent(skippedWorld, ignored -> new WorldStock());
			stock.lastVisitedAt = now;
			stock.soul = new Observation(0, now);
			stock.astral = new Observation(0, now);
		}

		int targetIndex = (currentIndex + actualSkip + 1) % n;
		int targetWorld = worldList.get(targetIndex);

		persistLocked();
		return targetWorld;
	}

	/**
	 * Called from onItemContainerChanged after its lock is released. On a detection with an empty
	 * world list, flagged is 0 and targetWorld is -1.
	 */
	public interface CompetitorListener
	{
		void onCompetitorDetected(int world, int streak, int flagged, int actualSoul, int actualAstral, boolean soulDepleted, boolean astralDepleted, int targetWorld);

		void onStreakReset(int world, int previousStreak);
	}

	/**
	 * A snapshot of one candidate world. score is the sum of the tracked estimates, so with both
	 * runes tracked it ranges from 0 to 500.
	 */
	public static final class NextWorldRecommendation
	{
		public final int world;
		public final int soul;
		public final int astral;
		public final boolean isFull;
		public final int score;
		private final boolean trackSoul;
		private final boolean trackAstral;
		public final int competitorStreak;

		public NextWorldRecommendation(int world, int soul, int astral, boolean isFull, int score, boolean trackSoul, boolean trackAstral)
		{
			// Normal candidates carry no streak, so the streak defaults to 0.
			this(world, soul, astral, isFull, score, trackSoul, trackAstral, 0);
		}

		public NextWorldRecommendation(int world, int soul, int astral, boolean isFull, int score, boolean trackSoul, boolean trackAstral, int competitorStreak)
		{
			this.world = world;
			this.soul = soul;
			this.astral = astral;
			this.isFull = isFull;
			this.score = score;
			this.trackSoul = trackSoul;
			this.trackAstral = trackAstral;
			this.competitorStreak = competitorStreak;
		}

		/**
		 * Shows "soul/astral" when both are tracked. With only one tracked, just that count is
		 * shown.
		 */
		public String stockLabel()
		{
			if (trackSoul && trackAstral) {
				return soul + "/" + astral;
			}
			if (trackSoul) {
				return Integer.toString(soul);
			}
			return Integer.toString(astral);
		}

		public String buttonLabel()
		{
			String base = isFull ? "Hop next full: " : "Hop next best: ";
			String suffix = competitorStreak > 0 ? " [Streak " + competitorStreak + "]" : "";
			return base + world + " (" + stockLabel() + ")" + suffix;
		}

		public String tooltip()
		{
			if (competitorStreak > 0) {
				// Reports the jump as streak + 1 worlds, which counts the flagged worlds plus the
				// target.
				return "Hop to World " + world + " (" + soul + " Soul, " + astral + " Astral) - Competitor streak " + competitorStreak + " (jumped +" + (competitorStreak + 1) + " worlds)";
			}
			return "Hop to World " + world + " (" + soul + " Soul, " + astral + " Astral)";
		}
	}

	/**
	 * Picks, in order: the streak target if it is usable; otherwise a full world; otherwise a
	 * world with the highest score. Within each group it prefers the lowest world above the
	 * current one and wraps to the lowest. Example: full worlds 302, 330, 350 give 350 when on 330
	 * and 302 when on 360.
	 */
	public synchronized NextWorldRecommendation getNextBestWorld(long now)
	{
		if (worlds.isEmpty()) {
			return null;
		}

		boolean trackAstral = config.babaYagaTrackAstral();
		boolean trackSoul = config.babaYagaTrackSoul();
		if (!trackAstral && !trackSoul) {
			return null;
		}

		int curWorld = client.getGameState() == GameState.LOGGED_IN ? client.getWorld() : -1;
		Set<Integer> worldsMissingSkillTotal = worldsMissingSkillTotalRequirement();

		// If we are currently competitor-hopping, recommend the streak target world
		if (competitorStreak > 0 && competitorTargetWorld > 0 && competitorTargetWorld != curWorld && !worldsMissingSkillTotal.contains(competitorTargetWorld)) {
			WorldStock targetStock = worlds.get(competitorTargetWorld);
			// A target with no record is assumed full. A record lacking a tracked rune counts that
			// rune as 0.
			int astral = trackAstral && targetStock != null && targetStock.astral != null ? estimated(targetStock.astral, ASTRAL_RESTOCK_MILLIS, now) : (targetStock == null ? MAX_STOCK : 0);
			int soul = trackSoul && targetStock != null && targetStock.soul != null ? estimated(targetStock.soul, SOUL_RESTOCK_MILLIS, now) : (targetStock == null ? MAX_STOCK : 0);
			boolean isFull = (!trackAstral || astral >= MAX_STOCK) && (!trackSoul || soul >= MAX_STOCK);
			int score = (trackAstral ? astral : 0) + (trackSoul ? soul : 0);
			return new NextWorldRecommendation(competitorTargetWorld, soul, astral, isFull, score, trackSoul, trackAstral, competitorStreak);
		}

		List<Map.Entry<Integer, WorldStock>> entries = new ArrayList<>(worlds.entrySet());
		entries.sort(Comparator.comparingInt(Map.Entry::getKey));

		List<NextWorldRecommendation> candidates = new ArrayList<>();
		int maxScore = -1;

		for (Map.Entry<Integer, WorldStock> entry : entries) {
			int world = entry.getKey();
			if (world == curWorld || worldsMissingSkillTotal.contains(world)) {
				continue;
			}
			WorldStock stock = entry.getValue();
			// Arrival-only records have nothing to estimate, so they are not candidates.
			if (stock.astral == null && stock.soul == null) {
				continue;
			}

			int astral = trackAstral && stock.astral != null ? estimated(stock.astral, ASTRAL_RESTOCK_MILLIS, now) : 0;
			int soul = trackSoul && stock.soul != null ? estimated(stock.soul, SOUL_RESTOCK_MILLIS, now) : 0;
			boolean isFull = (!trackAstral || astral >= MAX_STOCK) && (!trackSoul || soul >= MAX_STOCK);
			int score = (trackAstral ? astral : 0) + (trackSoul ? soul : 0);

			maxScore = Math.max(maxScore, score);
			candidates.add(new NextWorldRecommendation(world, soul, astral, isFull, score, trackSoul, trackAstral));
		}

		if (candidates.isEmpty()) {
			return null;
		}

		// Gather all FULL candidates
		List<NextWorldRecommendation> fullCandidates = new ArrayList<>();
		for (NextWorldRecommendation cand : candidates) {
			if (cand.isFull) {
				fullCandidates.add(cand);
			}
		}

		if (!fullCandidates.isEmpty()) {
			// Prefer the next full world higher than our current world
			for (NextWorldRecommendation cand : fullCandidates) {
				// curWorld is -1 when logged out, so the lowest full world is returned then.
				if (cand.world > curWorld) {
					return cand;
				}
			}
			return fullCandidates.get(0); // lowest full world wrap-around
		}

		// No fully stocked worlds found; find best world with maximum score
		List<NextWorldRecommendation> bestCandidates = new ArrayList<>();
		for (NextWorldRecommendation cand : candidates) {
			if (cand.score == maxScore) {
				bestCandidates.add(cand);
			}
		}

		// Prefer the next best world higher than our current world
		for (NextWorldRecommendation cand : bestCandidates) {
			if (cand.world > curWorld) {
				return cand;
			}
		}

		return bestCandidates.get(0); // lowest best world wrap-around
	}

	/**
	 * Writes an empty history to disk at once. firstShopCheckPending is left as it was.
	 */
	public synchronized void clearHistory()
	{
		worlds.clear();
		lastVisitedWorld = -1;
		competitorStreak = 0;
		competitorTargetWorld = -1;
		persistLocked();
	}

	public synchronized void saveHistory()
	{
		persistLocked();
	}

	/**
	 * Formats one rune's cell. A "~" prefix appears once at least one restock interval has passed
	 * since the reading. Example: soul read as 240 four seconds ago shows "240"; twenty seconds
	 * ago it shows "~243".
	 */
	private String stockCell(Observation observation, boolean enabled, long restockMillis, long now)
	{
		if (!enabled)
		{
			return "<font color=\"" + COLOR_MUTED + "\">Off</font>";
		}
		if (observation == null)
		{
			return "<font color=\"" + COLOR_MUTED + "\">—</font>";
		}

		int count = estimated(observation, restockMillis, now);
		if (count >= MAX_STOCK)
		{
			return "<font color=\"" + COLOR_FULL + "\">250</font>";
		}

		boolean estimated = now - observation.observedAt >= restockMillis;
		String value = (estimated ? "~" : "") + count;
		if (count < 200)
		{
			return "<font color=\"" + COLOR_LOW + "\">" + value + "</font>";
		}
		return "<font color=\"" + COLOR_MID + "\">" + value + "</font>";
	}

	/**
	 * Counts only whole intervals through integer division. Example: astral 100 read 20 s ago
	 * gives 100 + 20/9 = 102. A clock that moved backwards counts as 0 elapsed.
	 */
	private int estimated(Observation observation, long restockMillis, long now)
	{
		long elapsed = Math.max(0, now - observation.observedAt);
		long replenished = elapsed / restockMillis;
		return (int) Math.min(MAX_STOCK, observation.count + replenished);
	}

	/**
	 * Sums every stack of the item. Negative quantities count as 0, the sum uses a long to avoid
	 * overflow, and the result is capped at 250.
	 */
	private int stockOf(Item[] items, int itemId)
	{
		long total = 0;
		for (Item item : items)
		{
			if (item != null && item.getId() == itemId)
			{
				total += Math.max(0, item.getQuantity());
			}
		}
		return (int) Math.min(MAX_STOCK, total);
	}

	/**
	 * Filters observations loaded from JSON. Gson does not call this class's parameterized
	 * constructor, so the constructor's clamp never ran on them.
	 */
	private Observation valid(Observation observation)
	{
		if (observation == null || observation.count < 0 || observation.count > MAX_STOCK || observation.observedAt <= 0)
		{
			return null;
		}
		return observation;
	}

	private long observedAt(Observation observation)
	{
		return observation == null ? 0L : observation.observedAt;
	}

	/**
	 * Truncates to whole units. Example: 5400 s gives "1h ago" and 59 s gives "just now".
	 */
	private String timeAgo(long timestamp, long now)
	{
		if (timestamp <= 0)
		{
			return "—";
		}
		long seconds = Math.max(0, now - timestamp) / 1000L;
		if (seconds < 60)
		{
			return "just now";
		}
		if (seconds < 3600)
		{
			return (seconds / 60) + "m ago";
		}
		if (seconds < 86_400)
		{
			return (seconds / 3600) + "h ago";
		}
		return (seconds / 86_400) + "d ago";
	}

	/**
	 * Callers must hold this object's lock. The JSON is written to a temp file in the target
	 * directory and then moved over the history file. If an atomic move is unsupported, it falls
	 * back to a plain replace. On an I/O failure it logs the error, removes the temp file and
	 * keeps the in-memory map.
	 */
	private void persistLocked()
	{
		Path temporaryFile = null;
		try
		{
			Files.createDirectories(HISTORY_FILE.getParent());
			History history = new History();
			history.worlds.putAll(worlds);
			temporaryFile = Files.createTempFile(HISTORY_FILE.getParent(), "baba-yaga-stock-", ".tmp");
			Files.write(temporaryFile, gson.toJson(history).getBytes(StandardCharsets.UTF_8));
			try
			{
				Files.move(temporaryFile, HISTORY_FILE, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (AtomicMoveNotSupportedException ignored)
			{
				Files.move(temporaryFile, HISTORY_FILE, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (IOException ex)
		{
			log.warn("Unable to save Baba Yaga stock history", ex);
			if (temporaryFile != null)
			{
				try
				{
					Files.deleteIfExists(temporaryFile);
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * The JSON root: a single worlds map whose integer keys Gson writes as strings and reads back
	 * as Integer.
	 */
	private static final class History
	{
		private final Map<Integer, WorldStock> worlds = new HashMap<>();
	}

	/**
	 * A null observation means that rune was never read here, or was untracked when the world was
	 * recorded.
	 */
	private static final class WorldStock
	{
		private Observation astral;
		private Observation soul;
		private long lastVisitedAt;

		private boolean isEmpty()
		{
			// Used only while loading to drop records that carry nothing.
			return astral == null && soul == null && lastVisitedAt <= 0;
		}
	}

	private static final class Observation
	{
		private int count;
		private long observedAt;

		private Observation(int count, long observedAt)
		{
			// Clamps the count into 0..250. observedAt is epoch milliseconds from
			// System.currentTimeMillis.
			this.count = Math.max(0, Math.min(MAX_STOCK, count));
			this.observedAt = observedAt;
		}
	}
}
