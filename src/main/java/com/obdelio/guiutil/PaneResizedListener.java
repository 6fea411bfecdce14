package com.obdelio.guiutil;

import java.util.EventListener;

/** The listener interface for receiving PaneResizedEvent objects.
 *
 */
public interface PaneResizedListener extends EventListener {
    /** Invoked when one of the MultiSplitPane's components is resized.
     */
    void paneResized(PaneResizedEvent ev);
}
