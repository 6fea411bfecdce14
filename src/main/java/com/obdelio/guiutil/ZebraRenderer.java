package com.obdelio.guiutil;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A list cell renderer giving odd rows which are not selected a slightly darker background, so
 * long lists are easier to read.
 */
public class ZebraRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        // This label is reused for every cell; the super call resets its colors each time, so an
        // odd row's shade never carries over to the next cell.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // The selected row keeps the selection background set by the super class.
        if (!isSelected && index % 2 == 1)
            setBackground(AWTUtil.toShadowColor(list.getBackground()));

        return this;
    }
}
