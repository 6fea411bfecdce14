package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/** The MultiLineJLabel is meant to be a more generic replacement of JLabel
 * when a multi-line text must be displayed.
 *
 * <p>Its bare usage:</p>
 * <pre><code>
 JLabel label = new JLabel();
 label.setText("&lt;html&gt;First line&lt;br&gt;Second line");
 ...
 add(label);
 * </code></pre>
 * 
 * <p>Its equivalent using a MultiLineJLabel:</p>
 * <pre><code>
 MultiLineJLabel label = new MultiLineJLabel();
 label.setText("First line\nSecond line");
 ...
 add(label);
 * </code></pre>
 *
 */
public class MultiLineJLabel extends MultiLineLabel {
    /**
     * Defaults shared by all instances, copied once from a template JLabel so this label matches
     * the look and feel's label style.
     */
    protected static Font labelFont;
    protected static Color labelForeground;
    protected static Color labelBackground;
    
    public MultiLineJLabel() {
        this("");
    }

    public MultiLineJLabel(String text) {
        this(text, LEFT);
    }
    
    public MultiLineJLabel(String text, int alignment) {
        this(text, alignment, FLAT);
    }
    
    public MultiLineJLabel(String text, int alignment, int relief) {
	super(text, alignment, relief);

	// init() sets all three fields together, so checking labelFont alone is enough.
	if (labelFont == null) {
	    init();
	}

	setFont(labelFont);
	setForeground(labelForeground);
	setBackground(labelBackground);
    }

    protected static void init() {
	JLabel label = new JLabel("template");

	labelFont = label.getFont();
	labelForeground = label.getForeground();
	labelBackground = label.getBackground();
    }

    public static Font getLabelFont() {
	if (labelFont == null) {
	    init();
	}

	return labelFont;
    }

    public static Color getLabelForeground() {
	if (labelForeground == null) {
	    init();
	}

	return labelForeground;
    }

    public static Color getLabelBackground() {
	if (labelBackground == null) {
	    init();
	}

	return labelBackground;
    }
}
