/*
 * Renders one or more lines of text in a chosen font as a Swing Icon, with an optional filled
 * background and colors for the disabled state. Each setter that changes text, font, padding or
 * minimum size calls relayout, which measures with the component's font metrics and caches the
 * icon size and the offsets that center the text. paintIcon then uses the cached values, so those
 * setters must be given a component whose font metrics match where the icon is painted. Color
 * setters change only how the icon is painted, not its size.
 */
package com.obdelio.guiutil;

import com.obdelio.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon with possibly more than one line of text and using a
 * customizable font.
 */
public class TextIcon implements Icon {
    public static final Color STOCK_BLUE_FOREGROUND =
        new Color(22, 110, 177);

    //--

    private String text;
    private String[] lines;
    private Font font;
    private Color foreground;
    private Color background;
    private int width;
    private int height;
    /**
     * Stored as a byte, so setPadding clamps values to the range 0 to 127.
     */
    private byte padding;
    private Color disabledForeground;
    private Color disabledBackground;
    private Dimension minSize;
    private int xOffset;
    private int yOffset;

    /**
     * text must not be null, since setText calls indexOf on it.
     */
    public TextIcon(String text,
                    Font font,
                    Color foreground,
                    Color background,
                    Component cdc)
    {
        this.font = font;
        this.foreground = foreground;
        this.background = background;
        setText(text, cdc);
   }

    //--
        
    public void setText(String text, Component cdc) {
        this.text = text;
        // Text without a newline keeps lines null and is drawn as a single string.
        if (text.indexOf('\n') < 0) {
            this.lines = null;
        } else {
            this.lines = StringUtil.split(text, '\n');
        }
        relayout(cdc);
    }

    public String getText() {
        return text;
    }

    public void setFont(Font font, Component cdc) {
        this.font = font;
        relayout(cdc);
    }

    public Font getFont() {
        return font;
    }

    public void setPadding(int v, Component cdc) {
        if (v < 0) v = 0;
        else if (v > 127) v = 127;
        this.padding = (byte) v;
        relayout(cdc);
    }

    public int getPadding() {
        return padding;
    }

    /**
     * Width is the widest line; height is ascent plus descent for the first line plus a full line
     * height (including leading) for each further line, which matches how paintIcon advances the
     * baseline.
     */
    private void relayout(Component cdc) {
        FontMetrics fm = cdc.getFontMetrics(font);

        int textHeight = fm.getAscent() + fm.getDescent();
        int textWidth;
        if (lines != null) {
            textWidth = fm.stringWidth(lines[0]);
            int h = fm.getHeight();
            for (int i = 1; i < lines.length; ++i) {
                int w = fm.stringWidth(lines[i]);
                if (w > textWidth) {
                    textWidth = w;
                }
                textHeight += h;
            }
        } else {
            textWidth = fm.stringWidth(text);
        }

        // Empty text would give a zero-width icon, so the width of 'x' is used instead.
        if (textWidth <= 0) {
            textWidth = fm.charWidth('x');
        }

        this.width = textWidth + 2*padding;
        this.height = textHeight + 2*padding;

        // minSize can only enlarge the icon; the extra space goes to the centering offsets
        // computed below.
        if (minSize != null) {
            if (this.width < minSize.width) {
                this.width = minSize.width;
            }
            if (this.height < minSize.height) {
                this.height = minSize.height;
            }
        }

        // For example, text 50 wide with padding 2 gives width 54, and a minimum width of 80
        // raises it to 80 with xOffset (80-50)/2 = 15.
        this.xOffset = (this.width - textWidth)/2;
        this.yOffset = (this.height - textHeight)/2;
    }

    //--

    public void setForeground(Color v) {
        // The size does not depend on colors, so no relayout is needed.
        this.foreground = v;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setBackground(Color v) {
        this.background = v;
    }

    public Color getBackground() {
        return background;
    }

    //--

    public void setDisabledForeground(Color v) {
        this.disabledForeground = v;
    }

    public Color getDisabledForeground() {
        return disabledForeground;
    }

    public void setDisabledBackground(Color v) {
        this.disabledBackground = v;
    }

    public Color getDisabledBackground() {
        return disabledBackground;
    }

    //--

    public void setMinSize(Dimension minSize, Component cdc) {
        this.minSize = minSize;
        relayout(cdc);
    }

    public Dimension getMinSize() {
        return minSize;
    }

    //--------------------------------------------------------------
    // Icon
    //--------------------------------------------------------------

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public void paintIcon(Component cdc, Graphics g, int x, int y) {
        // Works on a copy so the antialiasing, color and font changes do not leak to the caller;
        // it is disposed at the end.
        g = g.create();
        AWTUtil.setTextAntialiasing(g);
        
        boolean enabled = cdc.isEnabled();

        Color disabledColor = null;

        // background first.

        if (background != null) {
            // A null background leaves the area unpainted; when disabled, the explicit disabled
            // background is used if set, otherwise a gray version of the background, and either
            // one is remembered in disabledColor.
            Color actualBackground;
            if (enabled) {
                actualBackground = background;
            } else {
                if (disabledBackground != null) {
                    actualBackground = disabledColor = disabledBackground;
                } else {
                    actualBackground = disabledColor =
                        AWTUtil.convertToGray(background, 0, false);
                }
            }

            g.setColor(actualBackground);
            g.fillRect(x, y, width, height);
        }

        if (foreground != null) {
            Color actualForeground;
            if (enabled) {
                actualForeground = foreground;
            } else {
                if (disabledForeground != null) {
                    actualForeground = disabledForeground;
                } else {
                    // Without an explicit disabled foreground, the text color comes from the
                    // disabled background when one was painted, so it follows that gray; otherwise
                    // the foreground itself is converted to gray.
                    if (disabledColor == null) {
                        actualForeground =
                            AWTUtil.convertToGray(foreground, .1f, false);
                    } else {
                        float f = -.10f;                    
                        actualForeground =
                            AWTUtil.editHSB(disabledColor, -1, 0, f, true);
                    }
                }
            }

            g.setColor(actualForeground);
            g.setFont(font);

            FontMetrics fm = g.getFontMetrics();
            int xx = x + xOffset;
            // The baseline of the first line sits one ascent below the top offset, and each
            // further line moves down by the full line height.
            int yy = y + yOffset + fm.getAscent();
            if (lines != null) {
                int h = fm.getHeight();
                for (int i = 0; i < lines.length; ++i) {
                    g.drawString(lines[i], xx, yy);
                    yy += h;
                }
            } else {
                g.drawString(text, xx, yy);
            }
        }

        g.dispose();
    }
}
