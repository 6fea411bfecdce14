/*
 * Lays out child components left to right, each followed by a separator gap, and when the width
 * runs short hides those that do not fit and gives each a narrow slot painted as a vertical
 * button. Its caption comes from Frame.getCaption() or, failing that, the component's index.
 * layoutContainer fills the areas array, which paintComponent reads to draw separators and rotated
 * button text, and which the mouse handlers read for hit-testing. A click on a button stores its
 * index in ensureIsVisible and revalidates, so the next layout fits that component first and shows
 * it. Cursors and separator sizes are static and set by the first Ribbon constructed.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;

/**
 * The Ribbon GUI component contains 1 or more other GUI components
 * used as a toolbar. When the ribbon gets too narrow all components
 * but one are hidden, replaced by buttons showing the respective
 * captions of the hidden components.
 *
 */

public final class Ribbon extends JPanel implements MouseInputListener
{
    public interface Frame 
    { 
        /**
         * Returns text to show in button associated with this Frame component.
         */
        public String getCaption();
    }

    // Normalized RibbonAreas don't overlap. buttonText != null => we 
    // show a button for the associated component.

    private static final class Area
    {
	/**
	 * Written by layoutContainer; height is the shared content height of all slots.
	 */
	public int x, y, width, height;
	public String buttonText;	
    }

    /**
     * Shared empty array, so the paint and mouse loops do nothing before the first layout or with
     * no children.
     */
    private static final Area[] NO_AREAS = new Area[0];

    private Font buttonTextFont;
    /**
     * Width of a collapsed button slot: one line of text height plus padding, because the caption
     * is drawn rotated.
     */
    private int buttonTextH;
    /**
     * Static, so every Ribbon shares the values computed by the most recent setFont call on any
     * instance.
     */
    private static int buttonTextHPad, buttonTextVPad;

    private Area[] areas;
    private boolean hasButtons;
    /**
     * Component index to force visible at the next layout, or -1 for none.
     */
    private int ensureIsVisible;
    
    public Ribbon()
    {
        if (normalCursor == null) {
            normalCursor = Cursor.getDefaultCursor();
            clickButtonCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

            // Each gap is three line thicknesses wide; if px(1) returns 1, the gap is 3 pixels
            // with the line at offset 1.
            SEPARATOR_THICKNESS = AWTUtil.px(1);
            SEPARATOR_WIDTH = 3*SEPARATOR_THICKNESS;
            SEPARATOR_VGAP = AWTUtil.px(3);
        }

	setLayout(new Layout());
	setFont(UIManager.getFont("ToolBar.font"));
	setCursor(normalCursor);

	areas = NO_AREAS;
	hasButtons = false;
	ensureIsVisible = -1;
	addMouseListener(this);
	addMouseMotionListener(this);
    }

    @Override
    public void setFont(Font font)
    {
	super.setFont(font);

	buttonTextFont = AWTUtil.pxDeriveFont(font, Font.PLAIN, -2);
	FontMetrics fm = this.getFontMetrics(buttonTextFont);

	// Example: charWidth('x') of 8 gives pads of 4 and buttonTextH = 8 + ascent + descent.
	buttonTextVPad = buttonTextHPad = fm.charWidth('x')/2;
	buttonTextH =
	    2*buttonTextVPad + fm.getAscent() + fm.getDescent();

	// Revalidate, since button slot width depends on these metrics.
	this.revalidate();
	this.repaint();
    }

    // ---------------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------------   

    private static final class Layout implements LayoutManager
    {
	public void addLayoutComponent(String name, Component component) {}
	public void removeLayoutComponent(Component component) {}

	public Dimension minimumLayoutSize(Container container)
	{
	    return layoutSize((Ribbon) container, true);
	}

	public Dimension preferredLayoutSize(Container container)
	{
	    return layoutSize((Ribbon) container, false);
	}
	
        // For the minimum size, assumes that all components but the widest
        // one are replaced by buttons.

	private Dimension layoutSize(Ribbon container, boolean forMinimumSize)
	{
	    int contentW = 0;
	    int contentH = 0;

	    int w = 0;
	    int maxW = 0;
	    // Floor that keeps the ribbon tall enough for button padding and a visible separator.
	    int maxH = Math.max(2*buttonTextHPad, 4*SEPARATOR_VGAP);

	    final int n = container.getComponentCount();
	    for (int i = 0; i < n; ++i) {
		Component component = container.getComponent(i);
		Dimension dim = component.getPreferredSize();

		if (dim.width < 1) 
		    dim.width = 1;

		w += dim.width;
		if (dim.width > maxW)
		    maxW = dim.width;

		if (dim.height > maxH) 
		    maxH = dim.height;
	    }

	    // Example: widths 50, 80 and 30 with buttonTextH 20 give a minimum of 80 + 2*20 = 120 and
	    // a preferred width of 160, before separators.
	    if (forMinimumSize)
		contentW = maxW + (n-1)*container.buttonTextH;
	    else
		contentW = w;

            // One separator per component, including the last, matching layoutContainer's x
            // advance.
            int separatorCount = n;
            contentW += separatorCount*SEPARATOR_WIDTH;
	    contentH = maxH;

	    Dimension dim = new Dimension(contentW, contentH);
	    Insets insets = container.getInsets();
	    dim.width += insets.left + insets.right;
	    dim.height += insets.top + insets.bottom;

	    return dim;
	}
	
	public void layoutContainer(Container container)
	{
	    Ribbon ribbon = (Ribbon) container;
	    final int n = ribbon.getComponentCount();
	    if (n == 0) {
		ribbon.areas = NO_AREAS;
		ribbon.hasButtons = false;
		ribbon.ensureIsVisible = -1;
		return;
	    }

	    ribbon.hasButtons = false;
	    int i = 0;
	    // The request is consumed once; an index out of range falls back to component 0.
	    if (ribbon.ensureIsVisible >= 0) {
		if (ribbon.ensureIsVisible < n)
		    i = ribbon.ensureIsVisible;

		ribbon.ensureIsVisible = -1;
	    }

	    // Area objects are reused and overwritten unless the component count changed.
	    if (ribbon.areas.length != n) {
		ribbon.areas = new Area[n];
		for (int j = 0; j < n; ++j)
		    ribbon.areas[j] = new Area();
	    }

	    // Component i is always shown at full width and charged first against the available width.
	    Component comp = ribbon.getComponent(i);
	    Dimension dim = comp.getPreferredSize();
	    if (dim.width < 1) 
		dim.width = 1;

	    int contentH = Math.max(2*buttonTextHPad, 4*SEPARATOR_VGAP);
	
	    contentH = Math.max(contentH, dim.height);
	    comp.setVisible(true);
	    
	    Area area = ribbon.areas[i];
	    area.width = dim.width;
	    area.buttonText = null;

	    // minW starts with that width plus every separator; other components are then added
	    // greedily in index order.
	    int minW = dim.width + n*SEPARATOR_WIDTH;

	    Insets insets = ribbon.getInsets();
	    final int maxW = ribbon.getWidth() - insets.left - insets.right;

	    for (int j = 0; j < n; ++j) {
		if (j == i)
		    continue;

		comp = ribbon.getComponent(j);
		dim = comp.getPreferredSize();
		if (dim.width < 1) 
		    dim.width = 1;

		contentH = Math.max(contentH, dim.height);
	    
		area = ribbon.areas[j];
		// Example: maxW 200, SEPARATOR_WIDTH 3, n 3, component 0 of width 100 gives minW 109;
		// width 120 does not fit, so it collapses to a 20-wide button (minW 129); width 60 then
		// fits (189).
		if (minW + dim.width <= maxW) {
		    comp.setVisible(true);
		    area.width = dim.width;
		    area.buttonText = null;
		} else {
		    comp.setVisible(false);
		    area.width = ribbon.buttonTextH;

		    String buttonText = null;
		    if (comp instanceof Frame)
			buttonText = ((Frame) comp).getCaption();
		    if (buttonText == null)
			buttonText = Integer.toString(j);
                    area.buttonText = buttonText;

		    ribbon.hasButtons = true;
		}

		minW += area.width;
	    }

	    // Positions follow index order, so a forced component keeps its place; hidden components
	    // still get their button slot as bounds.
	    int x = insets.left;
	    int y = insets.top;
	    
	    for (int j = 0; j < n; ++j) {
		comp = ribbon.getComponent(j);
		area = ribbon.areas[j];

		comp.setBounds(x, y, area.width, contentH);

		area.x = x;
		area.y = y;
		area.height = contentH;

		x += area.width + SEPARATOR_WIDTH;
	    }
	}
    } // Layout

    // --------------------------------------------------------------------
    // Painting
    // --------------------------------------------------------------------

    private static int SEPARATOR_THICKNESS;
    private static int SEPARATOR_WIDTH;
    private static int SEPARATOR_VGAP;

    // Sets color (to toSeparatorColor(getBackground()))

    @Override
    protected void paintComponent(Graphics g)
    {
	super.paintComponent(g);

	Insets insets = this.getInsets();

	// Separators span the height minus SEPARATOR_VGAP at top and bottom.
	int y0 = insets.top + SEPARATOR_VGAP;
	int y1 = this.getHeight() - insets.bottom - SEPARATOR_VGAP - 1;

	Color separatorColor = AWTUtil.toSeparatorColor(this.getBackground());
	Color textColor = this.getForeground();

	for (Area area : areas) {
	    int x = area.x;
	    int w = area.width;

	    if (area.buttonText != null)
		paintButtonText(g, textColor, area);

	    // Skipped when the ribbon is too short for a line.
	    if (y1 > y0)
                paintSeparator(g, separatorColor, x+w, y0, y1);
	}
    }

    private void paintSeparator(Graphics g, Color separatorColor, int x,
                                int y0, int y1)
    {
        g.setColor(separatorColor);

        // x is the right edge of the area; this centres the line in the gap.
        x += SEPARATOR_WIDTH/2;
        for (int px1 = x, px2 = x+SEPARATOR_THICKNESS-1; px1 <= px2; ++px1)
            g.drawLine(px1, y0, px1, y1);
    }

    // Sets antialiasing rendering aspect.

    private void paintButtonText(Graphics g, Color textColor, Area area)
    {
	Graphics2D g2 = (Graphics2D) g.create();
        AWTUtil.setTextAntialiasing(g2);
        g2.setColor(textColor);
	g2.setFont(buttonTextFont);
	FontMetrics fm = g2.getFontMetrics();

	// Moving to the bottom-left corner and rotating -90° makes text read upward, with rotated x
	// running along area.height.
	g2.translate(area.x, area.y + area.height-1);
	g2.rotate(-Math.PI/2.0);

	String text = "\u00AB" + " " + area.buttonText;
	int textW = fm.stringWidth(text);
	int maxW = area.height - 2*buttonTextHPad;

	// Each pass drops one net character and ends with an ellipsis; it stops below 7 characters, so
	// short text can still overflow.
	while (textW > maxW) {
	    int n = text.length()-2;
	    if (n < 5)
		break;

	    text = text.substring(0, n) + "\u2026";
	    textW = fm.stringWidth(text);
	}

	// Centred along the slot height; the baseline sits buttonTextVPad plus ascent in from the
	// slot's left edge.
	g2.drawString(text, (area.height - textW)/2,
		      buttonTextVPad + fm.getAscent());

	g2.dispose();
    }

    // --------------------------------------------------------------------
    // Event handling
    // --------------------------------------------------------------------

    private static Cursor normalCursor;
    private static Cursor clickButtonCursor;

    public void mouseMoved(MouseEvent event)
    {   
	// Without collapsed slots there is nothing to hit-test.
	if (!hasButtons)
	    return;

	int clientX = event.getX();
	int clientY = event.getY();

	Cursor cursor = normalCursor;

	for (Area area : areas) {
	    if (area.buttonText != null &&
		clientX >= area.x && clientX < area.x + area.width &&
		clientY >= area.y && clientY < area.y + area.height) {
		cursor = clickButtonCursor;
		break;
	    }
	}

	// Only changes the cursor when it differs, avoiding redundant updates on every move.
	if (this.getCursor() != cursor)
	    this.setCursor(cursor); 	
    }

    public void mouseClicked(MouseEvent event)
    {   
	// Only a single left click on a collapsed slot acts.
	if (hasButtons && event.getButton() == MouseEvent.BUTTON1 && 
	    event.getClickCount() == 1) {

	    int clientX = event.getX();
	    int clientY = event.getY();

	    int n = -1;
	    for (int i = 0, count = areas.length; i < count; ++i) {
		Area area = areas[i];
		if (area.buttonText != null &&
		    clientX >= area.x && clientX < area.x + area.width &&
		    clientY >= area.y && clientY < area.y + area.height) {
		    n = i;
		    break;
		}
	    }

	    if (n >= 0) {
		// The next layoutContainer fits this component first, making it visible.
		ensureIsVisible = n;
		this.revalidate();
		this.repaint();
	    }	
	}
    }

    /**
     * Remaining listener methods need no action.
     */
    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}
    public void mousePressed(MouseEvent event) {}
    public void mouseDragged(MouseEvent event) {}
    public void mouseReleased(MouseEvent event) {}
}
