package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A button with optional dropdown menu.
 *
 * <p>It looks like:</p>
 *
 * <pre>
 *            **********
 *   ICON1    *  ICON2 *
 *            **********
 * </pre>
 *
 * <p>"ICON1" is the regular button icon. ICON2 is a "little menu" icon.</p>
 *
 * <p>When the user clicks on the button, the actionPerformed()
 * method of its ActionListener is executed as usual. However, when the user
 * clicks on the ICON2 icon, the dropdown menu, if any, is displayed just
 * below the button instead.</p>
 */
public class SplitButton extends JButton {
    /**
     * Null means no menu: a click on the arrow then does nothing, and the action is not fired
     * either.
     */
    protected JPopupMenu dropDownMenu;

    /**
     * Shared by all SplitButtons and ComboIcons and scaled once, by the first constructor.
     * ComboIcon reads them, so a ComboIcon built before any SplitButton would use zeros.
     */
    protected static int SEPARATOR_GAP1, SEPARATOR_WIDTH, SEPARATOR_GAP2;

    /**
     * Creates a split button with no set icon.
     */
    public SplitButton() {
        this(null);
    }

    /**
     * Creates a split button with an icon, which may be null.
     *
     * @see #setIcon(Icon)
     */
    public SplitButton(Icon icon) {
        super(icon);

        // Zero means not yet scaled. This relies on AWTUtil.px(4) returning a nonzero value;
        // otherwise the scaling reruns on every construction.
        if (SEPARATOR_GAP1 == 0) {
            SEPARATOR_GAP1 = AWTUtil.px(4);
            SEPARATOR_WIDTH = AWTUtil.px(1);
            SEPARATOR_GAP2 = AWTUtil.px(2);
        }
    }

    @Override
    public void setIcon(Icon icon) {
        // Wraps a plain icon so the arrow is always part of it. An existing ComboIcon is not
        // wrapped twice, and null clears the icon.
        if (icon != null && icon instanceof ComboIcon == false)
            icon = new ComboIcon(this, icon);

        doSetIcon(icon);
    }

    /**
     * Sets the combined icon, which is also used as the disabled icon.
     */
    protected void doSetIcon(Icon icon) {
        assert (icon == null || icon instanceof ComboIcon);

        super.setIcon(icon);
        // ComboIcon picks its own disabled look from component.isEnabled(), so the same object
        // serves as the disabled icon.
        setDisabledIcon(icon);
    }

    /**
     * Sets the dropdown menu.
     */
    public void setDropDownMenu(JPopupMenu menu) {
        dropDownMenu = menu;
    }

    /**
     * Returns the dropdown menu.
     */
    public JPopupMenu getDropDownMenu() {
        return dropDownMenu;
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        int modifiers = event.getModifiers();

        // 0x10: first mouse button.
        if ((modifiers & 0x10) != 0) {
            // An ActionEvent has no coordinates, so the pointer is read now. When it is null, the
            // click is a plain action.
            PointerInfo pi = MouseInfo.getPointerInfo();

            if (pi != null) {
                Point point = pi.getLocation();
                SwingUtilities.convertPointFromScreen(point, this);

                int width = getWidth();

                // A pointer outside the button falls through to the normal action.
                if (point.x >= 0 && point.x < width
                    && point.y >= 0 && point.y < getHeight()) {

                    Icon icon = getIcon();
                    if (icon != null && icon instanceof ComboIcon) {
                        // Clicks right of the separator's middle open the
                        // dropdown menu.
                        int menuIconX = width
                            - (getInsets().right + ComboIcon.menuIconWidth
                               + SEPARATOR_GAP2 + SEPARATOR_WIDTH / 2);

                        // Example: with right inset 5, arrow width 8, SEPARATOR_GAP2 2 and
                        // SEPARATOR_WIDTH 1 (1/2 is 0), menuIconX is width-15. On a 60-px button,
                        // x >= 45 opens the menu.
                        if (point.x >= menuIconX) {
                            showDropDownMenu();
                            // Returning here skips super.fireActionPerformed, so action listeners
                            // are not notified.
                            return;
                        }
                    }
                }
            }
        }

        super.fireActionPerformed(event);
    }

    protected void showDropDownMenu() {
        if (dropDownMenu != null) {
            Dimension size = dropDownMenu.getPreferredSize();
            // Right edges are aligned and the menu opens just below the button. The x is negative
            // when the menu is wider than the button.
            dropDownMenu.show(this, getWidth() - size.width, getHeight());
        }
    }

    /**
     * Icon consisting of SplitButton's "client" button icon
     * followed by a separator and the little arrow "▼".
     */
    static protected class ComboIcon implements Icon {
        public final Icon clientIcon;
        public final int clientIconWidth, clientIconHeight;
        public final Icon clientDisabledIcon;

        /**
         * Loaded once and shared by all ComboIcons. It is tinted with the default JButton
         * foreground, not this button's.
         */
        static private Icon menuIcon;
        static private int menuIconWidth, menuIconHeight;

        // Same as menuIcon.
        static private Icon menuDisabledIcon;

        public ComboIcon(JComponent component, Icon clientIcon) {
            this.clientIcon = clientIcon;
            clientIconWidth = clientIcon.getIconWidth();
            clientIconHeight = clientIcon.getIconHeight();
            // Computed once. The fields are final, so a different client icon needs a new
            // ComboIcon.
            clientDisabledIcon = IconResource.createDisabledIcon(clientIcon,
                                                                 component);

            if (menuIcon == null) {
                menuIcon = new IconResource(ComboIcon.class, "combo.png", 
                    new JButton().getForeground(), null);
                menuIconWidth = menuIcon.getIconWidth();
                menuIconHeight = menuIcon.getIconHeight();
                // The arrow is not greyed when the button is disabled.
                menuDisabledIcon = menuIcon;
            }
        }

        @Override
        public int getIconWidth() {
            // Example: a 16-px client icon, gaps 4 and 2, a 1-px separator and an 8-px arrow give
            // 31 px.
            return (clientIconWidth + SEPARATOR_GAP1 + SEPARATOR_WIDTH
                    + SEPARATOR_GAP2 + menuIconWidth);
        }

        @Override
        public int getIconHeight() {
            return Math.max(clientIconHeight, menuIconHeight);
        }

        @Override
        public void paintIcon(Component component, Graphics g, int x, int y) {
            boolean enabled = component.isEnabled();
            Icon icon = (enabled ? clientIcon : clientDisabledIcon);

            icon.paintIcon(component, g, x, y);

            x += clientIconWidth + SEPARATOR_GAP1;

            g.setColor(AWTUtil.toSeparatorColor(component.getBackground()));
            for (int w = SEPARATOR_WIDTH; w > 0; --w) {
                // The separator spans clientIconHeight, not getIconHeight(), so it is shorter than
                // a taller arrow.
                g.drawLine(x, y, x, y + clientIconHeight - 1);
                ++x;
            }

            x += SEPARATOR_GAP2;

            Icon arrow = (enabled ? menuIcon : menuDisabledIcon);
            // The arrow is centered on the client icon. When the arrow is taller, the offset is
            // negative and it starts above y.
            arrow.paintIcon(component, g, x, y + (clientIconHeight
                                                  - menuIconHeight) / 2);
        }
    }
}
