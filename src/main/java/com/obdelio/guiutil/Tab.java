package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A tab in a TabbedSplitPane.
 */
public abstract class Tab {
    protected Component component;
    protected boolean atStart;
    protected boolean selected;
    protected TabbedSplitPane pane;
    protected Object userData;

    public enum Side {TOP, RIGHT, BOTTOM, LEFT;}
    protected Side side;

    /**
     * Bounds in pane coordinates, read by paintSimpleTab. They are not set by this class.
     */
    protected int x, y, width, height;

    protected boolean precedesSelected; // if true, no separator is drawn

    /**
     * Shared by all tabs and scaled once, by the first constructor.
     */
    protected static int SEPARATOR_GAP;

    protected Tab(Component component, boolean atStart) {
        this.component = component;
        this.atStart = atStart;
        this.selected = false;

        if (SEPARATOR_GAP <= 0)
            SEPARATOR_GAP = AWTUtil.px(3);
    }

    /**
     * Returns the component contained in this tab.
     */
    public Component getComponent() {
        return component;
    }

    /**
     * Returns the tab location in the tab area to which it belongs.
     * @return true if this tab appears at the "start" side of the tab area.
     */
    public boolean isAtStart() {
        return atStart;
    }

    /**
     * Returns true if this tab is currently selected.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns the TabbedSplitPane containing this tab.
     */
    public TabbedSplitPane getPane() {
        return pane;
    }

    /**
     * Sets tab data.
     */
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Gets tab data.
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * A tab's "custom" background color. By default, this method returns
     * null, that is, a Tab doesn't have a "custom" background color.
     */
    public Color getBackground() {
        return null;
    }

    /**
     * Returns the label to be used a tab's title.
     */
    public abstract String getLabel();

    /**
     * Returns the icon to be used a tab's icon.
     */
    public abstract Icon getIcon();

    /**
     * Returns the tool tip string to be used for this tab.
     */
    public abstract String getToolTip();

    /**
     * Returns tab's intrinsic dimension.
     */
    public abstract Dimension getIntrinsicSize();

    /**
     * Paints the tab.
     */
    public abstract void paint(Graphics g,
                               Color background,
                               Color outline, Color highlight,
                               Color shadow, Color threeD);

    /**
     * Fills the tab's background and, if the tab is selected, draws its
     * three sides; otherwise draws a separator unless the tab precedes
     * the selected one.
     */
    protected void paintSimpleTab(Graphics g, Color fillColor,
                                  Color outline, Color highlight,
                                  Color shadow, Color threeD) {
        // A selected tab starts 2 px later along the tab row.
        int selectedInc = (selected ? 2 : 0);

        /* Fill the tab */

        g.setColor(fillColor);

        // side must be set before painting; a null side makes this switch throw
        // NullPointerException.
        switch (side) {
          case LEFT:
            // The fill always overhangs 2 px toward the pane, so the tab merges with the adjoining
            // area. The last pixel along the row is left for the separator. Example: TOP, x=10,
            // width=50 fills x 10..58 when unselected and 12..58 when selected.
            g.fillRect(x, y+selectedInc, width+2, height-1-selectedInc);
            break;
          case RIGHT:
            g.fillRect(x-2, y+selectedInc, width+2, height-1-selectedInc);
            break;
          case TOP:
            g.fillRect(x+selectedInc, y, width-1-selectedInc, height+2);
            break;
          case BOTTOM:
          default:
            g.fillRect(x+selectedInc, y-2, width-1-selectedInc, height+2);
            break;
        }

        /* Draw the three sides of the tab */

        int left = x, top  = y, right = left+width-1, bottom = top+height-1;

        // The outline is open on the pane side. Its ends reach one pixel past the tab (right+1,
        // left-1, top-1, bottom+1) to meet the pane's border.
        if (selected) {
            g.setColor(outline);
            switch (side) {
              case LEFT:
                g.drawLine(right+1, top, left, top);
                g.drawLine(left, top, left, bottom);
                g.drawLine(left, bottom, right+1, bottom);
                break;
              case RIGHT:
                g.drawLine(left-1, top, right, top);
                g.drawLine(right, top, right, bottom);
                g.drawLine(right, bottom, left-1, bottom);
                break;
              case BOTTOM:
                g.drawLine(left, top-1, left, bottom);
                g.drawLine(left, bottom, right, bottom);
                g.drawLine(right, bottom, right, top-1);
                break;
              case TOP:
              default:
                g.drawLine(left, bottom+1, left, top);
                g.drawLine(left, top, right, top);
                g.drawLine(right, top, right, bottom+1);
                break;
            }

            // Shrinks the box by one pixel so the bevel lines fall inside the outline.
            left++; top++; right--; bottom--;

            // Shadow then highlight gives the raised look. Lines again reach 2 px toward the pane
            // to join the fill overhang.
            g.setColor(shadow);
            switch (side) {
              case LEFT:
                g.drawLine(left, bottom, right+2, bottom);
                break;
              case RIGHT:
                g.drawLine(right, top, right, bottom);
                g.drawLine(right, bottom, left-2, bottom);
                break;
              case BOTTOM:
                g.drawLine(left, bottom, right, bottom);
                g.drawLine(right, bottom, right, top-2);
                break;
              case TOP:
              default:
                g.drawLine(right, top, right, bottom+2);
                break;
            }

            g.setColor(highlight);
            switch (side) {
              case LEFT:
                g.drawLine(right+2, top, left, top);
                g.drawLine(left, top, left, bottom);
                break;
              case RIGHT:
                g.drawLine(left-2, top, right, top);
                break;
              case BOTTOM:
                g.drawLine(left, top-2, left, bottom);
                break;
              case TOP:
              default:
                g.drawLine(left, bottom+2, left, top);
                g.drawLine(left, top, right, top);
                break;
            }
        } else if (precedesSelected == false) {
            switch (side) {
              case LEFT:
              case RIGHT:
                // Tabs stacked vertically are separated along their bottom edge.
                drawSeparator(g, outline, shadow, left, bottom, right,bottom);
                break;
              case TOP:
              case BOTTOM:
              default:
                drawSeparator(g, outline, shadow, right, top, right, bottom);
                break;
            }
        }
    }

    protected static void drawSeparator(Graphics g, Color outline, Color shadow,
                                        int x1, int y1, int x2, int y2) {
        // Equal x means vertical. Otherwise the line is horizontal and only y1 is used.
        if (x1 == x2) {
            // vertical
            y1 += SEPARATOR_GAP;
            // Both ends are pulled in. Example: with SEPARATOR_GAP 3 and y 0..29, the line spans
            // 3..27.
            y2 -= (SEPARATOR_GAP-1);

            g.setColor(shadow);
            // The shadow line lies one pixel left of or above the outline line, which gives an
            // etched look.
            g.drawLine(x1-1, y1, x1-1, y2);

            g.setColor(outline);
            g.drawLine(x1, y1, x1, y2);
        } else {
            // horizontal
            x1 += SEPARATOR_GAP;
            x2 -= (SEPARATOR_GAP-1);

            g.setColor(shadow);
            g.drawLine(x1, y1-1, x2, y1-1);

            g.setColor(outline);
            g.drawLine(x1, y1, x2, y1);
        }
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(getClass().getName());

        buf.append("[atStart=");
        buf.append(atStart);

        buf.append(",selected=");
        buf.append(selected);

        buf.append(",side=");
        buf.append(side);

        buf.append(",x=");
        buf.append(x);

        buf.append(",y=");
        buf.append(y);

        buf.append(",width=");
        buf.append(width);

        buf.append(",height=");
        buf.append(height);

        buf.append(",component=");
        buf.append(component);

        buf.append(']');

        return buf.toString();
    }

    /**
     * Returns the rectangles of the buttons drawn in this tab.
     *
     * @return null by default.
     */
    public Rectangle[] getButtons() {
        // Subclasses that draw buttons return their rectangles.
        return null;
    }

    public void mousePressed(MouseEvent event, int button) {
        // Any mouse button selects an unselected tab. pane must be set by then, or this throws
        // NullPointerException.
        if (selected == false)
            pane.selectTab(this);
    }

    public void mouseReleased(MouseEvent event, int button) {
    }
}
