/*
 * Shows the tracker's HTML in a dark, read-only Swing window, sends link clicks to the listener
 * given at construction, and on each show scrolls to the current world's anchor.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.helpers.BabaYagaStockTracker;

import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

/**
 * The window that shows BabaYagaStockTracker's HTML; its links go to the plugin.
 */
class BabaYagaStockWindow extends JFrame
{
	private final JEditorPane pane = new JEditorPane();

	BabaYagaStockWindow(HyperlinkListener links)
	{
		super("Baba Yaga stock");
		setName(BabaYagaStockTracker.WINDOW_KEY);
		pane.setContentType("text/html");
		pane.setEditable(false);
		// The HTML's text is light, so the pane is dark as RuneLite's panels are
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
		pane.setBackground(new Color(40, 40, 40));
		pane.setForeground(new Color(0xC8B99C));
		((DefaultCaret) pane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		pane.addHyperlinkListener(links);
		ToolTipManager.sharedInstance().registerComponent(pane);
		add(new JScrollPane(pane));
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setSize(440, 520);
	}

	void show(String html, int currentWorld)
	{
		pane.setText(html);
		if (!isVisible())
		{
			setVisible(true);
		}
		// This runs later so the new HTML is laid out first; for world 302 it looks for the anchor
		// current-world-302, and the view does not scroll if the HTML lacks that anchor.
		SwingUtilities.invokeLater(() -> pane.scrollToReference("current-world-" + currentWorld));
	}
}
