/*
 * Connects the Baba Yaga stock tracker, the known-tile memory and its overlay to the client, and
 * owns the Swing stock window. startUp loads the tracker's history and gives it callbacks for the
 * eligible world list, the worlds whose skill total the player lacks, competitor chat and shop
 * openings, then registers the three helpers on the event bus. shutDown undoes this in roughly
 * reverse order, saving the tracker's history and the memory's cache. The window is created only
 * when the tracker reports a shop opening, is refreshed on each game tick while it is visible, and
 * is only touched on the Swing thread. Its links come back through hyperlinkUpdate, which either
 * hops on the client thread or sets the next-best tooltip.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.helpers.BabaYagaStockTracker;
import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.google.inject.Provides;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameTick;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.WorldService;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.WorldUtil;
import net.runelite.http.api.worlds.World;
import net.runelite.http.api.worlds.WorldResult;
import net.runelite.http.api.worlds.WorldType;

@PluginDescriptor(name = "Essentials Plus")
public class EssentialsPlusPlugin extends Plugin implements BabaYagaStockTracker.CompetitorListener
{
	/**
	 * The window's hop links start with this prefix, and hyperlinkUpdate ignores any other link.
	 * After the prefix comes either a world number, as in essentialsplus-hop:302, or SKIP_LINK and
	 * a count, as in essentialsplus-hop:skip-5.
	 */
	private static final String HOP_LINK = "essentialsplus-hop:";
	private static final String SKIP_LINK = "skip-";
	/**
	 * Captures the digits at the start of a world's activity text, e.g. "2000 skill total" gives
	 * 2000, which is then compared with the player's total level.
	 */
	private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+)");

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private EventBus eventBus;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private WorldService worldService;

	@Inject
	private BabaYagaStockTracker tracker;

	@Inject
	private KnownTileMemory memory;

	@Inject
	private KnownTileOverlay overlay;

	/**
	 * Volatile because refreshWindow reads it outside the Swing thread, while only the Swing
	 * thread assigns or disposes it.
	 */
	private volatile BabaYagaStockWindow window;

	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}

	@Override
	protected void startUp()
	{
		// History and every callback are in place before the tracker is registered, so the first
		// event it handles already has them.
		tracker.loadHistory();
		tracker.setEligibleWorldsSupplier(this::eligibleWorlds);
		tracker.setWorldsMissingSkillTotalSupplier(this::worldsMissingSkillTotal);
		tracker.setCompetitorListener(this);
		tracker.setShopOpenedListener(() -> refreshWindow(true));
		eventBus.register(tracker);
		eventBus.register(memory);
		eventBus.register(overlay);
		overlayManager.add(overlay);
		memory.start();
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(overlay);
		eventBus.unregister(overlay);
		clientThread.invoke(overlay::stop);
		eventBus.unregister(memory);
		eventBus.unregister(tracker);
		// Memory is unregistered first, so no new scene is recorded while stop waits for the
		// loader and writes the cache.
		memory.stop();
		tracker.saveHistory();
		// On the window's thread, after any refresh already queued there
		SwingUtilities.invokeLater(() ->
		{
			if (window != null)
			{
				window.dispose();
				window = null;
			}
		});
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		// With false, this does nothing unless the window exists and is visible.
		refreshWindow(false);
	}

	@Subscribe
	public void onCommandExecuted(CommandExecuted event)
	{
		String[] arguments = event.getArguments();
		// Matches "::babayaga clear" in any letter case. The length check keeps a bare "babayaga"
		// from reading an empty argument array.
		if ("babayaga".equalsIgnoreCase(event.getCommand()) && arguments.length > 0 && "clear".equalsIgnoreCase(arguments[0]))
		{
			tracker.clearHistory();
			chat("Baba Yaga stock history cleared.");
			refreshWindow(false);
		}
	}

	@Override
	public void onCompetitorDetected(int world, int streak, int flagged, int actualSoul, int actualAstral, boolean soulDepleted, boolean astralDepleted, int targetWorld)
	{
		List<String> runes = new ArrayList<>();
		// Only the depleted runes are named. For example, soul depleted at 90 with astral still
		// full gives "(only 90 Soul left)".
		if (soulDepleted)
		{
			runes.add(actualSoul + " Soul");
		}
		if (astralDepleted)
		{
			runes.add(actualAstral + " Astral");
		}
		// flagged == 1 keeps "world" singular, and a targetWorld of 0 or less is reported as "no
		// target world".
		chat("Baba Yaga: a competitor has been on world " + world + " (only " + String.join(" and ", runes) + " left). Streak " + streak
			+ ", " + flagged + " world" + (flagged == 1 ? "" : "s") + " flagged, "
			+ (targetWorld > 0 ? "target world " + targetWorld + "." : "no target world."));
	}

	@Override
	public void onStreakReset(int world, int previousStreak)
	{
		chat("Baba Yaga: world " + world + " is stocked, competitor streak of " + previousStreak + " ended.");
	}

	private void chat(String message)
	{
		client.addChatMessage(ChatMessageType.GAMEMESSAGE, "", message, null);
	}

	// The worlds of the current world's kind, skill total left aside
	private List<Integer> eligibleWorlds()
	{
		// Empty when the world list isn't loaded or lacks the current world. Otherwise the ids
		// come back sorted ascending and include the current world; e.g. current 301 MEMBERS, with
		// 302 MEMBERS and 304 PVP listed, gives [301, 302].
		WorldResult worlds = worldService.getWorlds();
		World current = worlds == null ? null : worlds.findWorld(client.getWorld());
		if (current == null)
		{
			return Collections.emptyList();
		}
		List<Integer> result = new ArrayList<>();
		for (World world : worlds.getWorlds())
		{
			if (kind(world).equals(kind(current)))
			{
				result.add(world.getId());
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * SKILL_TOTAL is removed, so a skill-total world counts as the same kind as a plain world with
	 * the other types. Equality of the returned sets compares their contents.
	 */
	private static Set<WorldType> kind(World world)
	{
		EnumSet<WorldType> types = EnumSet.noneOf(WorldType.class);
		types.addAll(world.getTypes());
		types.remove(WorldType.SKILL_TOTAL);
		return types;
	}

	private Set<Integer> worldsMissingSkillTotal()
	{
		Set<Integer> result = new HashSet<>();
		WorldResult worlds = worldService.getWorlds();
		// With no world list, the result is empty.
		for (World world : worlds == null ? Collections.<World>emptyList() : worlds.getWorlds())
		{
			Matcher total = LEADING_NUMBER.matcher(world.getActivity() == null ? "" : world.getActivity());
			// A world is listed only if it has SKILL_TOTAL, its activity begins with a number, and
			// that number is above the player's total. For example, 2000 is listed against a total
			// of 1500 but not against 2200, and an equal total is not listed.
			if (world.getTypes().contains(WorldType.SKILL_TOTAL) && total.find() && Integer.parseInt(total.group(1)) > client.getTotalLevel())
			{
				result.add(world.getId());
			}
		}
		return result;
	}

	private void hop(int worldId)
	{
		// Returns quietly when the list is missing or lacks the id. Otherwise it copies address,
		// id, location and types into a client world and asks the client to hop.
		WorldResult worlds = worldService.getWorlds();
		World world = worlds == null ? null : worlds.findWorld(worldId);
		if (world == null)
		{
			return;
		}
		net.runelite.api.World rsWorld = client.createWorld();
		rsWorld.setAddress(world.getAddress());
		rsWorld.setId(world.getId());
		rsWorld.setLocation(world.getLocation());
		rsWorld.setTypes(WorldUtil.toWorldTypes(world.getTypes()));
		client.hopToWorld(rsWorld);
	}

	private void refreshWindow(boolean open)
	{
		// Without open, a missing or hidden window is left alone. Ticks therefore do no rendering
		// until a shop opening shows the window again.
		if (!open && (window == null || !window.isVisible()))
		{
			return;
		}
		// The HTML and the world number are computed here, before queueing, and the Swing task
		// uses only these captured values.
		String html = tracker.renderWindowHtml(System.currentTimeMillis());
		int world = client.getWorld();
		SwingUtilities.invokeLater(() ->
		{
			// Only an opening refresh creates the window. A tick refresh that runs after shutDown
			// has nulled the window does nothing.
			if (window == null && open)
			{
				window = new BabaYagaStockWindow(this::hyperlinkUpdate);
			}
			if (window != null)
			{
				window.show(html, world);
			}
		});
	}

	private void hyperlinkUpdate(HyperlinkEvent event)
	{
		String link = event.getDescription();
		if (link == null || !link.startsWith(HOP_LINK))
		{
			return;
		}
		String target = link.substring(HOP_LINK.length());
		// Clicks are resolved on the client thread. skip-N passes N to tracker.skipWorlds and hops
		// only if the result is above 0, while a plain number hops straight to that world.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			clientThread.invoke(() ->
			{
				int world = target.startsWith(SKIP_LINK)
					? tracker.skipWorlds(Integer.parseInt(target.substring(SKIP_LINK.length())), System.currentTimeMillis())
					: Integer.parseInt(target);
				if (world > 0)
				{
					hop(world);
				}
			});
		}
		else
		{
			// Any other event type sets the tooltip. The next-best world's tooltip shows only
			// while the pointer enters that world's own link; every other case sets null, which
			// clears it.
			BabaYagaStockTracker.NextWorldRecommendation next = tracker.getNextBestWorld(System.currentTimeMillis());
			boolean nextBest = event.getEventType() == HyperlinkEvent.EventType.ENTERED && next != null && target.equals(Integer.toString(next.world));
			((JComponent) event.getSource()).setToolTipText(nextBest ? next.tooltip() : null);
		}
	}
}
