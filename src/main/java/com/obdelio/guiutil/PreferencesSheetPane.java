package com.obdelio.guiutil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Essentially a {@link javax.swing.JPanel JPanel} which implements
 * {@link javax.swing.Scrollable Scrollable} (see
 * {@link #getScrollableUnitIncrement getScrollableUnitIncrement()} and
 * {@link #getScrollableBlockIncrement getScrollableBlockIncrement()}).
 * Used for the panes of a {@link PreferencesEditor PreferencesEditor}.
 */
public class PreferencesSheetPane extends JPanel implements Scrollable {
    private int horizScrollUnit;
    private int vertScrollUnit;

    /**
     * Creates a <code>PreferencesSheetPane</code> with a default
     * {@link java.awt.FlowLayout FlowLayout}.
     */
    public PreferencesSheetPane() {
        this(new FlowLayout());
    }

    /**
     * Creates a <code>PreferencesSheetPane</code> with the specified layout.
     *
     * @param layout the layout to be attached to this
     * <code>PreferencesSheetPane</code>.
     */
    public PreferencesSheetPane(LayoutManager layout) {
        super(layout);
        // Scroll units come from the font at construction; later font changes do not update them.
        FontMetrics fm = getFontMetrics(getFont());

        horizScrollUnit = fm.getMaxAdvance();
        vertScrollUnit = fm.getHeight();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int o, int d) {
        if (o == SwingConstants.HORIZONTAL)
            return horizScrollUnit;
        else
            return vertScrollUnit;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int o, int d) {
        // A block scroll moves half the visible extent, at least 1 pixel, so an empty viewport
        // still advances.
        if (o == SwingConstants.HORIZONTAL)
            return Math.max(1, visibleRect.width/2);
        else
            return Math.max(1, visibleRect.height/2);
    }

    public Dimension getPreferredScrollableViewportSize() {
	return getPreferredSize();
    }

    /**
     * Returns false so a wide or tall pane gets scroll bars instead of being squeezed into the
     * viewport.
     */
    public boolean getScrollableTracksViewportWidth() {
	return false;
    }

    public boolean getScrollableTracksViewportHeight() {
	return false;
    }
}
