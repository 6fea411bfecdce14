package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * A superclass for non-modal <code>JDialog</code> boxes which look
 * like tools floating on top of the main window.
 *
 * <p>This class implements an {@link #open open} method in
 * replacement of <code>setVisible(true)</code>. The first time the
 * tool is opened (or after {@link #setPosition setPosition}), it is
 * positioned relative to its dialog anchor.
 *
 * <p>{@link #close close} hides and disposes the tool.
 */
@SuppressWarnings("serial")
public abstract class Tool extends DialogBase implements ToolPosition
{
    /**
     * Moves <code>window</code> to a location computed relative to
     * <code>component</code>. If <code>component</code> has a dialog
     * anchor, this anchor is used instead of <code>component</code>.
     * 
     * @param window the top-level window to relocate
     * @param component the component (dialog box or other) relative
     * to which <code>window</code> should be relocated
     * @param position the desired position of <code>window</code>
     * relative to <code>component</code>. One of {@link #NORTH},
     * {@link #SOUTH}, {@link #WEST}, {@link #EAST}, {@link #CENTER},
     * {@link #NORTH_WEST}, {@link #NORTH_EAST}, {@link #SOUTH_WEST},
     * {@link #SOUTH_EAST}
     *
     * @see ToolPosition
     */
    public static void setRelativeLocation(Window window,
					   Component component, 
					   int position)
    {
	if (component != null) {
	    // The component's dialog anchor, when it has one, replaces the component itself as the
	    // reference.
	    Component anchor = DialogUtil.getDialogAnchor(component);
	    if (anchor != null)
		component = anchor;
	}

	// Without a showing reference, getLocationOnScreen would throw, so that case falls back to
	// centering.
	if (position == ToolPosition.CENTER || 
	    component == null || !component.isShowing()) {
	    window.setLocationRelativeTo(component);
	    return;
	}

	Dimension windowSize = window.getSize();

	Rectangle screenBounds = 
	    component.getGraphicsConfiguration().getBounds();

	// getBounds() is relative to the component's parent; its x and y are replaced by screen
	// coordinates.
	Rectangle r = component.getBounds();
	Point p = component.getLocationOnScreen();
	r.x = p.x;
	r.y = p.y;

	int x;
	// Any position without EAST (including plain NORTH or SOUTH) goes left, so the window's right
	// edge touches the component's left edge.
	if ((position & EAST) != 0) {
	    x = r.x + r.width;
	} else {
	    x = r.x - windowSize.width;
	}
	// Clamped to the screen of the component, so the window may overlap the component rather than
	// go off-screen.
	if (x < screenBounds.x) {
	    x = screenBounds.x;
	} else if (x + windowSize.width > 
		   screenBounds.x + screenBounds.width) {
	    x = screenBounds.x + screenBounds.width - windowSize.width;
	}

	int y;
	// Any position without NORTH aligns bottom edges.
	if ((position & NORTH) != 0) {
	    y = r.y;
	} else {
	    y = r.y + r.height - windowSize.height;
	}
	if (y < screenBounds.y) {
	    y = screenBounds.y;
	} else if (y + windowSize.height >
		   screenBounds.y + screenBounds.height) {
	    y = screenBounds.y + screenBounds.height - windowSize.height;
	}

	window.setLocation(x, y);
    }

    private int position;
    private boolean positioned;

    /**
     * Creates a new <code>JDialog</code> in and relative to some
     * other component. This dialog is always non-modal.
     *
     * @param anchor a component used to determine the parent
     * component of this dialog box
     * @param title a title for this dialog box (may be
     * <code>null</code>)
     * @param buttons a set of flags that specify which button should
     * be created
     */
    protected Tool(Component anchor, String title, int buttons)
    { 
        this(anchor, title);
	initialize(anchor, buttons);
    }

    /**
     * Creates a new <code>JDialog</code> in and relative to some
     * other component. This dialog is always non-modal.
     *
     * @param anchor a component used to determine the parent
     * component of this dialog box
     * @param title a title for this dialog box (may be
     * <code>null</code>)
     */
    protected Tool(Component anchor, String title)
    {
	super(anchor, title, false);

	position = ToolPosition.NORTH_WEST;
	positioned = false;
    }

    protected void initialize(Component anchor, int buttons)
    {
	// Clear flags 0x1 and 0x10, set flag 0x20.
 	buttons &= ~0x1;
	buttons &= ~0x10;

	super.initialize(anchor, buttons | 0x20);
    }

    public void setPosition(int position) 
    {
	this.position = position;
	// Clearing positioned makes the next open() reposition the window even if the user moved it.
	positioned = false;
    }

    public int getPosition() {return position;}

    public void open()
    {
	if (isVisible()) {
	    toFront();
	} else {
	    pack();
	    if (!positioned) {
		positioned = true;
		// Positioning happens once after pack(), so the real window size is known; later opens
		// keep wherever the user left the tool.
		setRelativeLocation(this, dialogAnchor, position);
	    }
	    onOpen();
	    setVisible(true);
	}
    }

    protected void onOpen()
    {
    }

    public void close()
    {
 	// dispose() frees native resources, but open() can show the tool again because pack()
 	// recreates them.
 	if (isVisible()) {
	    setVisible(false);
	    dispose();
 	}
    }
}
