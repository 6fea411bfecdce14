/*
 * Paints a filled band along the bottom edge of a component, in a border color derived from its
 * background, as a separator line.
 */
package com.obdelio.jhelp;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

final class SeparatorBorder
   implements Border
{
   /**
    * Shared by all instances and created on the first getBorderInsets call, so callers must not
    * modify the returned Insets.
    */
   private static Insets insets;

   public SeparatorBorder()
   {
   }
	
   public void paintBorder(Component c, Graphics g,
                           int x, int y, int w, int h)
   {
      g.setColor(AWTUtil.toBorderColor(c.getBackground()));
      
      // The band's height is the bottom inset, so it fills the last h2 rows of the painted area.
      int h2 = getBorderInsets(c).bottom;
      
      g.fillRect(x, y + h - h2, w, h2);
   }
	
   public Insets getBorderInsets(Component c)
   {
      if (insets == null) {
         insets = DialogUtil.pxInsets(0, 0, 1, 0);
      }
      return insets;
   }

   public boolean isBorderOpaque()
   {
      return true;
   }
}
