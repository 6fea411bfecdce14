/*
 * Draws a bottom edge whose thickness is the inset's bottom value, coloured from the component
 * background via AWTUtil.toBorderColor; INSTANCE is one shared border.
 */
package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public final class RibbonBorder extends AbstractBorder
{
    private Insets insets;

    public RibbonBorder()
    {
	insets = DialogUtil.pxInsets(0, 0, 1, 0);
    }

    @Override
    public void paintBorder(Component component, Graphics graphics,
			    int x, int y, int w, int h) 
    {
	graphics.setColor(AWTUtil.toBorderColor(component.getBackground()));

        int x2 = x+w-1;
        // One horizontal line per pixel row of the bottom inset.
        for (int lineY = y+h-insets.bottom, lineY2 = y+h-1;
             lineY <= lineY2; ++lineY)
            graphics.drawLine(x, lineY, x2, lineY);
    }

    @Override
    public Insets getBorderInsets(Component component)
    {
	return insets;
    }

    public static final RibbonBorder INSTANCE = new RibbonBorder();
}
