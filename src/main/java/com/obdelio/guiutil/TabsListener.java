package com.obdelio.guiutil;

import java.util.EventListener;

/**
 * The listener interface for receiving tabs events.
 */
public interface TabsListener extends EventListener {
    /**
     * Invoked when tabs have changed.
     */
    public void tabsChanged(TabsEvent event);
}
