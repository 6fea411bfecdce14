/*
 * Draws a Swing tab that shows an optional icon and a label, and marks the selected tab with a
 * ribbed "tear-off" strip along one edge. Position, size, side, selection state and the owning
 * pane come from the Tab superclass. getIntrinsicSize and paint use the same margin, gap and strip
 * sizes, so the measured size and the painted layout match. getButtons returns the strip as a hit
 * rectangle. The mouse handlers select the tab on a press, and on a release over that strip they
 * ask the pane to move the tab to its other end.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

public class TearOffTab extends Tab {
    protected String label;
    protected Icon icon;

    //--

    protected boolean hideLabelUnlessSelected;
    protected boolean rotateIcon;

    /**
     * Hit rectangles that getButtons fills in place; the same array and Rectangle objects are
     * returned on every call.
     */
    protected Rectangle[] buttons;

    //--

    // Scaled sizes, computed once by the first constructed tab.
    protected static int ICON_GAP;
    protected static int LABEL_MARGIN_WIDTH;
    protected static int LABEL_MARGIN_HEIGHT;
    protected static int TEAR_OFF_THICKNESS;

    /**
     * Uses the defaults: the label is always shown, the icon turns with vertical text, and there
     * is a single hit rectangle for the tear-off strip.
     */
    public TearOffTab(String label, Icon icon,
                      Component cdc, boolean atStart) {
        this(label, icon, cdc, atStart,
                false, true, 1);
    }

    public TearOffTab(String label, Icon icon,
                      Component cdc, boolean atStart,
                      boolean hideLabelUnlessSelected,
                      boolean rotateIcon) {
        this(label, icon, cdc, atStart,
                hideLabelUnlessSelected, rotateIcon, 1);
    }

    /**
     * buttonCount sizes the hit-rectangle array; getButtons here fills only element 0, so the
     * count must be at least 1.
     */
    protected TearOffTab(String label, Icon icon,
                         Component cdc, boolean atStart,
                         boolean hideLabelUnlessSelected,
                         boolean rotateIcon,
                         int buttonCount) {
        super(cdc, atStart);

        this.label = label;
        this.icon = icon;
        this.hideLabelUnlessSelected = hideLabelUnlessSelected;
        this.rotateIcon = rotateIcon;

        this.buttons = new Rectangle[buttonCount];
        for (int i = 0; i < buttonCount; ++i) {
            this.buttons[i] = new Rectangle();
        }
        
        // A zero thickness means the shared sizes have not been set yet, so only the first
        // constructor call computes them with AWTUtil.px.
        if (TEAR_OFF_THICKNESS == 0) {
            ICON_GAP = AWTUtil.px(4);
            LABEL_MARGIN_WIDTH = AWTUtil.px(5);
            LABEL_MARGIN_HEIGHT = AWTUtil.px(5);
            TEAR_OFF_THICKNESS = AWTUtil.px(3);
        }
    }

    //--

    public void setHidingLabelUnlessSelected(boolean v) {
        hideLabelUnlessSelected = v;
    }

    public boolean isHidingLabelUnlessSelected() {
        return hideLabelUnlessSelected;
    }

    public void setRotatingIcon(boolean v) {
        rotateIcon = v;
    }

    public boolean isRotatingIcon() {
        return rotateIcon;
    }

    //--

    @Override public String getLabel() {
        return label;
    }

    @Override public Icon getIcon() {
        return icon;
    }

    /**
     * The label becomes the tooltip only when it is hidden, so a tab that shows only its icon
     * still tells the user its name.
     */
    @Override public String getToolTip() {
        return (showLabel() ? null : label);
    }

    /**
     * The label is hidden only when there is an icon to show instead, hiding is turned on, and the
     * tab is not selected.
     */
    protected boolean showLabel() {
        return (icon == null || !hideLabelUnlessSelected || selected);
    }

    /**
     * Measures the tab as if horizontal, then swaps for the left and right sides; for example, if
     * px returns its argument, a 16x16 icon, a label 40 wide and a font height of 15 give
     * w=10+16+4+40=70 and h=max(15,16)+10+3=29, or 29x70 when vertical.
     */
    @Override public Dimension getIntrinsicSize() {
        boolean showLabel = showLabel();

        FontMetrics fm = pane.getFontMetrics(getLabelFont());

        final boolean vertical;
        switch (side) {
        case LEFT:
        case RIGHT:
            vertical = true;
            break;
        default:
            vertical = false;
        }

        int iconW = 0;
        int iconH = 0;
        if (icon != null) {
            iconW = icon.getIconWidth();
            iconH = icon.getIconHeight();
            // An icon that stays upright on a vertical tab lies across the rotated text axis, so
            // its width and height swap in the horizontal measure.
            if (vertical && !rotateIcon) {
                int tmp = iconW;
                iconW = iconH;
                iconH = tmp;
            }
        }

        int w = 2 * LABEL_MARGIN_WIDTH;
        if (icon != null) {
            w += iconW + ICON_GAP;
        }
        if (showLabel) {
            w += getLabelWidth(fm);
        }

        // The strip thickness is always added, so a tab keeps the same size whether or not it is
        // selected and showing the strip.
        int h = Math.max(getLabelHeight(fm), iconH) +
            2 * LABEL_MARGIN_HEIGHT + TEAR_OFF_THICKNESS;

        if (vertical) {
            int tmp = w;
            w = h;
            h = tmp;
        }

        return new Dimension(w, h);
    }

    protected Font getLabelFont() {
        return pane.getFont();
    }

    protected int getLabelWidth(FontMetrics fm) {
        return fm.stringWidth(label);
    }

    protected int getLabelHeight(FontMetrics fm) {
        return fm.getAscent() + fm.getDescent();
    }

    //--

    @Override public void paint(Graphics g,
                                Color face, Color light,
                                Color mid, Color dark, Color text) {
        paintSimpleTab(g, face, light, mid, dark, text);

        // The strip is drawn on the edge opposite the tab's side (left edge for RIGHT, right edge
        // for LEFT, top for BOTTOM, bottom otherwise) and inset 3 pixels at each end; getButtons
        // uses the same edges.
        if (selected) {
            int right = x + width - 1;
            int bottom = y + height - 1;

            switch (side) {
            case RIGHT:
                paintTearOff(g, x, y+3, x, bottom-3,
                        face, light, mid, dark, text);
                break;
            case LEFT:
                paintTearOff(g, right-TEAR_OFF_THICKNESS, y+3,
                        right-TEAR_OFF_THICKNESS, bottom-3,
                        face, light, mid, dark, text);
                break;
            case BOTTOM:
                paintTearOff(g, x+3, y, right-3, y,
                        face, light, mid, dark, text);
                break;
            default:
                paintTearOff(g, x+3, bottom-TEAR_OFF_THICKNESS,
                        right-3, bottom-TEAR_OFF_THICKNESS,
                        face, light, mid, dark, text);
                break;
            }
        }

        Graphics2D g2;
        int xx, yy;
        boolean rotated = false;

        // Vertical tabs get a copy of the graphics that is translated and rotated, so the label
        // can be drawn as horizontal text: RIGHT turns clockwise from the top-right corner, and
        // LEFT turns counter-clockwise from the bottom-left corner. xx and yy are then in rotated
        // coordinates.
        switch (side) {
        case RIGHT:
            g2 = (Graphics2D) g.create();
            g2.translate(x + width - 1, y);
            g2.rotate(Math.PI/2);
            xx = LABEL_MARGIN_WIDTH;
            yy = LABEL_MARGIN_HEIGHT;
            if (!rotateIcon) {
                rotated = true;
            }
            break;
        case LEFT:
            g2 = (Graphics2D) g.create();
            g2.translate(x, y + height - 1);
            g2.rotate(-Math.PI/2);
            xx = LABEL_MARGIN_WIDTH;
            yy = LABEL_MARGIN_HEIGHT;
            if (!rotateIcon) {
                rotated = true;
            }
            break;
        case BOTTOM:
            g2 = (Graphics2D) g;
            xx = x + LABEL_MARGIN_WIDTH;
            yy = y + LABEL_MARGIN_HEIGHT;
            // On BOTTOM tabs the strip is at the top, so the content moves down by the strip's
            // thickness when selected, or by 1 pixel otherwise.
            if (selected) {
                yy += TEAR_OFF_THICKNESS;
            } else {
                ++yy;
            }
            break;
        default:
            g2 = (Graphics2D) g;
            xx = x + LABEL_MARGIN_WIDTH;
            yy = y + LABEL_MARGIN_HEIGHT;
            break;
        }

        boolean showLabel = showLabel();

        Font labelFont = getLabelFont();
        FontMetrics fm = pane.getFontMetrics(labelFont);

        int iconW = 0;
        int iconH = 0;
        if (icon != null) {
            iconW = icon.getIconWidth();
            iconH = icon.getIconHeight();
            // For an upright icon, iconW becomes its extent along the rotated text axis, which is
            // its screen height.
            if (rotated) {
                int tmp = iconW;
                iconW = iconH;
                iconH = tmp;
            }
        }

        int labelHeight = getLabelHeight(fm);

        int lineSize = Math.max(labelHeight, iconH);

        if (icon != null) {
            // An upright icon is painted with the unrotated g and placed by hand at the top of the
            // tab, centered across the line size.
            if (rotated) {
                // The icon stays upright: paint it with the unrotated
                // graphics.
                if (side == Side.RIGHT) {
                    icon.paintIcon(pane, g, x + width - LABEL_MARGIN_HEIGHT -
                                   iconH - (lineSize - iconH)/2,
                                   y + LABEL_MARGIN_WIDTH);
                    // On RIGHT tabs the rotated text runs downward from the top, so it must start
                    // after the icon; on LEFT tabs it runs upward from the bottom and ends before
                    // the icon, so xx is not advanced.
                    xx += iconW + ICON_GAP;
                } else {
                    icon.paintIcon(pane, g, x + LABEL_MARGIN_HEIGHT +
                                   (lineSize - iconH)/2, y + LABEL_MARGIN_WIDTH);
                }
            } else {
                icon.paintIcon(pane, g2, xx, yy + (lineSize - iconH)/2);
                xx += iconW + ICON_GAP;
            }
        }

        if (showLabel) {
            paintLabel(g2, xx, yy, lineSize, labelFont, fm, text, face);
        }

        // Only the rotated copy created above is disposed; the caller's Graphics stays usable.
        if (g2 != g) {
            g2.dispose();
        }
    }

    /**
     * Centers the text within lineSize; for example, lineSize 16 and a font height of 14 move the
     * baseline down by 1 pixel from yy plus the ascent.
     */
    protected void paintLabel(Graphics g, int xx, int yy, int lineSize,
                              Font labelFont, FontMetrics fm,
                              Color textColor, Color faceColor) {
        int labelAscent = fm.getAscent();
        int labelHeight = labelAscent + fm.getDescent();
        yy += (lineSize - labelHeight) / 2;

        g.setFont(labelFont);
        g.setColor(textColor);
        g.drawString(label, xx, yy+labelAscent);
    }

    /**
     * Draws short ribs, each one a light line with a mid-colored line offset one pixel diagonally
     * beside it; equal x values mean a vertical strip, otherwise a horizontal one.
     */
    protected void paintTearOff(Graphics g,
                                int x1, int y1, int x2, int y2,
                                Color face, Color light,
                                Color mid, Color dark, Color text) {
        boolean paintIt = true;

        if (x1 == x2) {
            final int longSizePx = 30;
            final int stride = 2;

            // Each rib spans thickness minus 1 pixels across the strip, for example 2 pixels when
            // the thickness is 3.
            int end = x1 + TEAR_OFF_THICKNESS - 2;

            int size = y2 - y1 + 1;
            // The ribbed run is capped at px(30) and centered; for example, a 50-pixel span with a
            // cap of 30 starts 10 pixels in.
            int longSize = Math.min(size, AWTUtil.px(longSizePx));
            y1 += (size - longSize)/2;
            y2 = y1 + longSize - 1;

            // Stepping by 2 and drawing only on every other step puts a rib every 4 pixels.
            for (int y = y1; y <= y2; y += stride) {
                if (paintIt) {
                    g.setColor(light);
                    g.drawLine(x1, y, end, y);

                    g.setColor(mid);
                    g.drawLine(x1+1, y+1, end+1, y+1);
                }
                paintIt = !paintIt;
            }
        } else {
            final int longSizePx = 30;
            final int stride = 2;

            int end = y1 + TEAR_OFF_THICKNESS - 2;

            int size = x2 - x1 + 1;
            int longSize = Math.min(size, AWTUtil.px(longSizePx));
            x1 += (size - longSize)/2;
            x2 = x1 + longSize - 1;

            for (int x = x1; x <= x2; x += stride) {
                if (paintIt) {
                    g.setColor(light);
                    g.drawLine(x, y1, x, end);

                    g.setColor(mid);
                    g.drawLine(x+1, y1+1, x+1, end+1);
                }
                paintIt = !paintIt;
            }
        }
    }

    //--

    @Override public Rectangle[] getButtons() {
        // Recomputes the rectangles from the current bounds and side before returning them, so
        // callers always get positions that match the latest layout.
        getButtons(buttons);
        return buttons;
    }

    protected void getButtons(Rectangle[] buttons) {
        Rectangle rect = buttons[0];

        switch (side) {
        case LEFT:
            // The hit area is the strip thickness plus half the label margin, for example 3 + 5/2
            // = 5 pixels, along the full length of the strip's edge.
            rect.width = TEAR_OFF_THICKNESS + LABEL_MARGIN_WIDTH/2;
            rect.height = height;
            rect.x = x + width - rect.width;
            rect.y = y;
            break;
        case RIGHT:
            rect.width = TEAR_OFF_THICKNESS + LABEL_MARGIN_WIDTH/2;
            rect.height = height;
            rect.x = x;
            rect.y = y;
            break;
        case BOTTOM:
            rect.width = width;
            rect.height = TEAR_OFF_THICKNESS + LABEL_MARGIN_HEIGHT/2;
            rect.x = x;
            rect.y = y;
            break;
        default:
            rect.width = width;
            rect.height = TEAR_OFF_THICKNESS + LABEL_MARGIN_HEIGHT/2;
            rect.x = x;
            rect.y = y + height - rect.height;
            break;
        }
    }

    //--

    @Override public void mousePressed(MouseEvent event, int button) {
        // A press outside the hit rectangles (negative index) selects the tab; pressing an already
        // selected tab does nothing.
        if (!selected && button < 0) {
            pane.selectTab(this);
        }
    }

    @Override public void mouseReleased(MouseEvent event, int button) {
        // Only a release on button 0 of a selected tab moves it, sending it to the opposite end
        // from the one it is at.
        if (selected && button == 0) {
            pane.moveTab(this, !atStart);
        }
    }
}
