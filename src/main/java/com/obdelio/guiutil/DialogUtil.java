package com.obdelio.guiutil;

import com.obdelio.jhelp.JHelp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * Static helpers shared by the dialogs of this package: scaled layout values, dialog owner and
 * anchor, labels with a mnemonic, standard button texts, glass pane and scroll panes.
 * <p>In a label, the mnemonic is marked by a '&amp;' put before its character: "Font &amp;size:"
 * shows as "Font size:" with 'S' as mnemonic.
 */
public final class DialogUtil
{
    private DialogUtil() {}

    /**
     * Marks the mnemonic character of a label.
     */
    private static final char MNEMONIC_MARKER = '&';

    //--------------------------------------------------------------------------
    // Scaled layout values
    //--------------------------------------------------------------------------

    /**
     * Returns a copy of the constraints, its insets and internal padding scaled by AWTUtil.px.
     * The argument is left unchanged, so callers can keep changing it and pass it again.
     */
    public static GridBagConstraints px(GridBagConstraints constraints)
    {
        // clone is shallow: scaled.insets is the same Insets object as constraints.insets. It is
        // replaced below, never changed in place, so the argument stays unscaled.
        GridBagConstraints scaled = (GridBagConstraints) constraints.clone();

        Insets insets = constraints.insets;
        // Insets and pxInsets both take top, left, bottom, right in that order.
        scaled.insets = pxInsets(insets.top, insets.left, insets.bottom, insets.right);
        scaled.ipadx = AWTUtil.px(constraints.ipadx);
        scaled.ipady = AWTUtil.px(constraints.ipady);

        return scaled;
    }

    public static Insets pxInsets(int top, int left, int bottom, int right)
    {
        return new Insets(AWTUtil.px(top), AWTUtil.px(left),
                          AWTUtil.px(bottom), AWTUtil.px(right));
    }

    public static Border pxEmptyBorder(int top, int left, int bottom, int right)
    {
        return BorderFactory.createEmptyBorder(AWTUtil.px(top), AWTUtil.px(left),
                                               AWTUtil.px(bottom), AWTUtil.px(right));
    }

    public static Dimension pxDimension(int width, int height)
    {
        return new Dimension(AWTUtil.px(width), AWTUtil.px(height));
    }

    public static BorderLayout pxBorderLayout(int hgap, int vgap)
    {
        return new BorderLayout(AWTUtil.px(hgap), AWTUtil.px(vgap));
    }

    public static GridLayout pxGridLayout(int rows, int columns, int hgap, int vgap)
    {
        return new GridLayout(rows, columns, AWTUtil.px(hgap), AWTUtil.px(vgap));
    }

    //--------------------------------------------------------------------------
    // Dialog owner and anchor
    //--------------------------------------------------------------------------

    /**
     * Returns the window containing a component (the component itself when it is a window), or
     * null when the component is null or not in a window.
     */
    public static Window getDialogOwner(Component component)
    {
        if (component == null)
            return null;
        if (component instanceof Window)
            return (Window) component;
        // getWindowAncestor returns null for a component not in a window.
        return SwingUtilities.getWindowAncestor(component);
    }

    /**
     * Returns the component a dialog is to be centered on: the component itself when it is
     * showing, otherwise its window when that one is showing, otherwise null.
     */
    public static Component getDialogAnchor(Component component)
    {
        if (component == null)
            return null;
        // A showing component is preferred, so the dialog is centered on it rather than on its
        // whole window.
        if (component.isShowing())
            return component;

        Window owner = getDialogOwner(component);
        return (owner != null && owner.isShowing()) ? owner : null;
    }

    //--------------------------------------------------------------------------
    // Labels with a mnemonic
    //--------------------------------------------------------------------------

    /**
     * Returns the label without its mnemonic marker: "Font &amp;size:" gives "Font size:".
     */
    public static String buttonLabel(String label)
    {
        int pos = mnemonicIndex(label);
        if (pos < 0)
            return label;
        // "Font &size:" has pos 5 and gives "Font " + "size:".
        return label.substring(0, pos) + label.substring(pos + 1);
    }

    /**
     * Index of the marker in label, or -1 when there is none or nothing follows it.
     */
    private static int mnemonicIndex(String label)
    {
        int pos = label.indexOf(MNEMONIC_MARKER);
        // A marker at the very end marks nothing: "Save&" gives -1, and buttonLabel then keeps the
        // '&'. Only the first marker is looked at.
        return (pos >= 0 && pos + 1 < label.length()) ? pos : -1;
    }

    /**
     * Turns a label into a dialog title: the mnemonic marker and a trailing ellipsis are removed.
     * For example, "&amp;Open..." gives "Open".
     */
    public static String dialogTitle(String label)
    {
        // Trimmed first, so trailing spaces do not hide an ellipsis from endsWith.
        String title = buttonLabel(label).trim();

        // Both three dots and the single ellipsis character are removed. The result is trimmed
        // again, so "Open ..." gives "Open".
        if (title.endsWith("..."))
            title = title.substring(0, title.length() - 3);
        else if (title.endsWith("\u2026"))
            title = title.substring(0, title.length() - 1);

        return title.trim();
    }

    /**
     * Sets the displayed mnemonic of a label whose text is buttonLabel(label).
     */
    public static void setDisplayedMnemonic(JLabel component, String label)
    {
        int pos = mnemonicIndex(label);
        if (pos >= 0) {
            component.setDisplayedMnemonic(label.charAt(pos + 1));
            // With the marker removed, the mnemonic character sits at the marker's old index:
            // "Font &size:" has pos 5, and "Font size:" has 's' at index 5.
            component.setDisplayedMnemonicIndex(pos);
        }
    }

    /**
     * Sets the mnemonic of a button whose text is buttonLabel(label).
     */
    public static void setMnemonic(AbstractButton button, String label)
    {
        int pos = mnemonicIndex(label);
        if (pos >= 0) {
            button.setMnemonic(label.charAt(pos + 1));
            button.setDisplayedMnemonicIndex(pos);
        }
    }

    //--------------------------------------------------------------------------
    // Standard buttons
    //--------------------------------------------------------------------------

    public static void setOKText(AbstractButton button)
    {
        // Message texts may hold a mnemonic marker; setText splits it into text and mnemonic.
        setText(button, Msg.msg("DU.ok"));
    }

    public static void setCancelText(AbstractButton button)
    {
        setText(button, Msg.msg("DU.cancel"));
    }

    public static void setCloseText(AbstractButton button)
    {
        setText(button, Msg.msg("DU.close"));
    }

    public static void setHelpText(AbstractButton button)
    {
        setText(button, Msg.msg("DU.help"));
    }

    private static void setText(AbstractButton button, String label)
    {
        // The text must be set before setMnemonic: Swing rejects a displayed mnemonic index beyond
        // the current text length.
        button.setText(buttonLabel(label));
        setMnemonic(button, label);
    }

    /**
     * Makes activating the button show help topic id. Hands on to JHelp, which disables the
     * button when there is no help.
     *
     * @return false if no help topic is available
     */
    public static boolean configureHelpButton(AbstractButton button, String id)
    {
        return JHelp.configureHelpButton(button, id);
    }

    /**
     * Makes a button show only its icon, with small margins, as in a toolbar.
     */
    public static void setIconic(AbstractButton button)
    {
        button.setText(null);
        // Margins go through pxInsets, so they scale like the other layout values.
        button.setMargin(pxInsets(2, 2, 2, 2));
    }

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    /**
     * Beeps, selects the contents of a field invalidated by its user and returns focus to it.
     */
    public static void badField(JTextComponent field)
    {
        field.getToolkit().beep();
        field.selectAll();
        field.requestFocus();
    }

    //--------------------------------------------------------------------------
    // Glass pane
    //--------------------------------------------------------------------------

    /**
     * Gives the window a transparent glass pane which, once made visible by waitCursor, shows a
     * wait cursor and swallows mouse input.
     */
    public static void initGlassPane(RootPaneContainer container)
    {
        JPanel glassPane = new JPanel();
        // Transparent, so the window's contents stay visible while input is blocked.
        glassPane.setOpaque(false);

        // Having listeners makes the glass pane the target of all mouse events.
        MouseAdapter swallow = new MouseAdapter() {};
        glassPane.addMouseListener(swallow);
        glassPane.addMouseMotionListener(swallow);
        glassPane.addMouseWheelListener(swallow);

        container.setGlassPane(glassPane);
    }

    /**
     * Shows (wait true) or hides the glass pane with a wait cursor. See initGlassPane.
     */
    public static void waitCursor(RootPaneContainer container, boolean wait)
    {
        Component glassPane = container.getGlassPane();

        // A null cursor makes the glass pane use its parent's cursor again.
        glassPane.setCursor(wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
        // Hidden, the glass pane no longer receives mouse events, so the window takes input again.
        glassPane.setVisible(wait);
    }

    //--------------------------------------------------------------------------
    // Scrolling
    //--------------------------------------------------------------------------

    public static JScrollPane createScrollPane(Component view)
    {
        JScrollPane scrollPane = new JScrollPane(view);
        configureScrollPane(scrollPane);
        return scrollPane;
    }

    /**
     * Sets scroll increments scaled by AWTUtil.px. Scrollable views still give their own.
     */
    public static void configureScrollPane(JScrollPane scrollPane)
    {
        // 16 unscaled pixels per scroll unit, in both directions.
        scrollPane.getVerticalScrollBar().setUnitIncrement(AWTUtil.px(16));
        scrollPane.getHorizontalScrollBar().setUnitIncrement(AWTUtil.px(16));
    }

    /**
     * Sets the row height of a tree from its font, plus extra scaled pixels, so rows are not
     * clipped when fonts are scaled.
     */
    public static void adjustRowHeight(JTree tree, int extra)
    {
        FontMetrics fm = tree.getFontMetrics(tree.getFont());
        // If px returns its argument unchanged, a font height of 15 and extra 1 give rows of 15 +
        // 3 = 18.
        tree.setRowHeight(fm.getHeight() + AWTUtil.px(2 + extra));
    }
}
