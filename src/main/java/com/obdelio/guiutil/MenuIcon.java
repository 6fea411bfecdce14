package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** The MenuIcon uses a client Icon for producing a new Icon made of the
 * client Icon followed by a small menu arrow.
 *
 */
public final class MenuIcon implements Icon {
    public final Icon clientIcon;
    public final int clientIconWidth;
    public final int clientIconHeight;
    public final Icon clientDisabledIcon;

    private int menuWidth;
    private int menuHeight;    
    private int menuGap;

    /** Creates a new Icon from the given client Icon. The Icon we are creating
     * looks like the client Icon followed by a small downward-pointing
     * triangle, whose size depends on the height of the client Icon.
     */
    public MenuIcon(Icon clientIcon) {
        this.clientIcon = clientIcon;
        this.clientIconWidth = clientIcon.getIconWidth();
        this.clientIconHeight = clientIcon.getIconHeight();
        this.clientDisabledIcon =
            IconResource.createDisabledIcon(clientIcon, null);
        
        // The arrow grows with the client height. Width is always 2*height-1, so each row loses
        // one pixel per side and ends in a one-pixel tip: 7x4 draws rows of 7, 5, 3, 1.
        if (clientIconHeight < 16) {
            this.menuWidth = 5;
            this.menuHeight = 3;
        } else if (clientIconHeight < 24) {
            this.menuWidth = 7;
            this.menuHeight = 4;
        } else if (clientIconHeight < 32) {
            this.menuWidth = 9;
            this.menuHeight = 5;
        } else if (clientIconHeight < 48) {
            this.menuWidth = 11;
            this.menuHeight = 6;
        } else if (clientIconHeight < 64) {
            this.menuWidth = 13;
            this.menuHeight = 7;
        } else {
            this.menuWidth = 15;
            this.menuHeight = 8;
        }
        
        // Rounded-up quarter of the arrow width: 5 or 7 gives 2, 9 or 11 gives 3, 13 or 15 gives
        // 4.
        this.menuGap = (menuWidth + 3) / 4;
    }

    @Override
    public int getIconWidth() {
        // The gap is counted on both sides of the arrow. For a 16x16 client: 16 + 2*2 + 7 = 27.
        return clientIconWidth + 2*menuGap + menuWidth;
    }

    @Override
    public int getIconHeight() {
        return Math.max(clientIconHeight, menuHeight);
    }

    @Override
    public void paintIcon(Component cmp, Graphics g, int x, int y) {
        final boolean disabled = !cmp.isEnabled();
        
        (disabled ? clientDisabledIcon : clientIcon).paintIcon(cmp, g, x, y);

        g.setColor(disabled ?
                   AWTUtil.convertToGray(cmp.getBackground(), -0.25f, true) :
                   cmp.getForeground());
        
        x += clientIconWidth + menuGap;
        // Centers the arrow on the client icon, with +1 rounding up: (16 - 4 + 1) / 2 = 6.
        y += (clientIconHeight - menuHeight + 1) / 2;
        
        int x1 = x;
        int y1 = y;
        int x2 = x + menuWidth - 1;
        int y2 = y + menuHeight - 1;
        
        while (y1 <= y2) {
            g.drawLine(x1, y1, x2, y1);
            ++x1;
            --x2;
            ++y1;
        }
    }
}
