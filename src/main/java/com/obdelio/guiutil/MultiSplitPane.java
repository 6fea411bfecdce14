/*
 * Provides a Swing panel that places up to five children at a center slot and four edge slots,
 * with a separator strip beside each visible edge pane. Each child's Constraints live in an array
 * kept parallel to the component list, and the add and remove overrides keep the two in step.
 * Layout reads that array through compileInfo and sorts the visible children so that edge panes
 * are placed in the order they were added, with CENTER last. Each edge pane is sized as a fraction
 * of the space left after separators, and the separator rectangles are written back onto the pane.
 * Painting and MouseHandler read those rectangles: hovering sets the cursor, dragging rewrites a
 * pane's fraction, and a click in the collapse zone or a double-click toggles collapse. Listeners
 * are told when a drag ends or a toggle happens.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;
import javax.swing.event.MouseInputAdapter;

/**

<p>A <code>JPanel</code> that uses a special layout manager (MultiSplitPane.Layout) that lays out its components at:</p>
<ul>
<li><code>CENTER</code>,
<li><code>TOP</code>,
<li><code>RIGHT</code>,
<li><code>BOTTOM</code>,
<li><code>LEFT</code>.
</ul>
<p>A <code>MultiSplitPane</code> can contain at most 5 child components.</p>

*/
public class MultiSplitPane extends JPanel {
	/**
	 * The five slots a child can occupy; addImpl rejects a second child at a slot that is already
	 * taken.
	 */
	public enum Position {CENTER, TOP, RIGHT, BOTTOM, LEFT};

	/**
	 * Per-child layout settings; the fields are primitives and an enum, so the shallow clone made
	 * by copy is fully independent of the original.
	 */
	public static final class Constraints implements Cloneable {
		public Position position;
		/**
		 * Fraction of the shared space given to an edge pane: height for TOP and BOTTOM, width for
		 * LEFT and RIGHT. For CENTER it is overwritten with -1 by compileInfo.
		 */
		public double size;
		public boolean collapsed;

		public Constraints() {
			this(Position.CENTER, 0.25, false);
		}

		public Constraints(Position position) {
			this(position, 0.25, false);
		}

		public Constraints(Position position, double size) {
			this(position, size, false);
		}

		/**
		 * Clamps size into 0..1, so 1.5 becomes 1 and -0.2 becomes 0; the other arguments are
		 * stored as given.
		 */
		public Constraints(Position position, double size, boolean collapsed) {
			this.position = position;
			if (size < 0)
				size = 0;
			else if (size > 1)
				size = 1;
			this.size = size;
			this.collapsed = collapsed;
		}

		/**
		 * Cloneable is implemented, so Object.clone succeeds and the null branch is only reached
		 * if cloning were refused.
		 */
		public Constraints copy() {
			try {
				return (Constraints) clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("MultiSplitPane.Constraints[position=");
			sb.append(position);

			// Size and collapsed are left out for CENTER because layout ignores them there.
			if (position != Position.CENTER) {
				sb.append(", size=");
				sb.append(size);

				sb.append(", collapsed=");
				sb.append(collapsed);
			}

			sb.append(']');
			return sb.toString();
		}
	}

	/**
	 * When false, every collapsed flag is cleared, no collapse triangles are drawn and no click
	 * zone is hit-tested.
	 */
	protected boolean collapsible;

	protected int separatorSize;
	protected boolean separatorRelief;
	protected boolean separatorHandle;

	/**
	 * constraints[i] belongs to getComponent(i); addImpl, remove and removeAll keep the lengths
	 * equal, and compileInfo and the mouse code index both by the same number.
	 */
	protected Constraints[] constraints;

	/**
	 * Written by layoutContainer as the width and height shared out by fraction, after separators
	 * and reserved pixels are taken off; doDrag divides pixel sizes by these to get new fractions.
	 */
	protected int availableWidth;
	protected int availableHeight;

	/**
	 * Bounds of each separator from the last layout. A width of -1 means absent, and only
	 * positive-width rectangles are painted or hit-tested.
	 */
	protected Rectangle topSeparator;
	protected Rectangle rightSeparator;
	protected Rectangle bottomSeparator;
	protected Rectangle leftSeparator;

	/**
	 * True when the last layout placed at least one separator; it gates separator painting and all
	 * mouse handling.
	 */
	protected boolean hasSeparators;

	protected EventListenerList paneResizedListeners;

	/**
	 * Shared by all instances and filled once by the first constructor call.
	 */
	protected static Cursor normalCursor;
	protected static Cursor verticalResizeCursor;
	protected static Cursor horizontalResizeCursor;
	protected static Cursor clickButtonCursor;

	protected static int SEPARATOR_MIN_SIZE;

	protected static int HANDLE_SIZE;

	protected static int ICON_WIDTH;
	protected static int ICON_HEIGHT;

	/**
	 * Size kinds for doLayoutSize: STRICT_MINIMUM counts every child as 1x1, MINIMUM and PREFERRED
	 * ask each child for its own size.
	 */
	protected final static int STRICT_MINIMUM = 0;
	protected final static int MINIMUM = 1;
	protected final static int PREFERRED = 2;

	public MultiSplitPane() {
		// Static setup is guarded by normalCursor being null, so later instances reuse the values.
		if (normalCursor == null) {
			normalCursor = Cursor.getDefaultCursor();
			verticalResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			horizontalResizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			clickButtonCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

			SEPARATOR_MIN_SIZE = AWTUtil.px(5);
			HANDLE_SIZE = AWTUtil.px(3);

			ICON_WIDTH = AWTUtil.px(7);
			// Forces an odd width so the triangle apex lands on a middle pixel. If AWTUtil.px(7)
			// returned 8, ICON_WIDTH becomes 9 and ICON_HEIGHT becomes 5; a value of 7 stays 7 and
			// gives a height of 4.
			ICON_WIDTH = ((ICON_WIDTH / 2) * 2) + 1; // make sure it is odd
			ICON_HEIGHT = (ICON_WIDTH + 1) / 2;  // half the width, rounded up
		}

		// Starts with the thinnest separator, with no relief and no handle.
		separatorSize = SEPARATOR_MIN_SIZE;
		separatorRelief = false;
		separatorHandle = false;

		constraints = new Constraints[0];

		topSeparator = new Rectangle();
		rightSeparator = new Rectangle();
		bottomSeparator = new Rectangle();
		leftSeparator = new Rectangle();

		setLayout(new Layout());

		setCursor(normalCursor);

		paneResizedListeners = new EventListenerList();
		// One handler serves as both mouse and motion listener, because hover cursors and drags
		// need motion events while clicks need button events.
		MouseHandler mh = new MouseHandler();
		addMouseListener(mh);
		addMouseMotionListener(mh);
	}

	/**
	 * Turning collapsing off clears every flag, so turning it back on does not bring back the old
	 * collapsed panes. Revalidate is needed because collapsed panes get zero size in layout.
	 */
	public void setCollapsible(boolean collapsible) {
		if (collapsible != this.collapsible) {
			this.collapsible = collapsible;
			if (! collapsible) {
				for (Constraints c: constraints) {
					c.collapsed = false;
				}
			}

			revalidate();
			repaint();
		}
	}

	public boolean isCollapsible() {
		return collapsible;
	}

	/**
	 * Sizes below SEPARATOR_MIN_SIZE are raised to it. Separators take layout space, so a change
	 * needs revalidate as well as repaint.
	 */
	public void setSeparatorSize(int separatorSize) {
		if (separatorSize < SEPARATOR_MIN_SIZE) {
			separatorSize = SEPARATOR_MIN_SIZE;
		}

		if (separatorSize != this.separatorSize) {
			this.separatorSize = separatorSize;
			revalidate();
			repaint();
		}
	}

	public int getSeparatorSize() {
		return separatorSize;
	}

	/**
	 * Relief only changes how separators are drawn, so a repaint is enough.
	 */
	public void setSeparatorRelief(boolean separatorRelief) {
		if (separatorRelief != this.separatorRelief) {
			this.separatorRelief = separatorRelief;
			repaint();
		}
	}

	public boolean getSeparatorRelief() {
		return separatorRelief;
	}

	/**
	 * Toggling the handle resets the thickness to SEPARATOR_MIN_SIZE, plus HANDLE_SIZE when the
	 * handle is on, replacing any size given to setSeparatorSize. The trailing repaint covers the
	 * case where that size does not change.
	 */
	public void setSeparatorHandle(boolean separatorHandle) {
		if (separatorHandle != this.separatorHandle) {
			this.separatorHandle = separatorHandle;

			int size = SEPARATOR_MIN_SIZE;
			if (separatorHandle) {
				size += HANDLE_SIZE;
			}
			setSeparatorSize(size);

			repaint();
		}
	}

	public boolean getSeparatorHandle() {
		return separatorHandle;
	}

	/**
	 * A negative index means append. Index 5 or more is rejected, so a sixth child is refused. The
	 * constraints object must be a Constraints or null, and null means CENTER with size 0.25. Each
	 * duplicate-position check runs before any state changes.
	 */
	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		if (index < 0) {
			index = getComponentCount();
		}

		if (index >= 5) {
			throw new IllegalArgumentException(Integer.toString(index) +
				", bad index: a MultiSplitPane can contain at most 5 components");
		}

		Constraints c = (Constraints) constraints;
		if (c == null) {
			c = new Constraints();
		} else {
			// Make a defensive copy.
			c = c.copy();
		}

		for (int i = 0; i < this.constraints.length; ++i) {
			if (c.position == this.constraints[i].position) {
				throw new IllegalArgumentException("there is already a Component at " +
					c.position);
			}
		}

		// Inserts the copy at the component's index so the arrays stay parallel; for example,
		// [TOP, LEFT] with index 1 becomes [TOP, new, LEFT].
		Constraints[] tmp = new Constraints[this.constraints.length + 1];
		if (index > 0) {
			System.arraycopy(this.constraints, 0, tmp, 0, index);
		}
		int count = this.constraints.length - index;
		if (count > 0) {
			System.arraycopy(this.constraints, index, tmp, (index+1), count);
		}
		tmp[index] = c;
		this.constraints = tmp;

		super.addImpl(comp, constraints, index);
	}

	/**
	 * Drops constraints[index] and shifts later entries left before super.remove runs, so the
	 * lengths match again; for example, [TOP, LEFT, CENTER] with index 1 becomes [TOP, CENTER].
	 */
	@Override
	public void remove(int index) {
		Constraints[] tmp = new Constraints[constraints.length - 1];
		if (index > 0) {
			System.arraycopy(constraints, 0, tmp, 0, index);
		}
		final int next = index + 1;
		int count = constraints.length - next;
		if (count > 0) {
			System.arraycopy(constraints, next, tmp, index, count);
		}
		constraints = tmp;

		super.remove(index);
	}

	@Override
	public void removeAll() {
		// An empty pane is left untouched.
		if (getComponentCount() > 0) {
			constraints = new Constraints[0];
			super.removeAll();
		}
	}

	/**
	 * A non-child or the CENTER child always reports false. The flag is returned even when
	 * collapsible is off, though it is only honoured in layout when collapsible is on.
	 */
	public boolean isCollapsed(Component child) {
		Constraints c = getConstraints(child);
		return ((c != null) && (c.position != Position.CENTER)) ? c.collapsed : false;
	}

	/**
	 * Ignores non-children and CENTER, and relayouts only when the flag actually changes.
	 */
	public void setCollapsed(Component child, boolean collapsed) {
		Constraints c = getConstraints(child);
		if ((c != null) && (c.position != Position.CENTER)) {
			if (c.collapsed != collapsed) {
				c.collapsed = collapsed;

				revalidate();
				repaint();
			}
		}
	}

	/**
	 * Returns the live Constraints object, so edits to it show after the next layout. Returns null
	 * when the component is not a child of this pane.
	 */
	public Constraints getConstraints(Component child) {
		int index = indexOfComponent(child);
		if (index < 0) {
			return null;
		} else {
			return getConstraints(index);
		}
	}

	/**
	 * Matches by identity and returns -1 when the component is absent.
	 */
	public int indexOfComponent(Component child) {
		for (int i = 0, n = getComponentCount(); i < n; ++i) {
			if (getComponent(i) == child) {
				return i;
			}
		}

		return -1;
	}

	public Constraints getConstraints(int index) {
		return constraints[index];
	}

	/**
	 * Returns -1 when no child holds the position. Callers in painting and the mouse code index
	 * the array directly; they can do so because a separator only exists when a visible child
	 * holds that position.
	 */
	public int indexOfPosition(Position position) {
		for (int i = 0; i < constraints.length; ++i) {
			if (constraints[i].position == position) {
				return i;
			}
		}

		return -1;
	}

	@Override
	protected void paintComponent(Graphics g1) {
		super.paintComponent(g1);

		// Separators are drawn on top of the background painted by super.paintComponent.
		if (hasSeparators) {
			paintSeparators(g1);
		}
	}

	/**
	 * A separator with positive width implies a visible child at that position, so the index found
	 * is valid. The triangle points away from the center while the pane is open and toward it
	 * while collapsed; for example, a TOP pane shows an up arrow open and a down arrow collapsed.
	 */
	protected void paintSeparators(Graphics g1) {
		if (topSeparator.width > 0) {
			int i = indexOfPosition(Position.TOP);
			Constraints c = constraints[i];
			paintSeparator(g1, topSeparator, Position.TOP, c.collapsed, (c.collapsed ? Position.BOTTOM : Position.TOP));
		}

		if (bottomSeparator.width > 0) {
			int i = indexOfPosition(Position.BOTTOM);
			Constraints c = constraints[i];
			paintSeparator(g1, bottomSeparator, Position.BOTTOM, c.collapsed, (c.collapsed ? Position.TOP : Position.BOTTOM));
		}

		if (leftSeparator.width > 0) {
			int i = indexOfPosition(Position.LEFT);
			Constraints c = constraints[i];
			paintSeparator(g1, leftSeparator, Position.LEFT, c.collapsed, (c.collapsed ? Position.RIGHT : Position.LEFT));
		}

		if (rightSeparator.width > 0) {
			int i = indexOfPosition(Position.RIGHT);
			Constraints c = constraints[i];
			paintSeparator(g1, rightSeparator, Position.RIGHT, c.collapsed, (c.collapsed ? Position.LEFT : Position.RIGHT));
		}
	}

	/**
	 * Draws up to three layers: bevel lines if relief is on, a grip if the handle is on, and the
	 * collapse triangle in the foreground color if collapsible. Bevel and grip colors are derived
	 * from the background by AWTUtil.
	 */
	protected void paintSeparator(
		Graphics g1, Rectangle r, Position position,
		boolean collapsed, Position iconPosition)
	{
		Color bg = getBackground();

		Color fg = getForeground();

		Color border = AWTUtil.toBorderColor(bg);
		Color highlight = AWTUtil.toHighlightColor(bg);
		Color shadow = AWTUtil.toShadowColor(bg);

		if (separatorRelief) {
			switch (position) {
			case TOP:
			case BOTTOM:
				{
					int left = r.x;
					int right = left + r.width - 1;

					int top = r.y;
					// Each long edge gets a two-line bevel: border then highlight on the top or
					// left edge, shadow then border on the bottom or right edge. The edge that
					// faced a collapsed pane is skipped.
					if (! ((collapsed == true) && (position == Position.TOP))) {
						g1.setColor(border);
						g1.drawLine(left, top, right, top);
						g1.setColor(highlight);
						g1.drawLine(left, top+1, right, top+1);
					}

					int bottom = top + r.height - 1;
					if (! ((collapsed == true) && (position == Position.BOTTOM))) {
						g1.setColor(shadow);
						g1.drawLine(left, bottom-1, right, bottom-1);
						g1.setColor(border);
						g1.drawLine(left, bottom, right, bottom);
					}
				}
				break;

			default:
				{
					int left = r.x;

					int top = r.y;
					int bottom = top + r.height - 1;
					if (! ((collapsed == true) && (position == Position.LEFT))) {
						g1.setColor(border);
						g1.drawLine(left, top, left, bottom);
						g1.setColor(highlight);
						g1.drawLine(left+1, top, left+1, bottom);
					}

					int right = left + r.width - 1;
					if (! ((collapsed == true) && (position == Position.RIGHT))) {
						g1.setColor(shadow);
						g1.drawLine(right-1, top, right-1, bottom);
						g1.setColor(border);
						g1.drawLine(right, top, right, bottom);
					}
				}
				break;
			}
		}

		if (separatorHandle) {
			switch (position) {
			case TOP:
			case BOTTOM:
				{
					int left = r.x;
					int right = left + r.width - 1;

					// Centers the grip across the strip's thickness; with a separator of 8 and
					// HANDLE_SIZE 3, the grip starts 2 pixels in.
					int top = r.y + ((r.height - HANDLE_SIZE) / 2);
					int bottom = top + HANDLE_SIZE - 1;

					int width = (right - left) + 1;
					// The grip runs along the strip for at most AWTUtil.px(30) pixels, centered
					// along its length.
					int handleWidth = Math.min(width, AWTUtil.px(30));
					int x0 = left + ((width - handleWidth) / 2);

					// The loop steps by 2 and draws on every other step, so lines fall 4 pixels
					// apart. For handleWidth 10, lines are drawn at x0, x0+4 and x0+8, each a
					// border line with a highlight line offset one pixel down and right.
					boolean odd = true;
					for (int x = x0, end = x + handleWidth - 1; x <= end; x += 2) {
						if (odd) {
							g1.setColor(border);
							g1.drawLine(x, top, x, bottom);
							g1.setColor(highlight);
							g1.drawLine(x+1, top+1, x+1, bottom+1);
						}

						odd = (odd) ? false : true;
					}
				}
				break;

			default:
				{
					// Same grip as above, with the axes swapped for vertical strips.
					int left = r.x + ((r.width - HANDLE_SIZE) / 2);
					int right = left + HANDLE_SIZE - 1;

					int top = r.y;
					int bottom = top + r.height - 1;

					int height = (bottom - top) + 1;
					int handleHeight = Math.min(height, AWTUtil.px(30));
					int y0 = top + ((height - handleHeight) / 2);

					boolean odd = true;
					for (int y = y0, end = y + handleHeight - 1; y <= end; y += 2) {
						if (odd) {
							g1.setColor(border);
							g1.drawLine(left, y, right, y);
							g1.setColor(highlight);
							g1.drawLine(left+1, y+1, right+1, y+1);
						}

						odd = (odd) ? false : true;
					}
				}
				break;
			}
		}

		if (collapsible) {
			g1.setColor(fg);
			paintCollapseIcon(g1, r, iconPosition);
		}
	}

	/**
	 * Places the icon one ICON_WIDTH from the start of the strip and centers it across the
	 * thickness; vertical strips swap width and height. The icon spans ICON_WIDTH to 2*ICON_WIDTH,
	 * inside the 3*ICON_WIDTH click zone used by updateCursor and whichPosition.
	 */
	protected final static void paintCollapseIcon(
		Graphics g1,
		Rectangle r,
		Position position)
	{
		int x;
		int y;
		int width;
		int height;

		switch (position) {
		case TOP:
			x = r.x + ICON_WIDTH;
			y = r.y + ((r.height - ICON_HEIGHT) / 2);
			width = ICON_WIDTH;
			height = ICON_HEIGHT;
			break;

		case BOTTOM:
			x = r.x + ICON_WIDTH;
			y = r.y + ((r.height - ICON_HEIGHT) / 2);
			width = ICON_WIDTH;
			height = ICON_HEIGHT;
			break;

		case LEFT:
			x = r.x + ((r.width - ICON_HEIGHT) / 2);
			y = r.y + ICON_WIDTH;
			width = ICON_HEIGHT;
			height = ICON_WIDTH;
			break;

		default:
			x = r.x + ((r.width - ICON_HEIGHT) / 2);
			y = r.y + ICON_WIDTH;
			width = ICON_HEIGHT;
			height = ICON_WIDTH;
			break;
		}

		drawTriangle(g1, x, y, width, height, position);
	}

	/**
	 * Builds a three-point triangle pointing toward position; with an odd width such as 7, the
	 * apex at x+3 is exactly midway between x and x+6. Filling and then outlining makes sure the
	 * edge pixels are drawn too.
	 */
	protected final static void drawTriangle(Graphics g1, int x, int y, int width, int height, Position position) {
		int[] xPoints = new int[3];
		int[] yPoints = new int[3];

		switch (position) {
		case TOP:
			xPoints[0] = x + (width / 2);
			yPoints[0] = y;
			xPoints[1] = x+width-1;
			yPoints[1] = y+height-1;
			xPoints[2] = x;
			yPoints[2] = yPoints[1];
			break;

		case BOTTOM:
			xPoints[0] = x;
			yPoints[0] = y;
			xPoints[1] = x+width-1;
			yPoints[1] = y;
			xPoints[2] = x+width/2;
			yPoints[2] = y+height-1;
			break;

		case LEFT:
			xPoints[0] = x+width-1;
			yPoints[0] = y;
			xPoints[1] = xPoints[0];
			yPoints[1] = y+height-1;
			xPoints[2] = x;
			yPoints[2] = y+height/2;
			break;

		default:
			xPoints[0] = x;
			yPoints[0] = y;
			xPoints[1] = x;
			yPoints[1] = y+height-1;
			xPoints[2] = x+width-1;
			yPoints[2] = y+height/2;
			break;
		}

		g1.fillPolygon(xPoints, yPoints, 3);
		g1.drawPolygon(xPoints, yPoints, 3);
	}

	public void addPaneResizedListener(PaneResizedListener listener) {
		// Listeners are stored in an EventListenerList keyed by PaneResizedListener.class.
		paneResizedListeners.add(PaneResizedListener.class, listener);
	}

	public void removePaneResizedListener(PaneResizedListener listener) {
		paneResizedListeners.remove(PaneResizedListener.class, listener);
	}

	/**
	 * Skips building the event when nobody listens. EventListenerList stores class and listener
	 * pairs, so the walk goes backwards in steps of 2 and the most recently added listener is
	 * called first.
	 */
	private void firePaneResized(Component component, Constraints constraints) {
		final Object[] listeners = paneResizedListeners.getListenerList();
		final int n = listeners.length;
		if (n == 0) {
			return;
		}

		PaneResizedEvent e = new PaneResizedEvent(this, component, constraints);
		for (int i = n-2; i >= 0; i -= 2) {
			if (listeners[i] == PaneResizedListener.class) {
				((PaneResizedListener) listeners[i+1]).paneResized(e);
			}
		}
	}

	/**
	 * Per-call snapshot of one visible child. compareTo sorts CENTER last and edge panes by child
	 * index, so earlier-added panes are placed first and take the full side; only the sign of the
	 * result matters.
	 */
	protected final static class LayoutInfo implements Comparable<LayoutInfo> {
		public Component component;
		public int index;
		public Position position;
		public double size; // fraction of the available space; 0 when collapsed, -1 for CENTER

		@Override
		public int compareTo(LayoutInfo other) {
			if (position == Position.CENTER) {
				return Integer.MAX_VALUE;
			} else if (other.position == Position.CENTER) {
				return Integer.MIN_VALUE;
			} else {
				return (index - other.index);
			}
		}
	}

	/**
	 * Five LayoutInfo slots are reused as scratch space and refilled by compileInfo on every size
	 * or layout call, so their contents are only valid until the next call.
	 */
	protected final static class Layout implements LayoutManager {
		private LayoutInfo[] infos = new LayoutInfo[5];

		public Layout() {
			for (int i = 0; i < infos.length; ++i) {
				infos[i] = new LayoutInfo();
			}
		}

		private int infoCount;
		private boolean hasCenter;
		/**
		 * Set together by compileInfo for each visible child; a hidden child sets neither its has
		 * flag nor its separator flag.
		 */
		private boolean hasTop;
		private boolean hasRight;
		private boolean hasBottom;
		private boolean hasLeft;
		private boolean hasTopSepar;
		private boolean hasRightSepar;
		private boolean hasBottomSepar;
		private boolean hasLeftSepar;

		/**
		 * Constraints come from the pane's own array, so these hooks have nothing to record.
		 */
		public void addLayoutComponent(String name, Component comp) {
			// NOP
		}

		public void removeLayoutComponent(Component comp) {
			// NOP
		}

		public Dimension minimumLayoutSize(Container parent) {
			return layoutSize((MultiSplitPane) parent, MINIMUM);
		}

		public Dimension preferredLayoutSize(Container parent) {
			return layoutSize((MultiSplitPane) parent, PREFERRED);
		}

		/**
		 * compileInfo must run first because doLayoutSize reads infos. Insets are added and the
		 * result is never below 1x1, so an empty pane with no insets reports 1x1.
		 */
		private Dimension layoutSize(MultiSplitPane pane, int sizeType) {
			compileInfo(pane);

			Dimension sz;

			if (infoCount == 0) {
				sz = new Dimension(0, 0);
			} else {
				sz = doLayoutSize(pane, sizeType);
			}

			Insets ins = pane.getInsets();
			sz.width += (ins.left + ins.right);
			sz.height += (ins.top + ins.bottom);

			if (sz.width < 1) {
				sz.width = 1;
			}
			if (sz.height < 1) {
				sz.height = 1;
			}

			return sz;
		}

		/**
		 * Rebuilds infos from the visible children only. A collapsed edge pane gets size 0 only
		 * when the pane is collapsible. After sorting, a CENTER child, if present, sits at
		 * infos[infoCount-1].
		 */
		private void compileInfo(MultiSplitPane pane) {
			infoCount = 0;

			hasCenter = false;
			hasTop = false;
			hasRight = false;
			hasBottom = false;
			hasLeft = false;

			hasTopSepar = false;
			hasRightSepar = false;
			hasBottomSepar = false;
			hasLeftSepar = false;

			Component[] comps = pane.getComponents();
			for (int i = 0, n = comps.length; i < n; ++i) {
				Component comp = comps[i];
				Constraints c = pane.constraints[i];

				// Writes into the live CENTER Constraints, so getConstraints shows size -1 and
				// collapsed false after any layout.
				if (c.position == Position.CENTER) {
					c.collapsed = false;
					c.size = -1;
				}

				if (comp.isVisible()) {
					LayoutInfo info = infos[infoCount++];
					info.component = comp;
					info.index = i;
					info.position = c.position;
					if (pane.collapsible && c.collapsed) {
						info.size = 0;
					} else {
						info.size = c.size;
					}

					switch (info.position) {
					case TOP:
						hasTop = true;
						hasTopSepar = true;
						break;
					case BOTTOM:
						hasBottom = true;
						hasBottomSepar = true;
						break;
					case LEFT:
						hasLeft = true;
						hasLeftSepar = true;
						break;
					case RIGHT:
						hasRight = true;
						hasRightSepar = true;
						break;
					case CENTER:
						hasCenter = true;
						break;
					}
				}
			}

			if (infoCount > 1) {
				// Only the first infoCount slots are sorted; the rest hold stale data from earlier
				// calls.
				Arrays.sort(infos, 0, infoCount);
			}
		}

		/**
		 * Starts from the center's size, then wraps edge panes from the last-added inward-out to
		 * the first. Top and bottom panes add height and widen to their own width; left and right
		 * panes add width. Each pane also adds one separator thickness. Example: center 100x50,
		 * TOP 200x20 added first, LEFT 40x80 added second, separator 5: LEFT gives 145x80, then
		 * TOP gives 200x105.
		 */
		private Dimension doLayoutSize(MultiSplitPane pane, int sizeType) {
			int index = infoCount - 1;

			Dimension sz;

			if (hasCenter) {
				Component comp = infos[index].component;
				switch (sizeType) {
				case MINIMUM:
					sz = comp.getMinimumSize();
					break;
				case PREFERRED:
					sz = comp.getPreferredSize();
					break;
				default:
					// STRICT_MINIMUM:
					// Strict minimum: 1x1. We must make sure that at least
					// 1 pixel is left for exactly the Component at
					// Constraints.position == Position.CENTER.
					sz = new Dimension(1, 1);
					break;
				}
				--index;
			} else {
				sz = new Dimension(0, 0);
			}

			// index now points past CENTER when one exists, so only edge panes are visited.
			for (; index >= 0; --index) {
				LayoutInfo info = infos[index];

				Component comp = info.component;

				Dimension sc;
				switch (sizeType) {
				case MINIMUM:
					sc = comp.getMinimumSize();
					break;
				case PREFERRED:
					sc = comp.getPreferredSize();
					break;
				default:
					// STRICT_MINIMUM
					sc = new Dimension(1, 1);
					break;
				}

				switch (info.position) {
				case TOP:
				case BOTTOM:
					// smallest width for taking into account the width of the
					// possible separators...
					sz.width = Math.max(sc.width, sz.width);
					sz.height += sc.height;
					if (hasTopSepar || hasBottomSepar) {
						sz.width = Math.max(pane.separatorSize, sz.width);
						sz.height += pane.separatorSize;
					}
					break;
				case LEFT:
				case RIGHT:
					// smallest height for taking into account the height of
					// the possible separators...
					sz.width += sc.width;
					sz.height = Math.max(sc.height, sz.height);
					if (hasLeftSepar || hasRightSepar) {
						sz.width += pane.separatorSize;
						sz.height = Math.max(pane.separatorSize, sz.height);
					}
					break;
				}
			}

			return sz;
		}

		/**
		 * Parks every child offscreen, then recomputes infos. It trims the rectangle x, y, width,
		 * height side by side for each edge pane in sorted order, recording each separator as it
		 * goes, and gives whatever is left to CENTER.
		 */
		public void layoutContainer(Container parent) {
			MultiSplitPane pane = (MultiSplitPane) parent;
			Insets ins = pane.getInsets();
			int x = ins.left;
			int y = ins.top;
			int width = pane.getWidth() - ins.left - ins.right;
			int height = pane.getHeight() - ins.top - ins.bottom;

			pane.availableWidth = width;
			pane.availableHeight = height;

			Rectangle topSepar = pane.topSeparator;
			Rectangle rightSepar = pane.rightSeparator;
			Rectangle bottomSepar = pane.bottomSeparator;
			Rectangle leftSepar = pane.leftSeparator;

			// Separators start absent and are recorded only when their pane is placed.
			topSepar.width = -1;
			rightSepar.width = -1;
			bottomSepar.width = -1;
			leftSepar.width = -1;

			pane.hasSeparators = false;

			// Move all child components out of sight; the visible ones
			// get their real bounds below.
			Component[] comps = pane.getComponents();
			// Hidden children and collapsed panes keep these 1x1 offscreen bounds, so they never
			// show stale bounds from an earlier layout.
			for (Component comp: comps) {
				comp.setBounds(-1, -1, 1, 1);
			}

			compileInfo(pane);
			if (infoCount == 0) {
				return;
			}

			// Grows width and height to at least one pixel per child plus separators, so the
			// trimming below stays positive; content then runs past the pane's edge instead.
			Dimension strictMinSz = doLayoutSize(pane, STRICT_MINIMUM);

			if (width < strictMinSz.width) {
				width = strictMinSz.width;
			}
			if (height < strictMinSz.height) {
				height = strictMinSz.height;
			}

			LayoutInfo topInfo = null;
			LayoutInfo rightInfo = null;
			LayoutInfo bottomInfo = null;
			LayoutInfo leftInfo = null;

			for (int i = 0; i < infoCount; ++i) {
				LayoutInfo info = infos[i];
				switch (info.position) {
				case TOP:
					topInfo = info;
					break;
				case RIGHT:
					rightInfo = info;
					break;
				case BOTTOM:
					bottomInfo = info;
					break;
				case LEFT:
					leftInfo = info;
					break;
				}
			}

			// width and height available for Position.CENTER, Position.TOP,
			// Position.BOTTOM... minus necessary 1 pixel for REALLY drawing
			// Position.CENTER.

			int centerWidth = width;
			// Takes off each separator plus one reserved pixel for every non-collapsed edge pane
			// and for CENTER. Example: width 300 with LEFT at 0.25, RIGHT collapsed, a CENTER and
			// separator 5 gives 300-1-5-1-5 = 288, so LEFT gets rint(0.25*288) = 72.
			if (hasLeft && (leftInfo.size > 0)) {
				--centerWidth;
			}
			if (hasLeftSepar) {
				centerWidth -= pane.separatorSize;
			}
			if (hasCenter) {
				--centerWidth;
			}
			if (hasRight && (rightInfo.size > 0)) {
				--centerWidth;
			}
			if (hasRightSepar) {
				centerWidth -= pane.separatorSize;
			}

			int centerHeight = height;
			if (hasTop && (topInfo.size > 0)) {
				--centerHeight;
			}
			if (hasTopSepar) {
				centerHeight -= pane.separatorSize;
			}
			if (hasCenter) {
				--centerHeight;
			}
			if (hasBottom && (bottomInfo.size > 0)) {
				--centerHeight;
			}
			if (hasBottomSepar) {
				centerHeight -= pane.separatorSize;
			}

			// Stored so doDrag converts pixel sizes using the same base that produced them.
			pane.availableWidth = centerWidth;
			pane.availableHeight = centerHeight;

			// Fractions are independent and can sum past 1, so each pane is clamped to what
			// remains and later panes are squeezed.
			int remWidth = centerWidth;
			int remHeight = centerHeight;

			for (int i = 0; i < infoCount; ++i) {
				LayoutInfo info = infos[i];
				Component comp = info.component;

				switch (info.position) {
				case TOP:
					// A collapsed pane with size 0 stays parked, but its separator is still
					// placed. Any other pane gets at least one pixel.
					if (info.size > 0) {
						int top = (int) Math.rint(info.size * centerHeight);
						if (top > remHeight) {
							top = remHeight;
						}
						if (top < 1) {
							top = 1;
						}

						comp.setBounds(x, y, width, top);
						height -= top;

						y += top;
						remHeight -= top;
					}

					if (hasTopSepar) {
						topSepar.x = x;
						topSepar.y = y;
						topSepar.width = width;
						topSepar.height = pane.separatorSize;

						height -= pane.separatorSize;

						y += pane.separatorSize;
						remHeight -= pane.separatorSize;
					}
					break;
				case BOTTOM:
					{
						// The bottom pane is cut from the current bottom edge, so y stays put, and
						// its separator sits just above it.
						int bottom = y + height;

						if (info.size > 0) {
							int h = (int) Math.rint(info.size * centerHeight);
							if (h > remHeight) {
								h = remHeight;
							}
							if (h < 1) {
								h = 1;
							}

							bottom -= h;

							comp.setBounds(x, bottom, width, h);
							height -= h;

							remHeight -= h;
						}

						if (hasBottomSepar) {
							bottomSepar.x = x;
							bottomSepar.y = bottom - pane.separatorSize;
							bottomSepar.width = width;
							bottomSepar.height = pane.separatorSize;

							height -= pane.separatorSize;

							remHeight -= pane.separatorSize;
						}
					}
					break;
				case LEFT:
					if (info.size > 0) {
						int left = (int) Math.rint(info.size * centerWidth);
						if (left > remWidth) {
							left = remWidth;
						}
						if (left < 1) {
							left = 1;
						}

						comp.setBounds(x, y, left, height);
						width -= left;

						x += left;
						remWidth -= left;
					}

					if (hasLeftSepar) {
						leftSepar.x = x;
						leftSepar.y = y;
						leftSepar.width = pane.separatorSize;
						leftSepar.height = height;

						width -= pane.separatorSize;

						x += pane.separatorSize;
						remWidth -= pane.separatorSize;
					}
					break;
				case RIGHT:
					{
						// The right pane is cut from the current right edge, so x stays put, and
						// its separator sits just left of it.
						int right = x + width;

						if (info.size > 0) {
							int w = (int) Math.rint(info.size * centerWidth);
							if (w > remWidth) {
								w = remWidth;
							}
							if (w < 1) {
								w = 1;
							}

							right -= w;

							comp.setBounds(right, y, w, height);
							width -= w;

							remWidth -= w;
						}

						if (hasRightSepar) {
							rightSepar.x = right - pane.separatorSize;
							rightSepar.y = y;
							rightSepar.width = pane.separatorSize;
							rightSepar.height = height;

							width -= pane.separatorSize;

							remWidth -= pane.separatorSize;
						}
					}
					break;
				}
			}

			// CENTER is last after sorting and takes the leftover rectangle.
			if (hasCenter) {
				LayoutInfo info = infos[infoCount-1];
				Component comp = info.component;
				comp.setBounds(x, y, width, height);
			}

			pane.hasSeparators = ((topSepar.width > 0) || (rightSepar.width > 0) ||
				(bottomSepar.width > 0) || (leftSepar.width > 0));
		}
	} // class Layout

	/**
	 * Tracks two gestures: a drag, holding the pane's live Constraints and the last mouse point,
	 * and a click, where clickedPosition set on press is checked on release.
	 */
	protected final class MouseHandler extends MouseInputAdapter {
		private boolean dragging;
		private Component resizedComponent;
		private Constraints resizedConstraints;
		private int dragX;
		private int dragY;

		private Position clickedPosition;

		/**
		 * One-element array used by whichPosition to report whether the point is in a collapse
		 * zone.
		 */
		private boolean[] buttonClicked;

		public MouseHandler() {
			dragY = -1;
			dragX = -1;
			buttonClicked = new boolean[1];
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			if (hasSeparators) {
				updateCursor(e);
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (hasSeparators) {
				if (getCursor() != normalCursor) {
					setCursor(normalCursor);
				}
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			if (hasSeparators) {
				updateCursor(e);
			}
		}

		/**
		 * Checks top, right, bottom and left separators in that order. The first 3*ICON_WIDTH
		 * pixels along a strip show the hand cursor when collapsible; the rest show the resize
		 * cursor.
		 */
		private void updateCursor(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();

			Cursor cursor;
			if ((topSeparator.width > 0) &&
			    (x >= topSeparator.x) && (x < topSeparator.x + topSeparator.width) &&
			    (y >= topSeparator.y) && (y < topSeparator.y + topSeparator.height))
			{
				if (collapsible &&
				    (x < topSeparator.x + (3 * ICON_WIDTH)))
				{
					cursor = clickButtonCursor;
				} else {
					cursor = horizontalResizeCursor;
				}
			} else if ((rightSeparator.width > 0) &&
			    (x >= rightSeparator.x) && (x < rightSeparator.x + rightSeparator.width) &&
			    (y >= rightSeparator.y) && (y < rightSeparator.y + rightSeparator.height))
			{
				if (collapsible &&
				    (y < rightSeparator.y + (3 * ICON_WIDTH)))
				{
					cursor = clickButtonCursor;
				} else {
					cursor = verticalResizeCursor;
				}
			} else if ((bottomSeparator.width > 0) &&
			    (x >= bottomSeparator.x) && (x < bottomSeparator.x + bottomSeparator.width) &&
			    (y >= bottomSeparator.y) && (y < bottomSeparator.y + bottomSeparator.height))
			{
				if (collapsible &&
				    (x < bottomSeparator.x + (3 * ICON_WIDTH)))
				{
					cursor = clickButtonCursor;
				} else {
					cursor = horizontalResizeCursor;
				}
			} else if ((leftSeparator.width > 0) &&
			    (x >= leftSeparator.x) && (x < leftSeparator.x + leftSeparator.width) &&
			    (y >= leftSeparator.y) && (y < leftSeparator.y + leftSeparator.height))
			{
				if (collapsible &&
				    (y < leftSeparator.y + (3 * ICON_WIDTH)))
				{
					cursor = clickButtonCursor;
				} else {
					cursor = verticalResizeCursor;
				}
			} else {
				cursor = normalCursor;
			}

			if (getCursor() != cursor) {
				setCursor(cursor);
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (! hasSeparators) {
				return;
			}

			int x = e.getX();
			int y = e.getY();

			// A press in the collapse zone starts a click; anywhere else on a separator starts a
			// drag.
			Position position = whichPosition(x, y, buttonClicked);
			if (position == null) {
				return;
			}

			if (buttonClicked[0]) {
				startClick(position);
			} else {
				startDrag(position, x, y);
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (dragging) {
				doDrag(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// A release without a drag is sent to endClick, which does nothing unless the press
			// began in a collapse zone.
			if (dragging) {
				endDrag(e);
			} else {
				endClick(e);
			}
		}

		/**
		 * Uses the same hit test as updateCursor and returns null off every separator. The flag is
		 * reset first so a stale true from an earlier call cannot leak.
		 */
		private Position whichPosition(int x, int y, boolean[] buttonClickedRtn) {
			Position position = null;
			buttonClickedRtn[0] = false;

			if ((topSeparator.width > 0) &&
			    (x >= topSeparator.x) && (x < topSeparator.x + topSeparator.width) &&
			    (y >= topSeparator.y) && (y < topSeparator.y + topSeparator.height))
			{
				position = Position.TOP;

				if (collapsible &&
				    (x < topSeparator.x + (3 * ICON_WIDTH)))
				{
					buttonClickedRtn[0] = true;
				}
			} else if ((rightSeparator.width > 0) &&
			    (x >= rightSeparator.x) && (x < rightSeparator.x + rightSeparator.width) &&
			    (y >= rightSeparator.y) && (y < rightSeparator.y + rightSeparator.height))
			{
				position = Position.RIGHT;

				if (collapsible &&
				    (y < rightSeparator.y + (3 * ICON_WIDTH)))
				{
					buttonClickedRtn[0] = true;
				}
			} else if ((bottomSeparator.width > 0) &&
			    (x >= bottomSeparator.x) && (x < bottomSeparator.x + bottomSeparator.width) &&
			    (y >= bottomSeparator.y) && (y < bottomSeparator.y + bottomSeparator.height))
			{
				position = Position.BOTTOM;

				if (collapsible &&
				    (x < bottomSeparator.x + (3 * ICON_WIDTH)))
				{
					buttonClickedRtn[0] = true;
				}
			} else if ((leftSeparator.width > 0) &&
			    (x >= leftSeparator.x) && (x < leftSeparator.x + leftSeparator.width) &&
			    (y >= leftSeparator.y) && (y < leftSeparator.y + leftSeparator.height))
			{
				position = Position.LEFT;

				if (collapsible &&
				    (y < leftSeparator.y + (3 * ICON_WIDTH)))
				{
					buttonClickedRtn[0] = true;
				}
			}

			return position;
		}

		private void startDrag(Position position, int x, int y) {
			int index = indexOfPosition(position);
			Component comp = getComponent(index);
			// Holds the live object so each drag step edits the pane's own Constraints.
			Constraints c = constraints[index]; // no need for a defensive copy

			resizedComponent = comp;
			resizedConstraints = c;

			dragX = x;
			dragY = y;

			dragging = true;
		}

		/**
		 * Works incrementally: the new pixel size is the current size plus the mouse delta since
		 * the last event, divided by the available space. TOP and LEFT grow with positive deltas;
		 * BOTTOM and RIGHT grow as the mouse moves up or left. Example: a 72-pixel TOP pane with
		 * availableHeight 288, dragged down 10, gets 82/288 ≈ 0.285.
		 */
		private void doDrag(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			int dX = x - dragX;
			int dY = y - dragY;

			dragX = x;
			dragY = y;

			double s = 0;

			switch (resizedConstraints.position) {
			case TOP:
				{
					int h = resizedComponent.getHeight() + dY;
					s = h / (double) availableHeight;
				}
				break;

			case BOTTOM:
				{
					int h = resizedComponent.getHeight() - dY;
					s = h / (double) availableHeight;
				}
				break;

			case LEFT:
				{
					int w = resizedComponent.getWidth() + dX;
					s = w / (double) availableWidth;
				}
				break;

			case RIGHT:
				{
					int w = resizedComponent.getWidth() - dX;
					s = w / (double) availableWidth;
				}
				break;
			}

			// Keeps the size strictly between 0 and 1, so a dragged pane never reaches the
			// collapsed size of 0.
			if (s <= 0) {
				s = 0.000001;
			} else if (s >= 1) {
				s = 0.999999;
			}

			// Dragging a collapsed pane opens it, starting from its parked 1-pixel size. The size
			// is reset to 0 so the change check below always fires.
			if (resizedConstraints.collapsed) {
				resizedConstraints.collapsed = false;
				resizedConstraints.size = 0;
			}

			if (resizedConstraints.size != s) {
				resizedConstraints.size = s;
				revalidate();
				repaint();
			}
		}

		/**
		 * Listeners hear once per drag, at release, and not on every move; a press and release
		 * without movement still notifies them.
		 */
		private void endDrag(MouseEvent e) {
			firePaneResized(resizedComponent, resizedConstraints);

			resizedComponent = null;
			resizedConstraints = null;

			dragY = -1;
			dragX = -1;

			dragging = false;
		}

		private void startClick(Position position) {
			clickedPosition = position;
		}

		/**
		 * Toggles only when the release lands in the collapse zone of the same separator that was
		 * pressed; the pending click is cleared either way.
		 */
		private void endClick(MouseEvent e) {
			if (clickedPosition != null) {
				Position position = whichPosition(e.getX(), e.getY(), buttonClicked);
				if ((position == clickedPosition) && buttonClicked[0]) {
					toggleCollapsed(position);
				}
				clickedPosition = null;
			}
		}

		/**
		 * Both callers reach this only when collapsible is true. The flag is flipped before
		 * listeners are notified, so they see the new state, and then the layout is redone.
		 */
		private void toggleCollapsed(Position position) {
			int index = indexOfPosition(position);
			Constraints c = constraints[index]; // no need for a defensive copy
			resizedConstraints = c;
			c.collapsed = ! c.collapsed;

			firePaneResized(getComponent(index), c);
			resizedConstraints = null;

			revalidate();
			repaint();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (! hasSeparators) {
				return;
			}

			// A double-click with button 1 on the drag area of a separator, outside the collapse
			// zone, toggles collapse as well.
			if ((e.getButton() == MouseEvent.BUTTON1) &&
			    (e.getClickCount() == 2))
			{
				Position position = whichPosition(e.getX(), e.getY(), buttonClicked);
				if ((position != null) && (! buttonClicked[0])) {
					if (collapsible) {
						toggleCollapsed(position);
					}
				}
			}
		}
	} // class MouseHandler
}
