/*
 * Draws text split at newline characters as stacked lines in a lightweight AWT component. setText
 * stores the lines, getPreferredSize measures them with the current font plus margins and a
 * one-pixel border for non-flat relief, and paint lays out that same box and draws each line
 * aligned within it. Setters that can change the measured size invalidate as well as repaint; the
 * others only repaint.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/** A MultiLineLabel is similar to AWT's Label with the ability to display
 * multi-line text.
 *
 * <p>The MultiLineLabel does not support mnemonics.</p>
 *
 */
public class MultiLineLabel extends Component {
    public static final int CENTER = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    
    public static final int FLAT = 0;
    public static final int SUNKEN = 1;
    public static final int RAISED = 2;

    /**
     * Holds the current text without its newline characters; an empty text leaves this empty,
     * which getPreferredSize still sizes as one line high.
     */
    private String[] lines = new String[0];

    /** <code>CENTER</code>, <code>LEFT</code>, <code>RIGHT</code> */
    private int alignment = LEFT;
    
    /** <code>FLAT</code>, <code>SUNKEN</code>, <code>RAISED</code> */
    private int relief = FLAT;

    private int marginWidth = 2;
    private int marginHeight = 2;

    /**
     * When false, paint skips both the background fill and the 3D border, so only the text is
     * drawn.
     */
    private boolean opaque = true;
    
    public MultiLineLabel() {
        this("");
    }

    public MultiLineLabel(String text) {
        this(text, LEFT);
    }
    
    public MultiLineLabel(String text, int alignment) {
        this(text, alignment, FLAT);
    }
    
    public MultiLineLabel(String text, int alignment, int relief) {
        setText(text);
        setAlignment(alignment);
        setRelief(relief);
    }

    public void setOpaque(boolean value) {
	opaque = value;
	
	repaint();
    }

    public boolean isOpaque() {
	return opaque;
    }

    public void setForeground(Color color) {
        super.setForeground(color);
        repaint();
    }
    
    public void setBackground(Color color) {
        super.setBackground(color);
        repaint();
    }
    
    /**
     * Invalidates too, because line widths and heights come from the font metrics.
     */
    public void setFont(Font font) {
        super.setFont(font);
        invalidate();
        repaint();
    }

    public void setText(String text) {
        int len = text.length();
        int nLines = 0;
        
        int start = 0;
        int end;
        
        // The first pass counts lines: each newline ends one, and a final piece without a newline
        // adds one more, so "a\nb\n" gives 2 lines, "a\n\nb" gives 3 with an empty middle, and ""
        // gives 0. Text must be non-null since length() is called on it.
        while (start < len && (end = text.indexOf('\n', start)) >= 0) {
            start = end + 1;
            ++nLines;
        }
        
        if (start != len) {
            ++nLines;
        }
        
        lines = new String[nLines];
        
        if (nLines > 0) {
            int iLine = 0;
            start = 0;
            
            // The second pass fills the array exactly as the first pass counted, so the two loops
            // must stay in step.
            while (start < len && (end = text.indexOf('\n', start)) >= 0) {
                lines[iLine++] = text.substring(start, end);
                start = end + 1;
            }
            
            if (start != len) {
                lines[iLine] = text.substring(start);
            }
        }
        
        invalidate();
        repaint();
    }
    
    /**
     * Every line is followed by a newline, so setText("a\nb") reads back as "a\nb\n", which
     * setText splits into the same two lines.
     */
    public String getText() {
        StringBuilder buf = new StringBuilder();
        
        for (String line : lines) {
            buf.append(line);
            buf.append('\n');
        }
        
        return buf.toString();
    }

    public void setAlignment(int alignment) {
        if (alignment < CENTER || alignment > RIGHT) {
            throw new IllegalArgumentException("invalid alignment");
        }

        this.alignment = alignment;
        repaint();
    }

    public int getAlignment() {
        return alignment;
    }

    public void setRelief(int relief) {
        if (relief < FLAT || relief > RAISED) {
            throw new IllegalArgumentException("invalid relief");
        }

        this.relief = relief;
        // Relief adds or removes the one-pixel border and so changes the preferred size, hence the
        // invalidate that setAlignment does not need.
        invalidate();
        repaint();
    }

    public int getRelief() {
        return relief;
    }
    
    public void setMarginWidth(int width) {
	if (width < 0) {
	    width = 0;
	}

        marginWidth = width;
        invalidate();
        repaint();
    }

    public int getMarginWidth() {
        return marginWidth;
    }
    
    public void setMarginHeight(int height) {
	if (height < 0) {
	    height = 0;
	}

        marginHeight = height;
        invalidate();
        repaint();
    }

    public int getMarginHeight() {
        return marginHeight;
    }

    /**
     * Reporting the preferred size keeps layouts that honour minimum sizes from cutting off the
     * text.
     */
    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
    
    @Override
    public Dimension getPreferredSize() {
        final FontMetrics fm = getFontMetrics(getFont());

	final int lineHeight = fm.getHeight();
        int textWidth, textHeight;

	textWidth = 0;
        textHeight = lineHeight * lines.length;

        for (String line : lines) {
	    if (line.length() > 0) {
		int width = fm.stringWidth(line);
		
		if (width > textWidth) {
		    textWidth = width;
		}
	    }
        }

	// An empty label still gets a 1-pixel width and one line of height, so it keeps a non-zero
	// size.
	if (textWidth == 0) {
	    textWidth = 1;
	}
	if (textHeight == 0) {
	    textHeight = lineHeight;
	}
	
	// Example: two lines, the widest 50 px, line height 15, SUNKEN, default margins 2: b is 1,
	// giving 50+2*3=56 by 30+2*3=36.
	final int b = (relief == FLAT) ? 0 : 1;
	final int w = textWidth + 2 * (b + marginWidth);
	final int h = textHeight + 2 * (b + marginHeight);
	
        return new Dimension(w, h);
    }

    @Override
    public void paint(Graphics g) {
        AWTUtil.setTextAntialiasing(g);

	final Dimension size = getSize();
	final Dimension prefSize = getPreferredSize();

        final int x, w;

        // When the component is narrower than preferred, the preferred-width box is placed by
        // alignment and may start left of zero; for example, width 40, preferred 56 and CENTER
        // give x=-8.
        if (size.width >= prefSize.width) {
            x = 0;
            w = size.width;
        } else {
            switch (alignment) {
            case CENTER:
                x = (size.width - prefSize.width) / 2;
                break;
            case LEFT:
                x = 0;
                break;
            default: // RIGHT
                x = size.width - prefSize.width;
                break;
            }
            
            w = prefSize.width;
        }
        
        final int y, h;

        if (size.height >= prefSize.height) {
            y = 0;
            h = size.height;
        } else {
            y = (size.height - prefSize.height) / 2;
            h = prefSize.height;
        }

	if (opaque) {
	    g.setColor(getBackground());
	    g.fillRect(x, y, w, h);

	    if (relief != FLAT) {
		// One is subtracted from width and height because draw3DRect covers one pixel more than
		// its arguments in each direction.
		g.draw3DRect(x, y, w - 1, h - 1, (relief == RAISED));
	    }
	}

	int tX, tY, tW, tH;
	final int b = (relief == FLAT) ? 0 : 1;
	tX = x + (b + marginWidth);
	tY = y + (b + marginHeight);
	tW = w - 2 * (b + marginWidth);
	tH = h - 2 * (b + marginHeight);
	
        final Font font = getFont();
        final FontMetrics fm = getFontMetrics(font);
        final int ascent = fm.getMaxAscent();
        final int lineHeight = fm.getHeight();
        final Color fg;

        if (isEnabled()) {
            fg = getForeground();
        } else {
            // Disabled text is drawn in a darker shade of the background instead of the
            // foreground.
            fg = getBackground().darker();
        }

        g.setColor(fg);
        g.setFont(font);

	switch (alignment) {
	case CENTER:
            for (String line : lines) {
		if (line.length() > 0) {
		    int w1 = fm.stringWidth(line);
		    g.drawString(line, tX + (tW - w1) / 2, tY + ascent);
		}

		// The advance happens for empty lines too, so blank lines keep their vertical space.
		tY += lineHeight;
	    }
	    break;
	case RIGHT:
            for (String line : lines) {
		if (line.length() > 0) {
		    int w1 = fm.stringWidth(line);
		    g.drawString(line, tX + tW - w1, tY + ascent);
		}

		tY += lineHeight;
	    }
	    break;
	default: // LEFT
            for (String line : lines) {
		if (line.length() > 0) {
		    g.drawString(line, tX, tY + ascent);
		}

		tY += lineHeight;
	    }
	    break;
	}
    }
}
