package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Font;

/**
   A multi-line label displaying a hint, using a slightly smaller font
   and a foreground color derived from the label background.

   @see MultiLineJLabel
*/
public class HintLabel extends MultiLineJLabel
{
    /**
     * Shared by all hint labels and computed lazily on first use.
     */
    protected static Font hintFont; // hint font
    protected static Color hintForeground; // hint foreground
    
    /**
       Create an empty HintLabel.
    */
    public HintLabel()
    {
        this("");
    }

    /**
       Create a said HintLabel.
    */
    public HintLabel(String text)
    {
        this(text, 1);
    }

    /**
       Create a said HintLabel.
    */
    public HintLabel(String text, int alignment)
    {
        this(text, alignment, 0);
    }
    
    /**
       Create a said HintLabel.
    */
    public HintLabel(String text, int alignment, int verticalAlignment)
    {
        super(text, alignment, verticalAlignment);
        
        // The first HintLabel created computes the shared font and color.
        if (hintFont == null) {
            init();
        }

        setFont(hintFont);
        setForeground(hintForeground);
    }
    
    protected static void init()
    {
        // Both values are derived from MultiLineJLabel's labelFont and labelBackground, which must
        // be initialized first.
        if (labelFont == null) {
            MultiLineJLabel.init();
        }

        // Plain style and slightly smaller than the label font.
        hintFont = AWTUtil.pxDeriveFont(labelFont, Font.PLAIN, -1);
        // Derived from the label background so the hint color follows the current theme.
        hintForeground = 
            AWTUtil.editHSB(labelBackground, 240, 0.3f, -0.4f, true);
    }
    
    /**
       Get HintLabel&rsquo;s hint font.
    */
    public static Font getHintFont()
    {
        // Lazy init lets this be called before any HintLabel exists.
        if (hintFont == null) {
            init();
        }
        return hintFont;
    }

    /**
       Get HintLabel&rsquo;s hint foreground.
    */
    public static Color getHintForeground()
    {
        if (hintForeground == null) {
            init();
        }
        return hintForeground;
    }
}
