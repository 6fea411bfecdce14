package com.obdelio.guiutil;

import java.awt.Component;

/**
 * Implemented by a component (typically a window) having a status area, where short, transient
 * messages are shown.
 */
public interface ShowStatus {
    /**
     * Shows text in the status area, replacing the previous text.
     */
    void showStatus(String text);

    /**
     * Shows text in the status area of the nearest ancestor of component (or component itself)
     * implementing ShowStatus. Does nothing if there is none or component is null.
     */
    static void showStatus(Component component, String text) {
        // Walks up through getParent, stopping at the first implementer, so a nearer status area
        // takes precedence over an outer one. The loop ends at a component with no parent.
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof ShowStatus) {
                ((ShowStatus) c).showStatus(text);
                return;
            }
        }
    }
}
