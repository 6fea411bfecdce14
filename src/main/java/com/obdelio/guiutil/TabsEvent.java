/*
 * Carries a before and after snapshot of a tab change in a TabbedSplitPane to TabsListener
 * implementations: for each side, the tab, its index and whether it sits at the start of its tab
 * area. Either tab may be null, in which case toString leaves out that side's fields.
 */
package com.obdelio.guiutil;

import java.util.EventObject;

/**
 * Event which indicates that one or more tabs of a TabbedSplitPane
 * have changed.
 */
public final class TabsEvent extends EventObject {
    /**
     * The pane is kept in a typed field as well as being the EventObject source, so listeners need
     * no cast from getSource().
     */
    public final TabbedSplitPane pane;

    public final Tab oldTab;
    public final int oldTabIndex;
    public final boolean oldTabAtStart;

    public final Tab newTab;
    public final int newTabIndex;
    public final boolean newTabAtStart;

    public TabsEvent(TabbedSplitPane pane,
                     Tab oldTab, int oldTabIndex, boolean oldTabAtStart,
                     Tab newTab, int newTabIndex, boolean newTabAtStart) {

        super(pane);
        this.pane = pane;
        this.oldTab = oldTab;
        this.oldTabIndex = oldTabIndex;
        this.oldTabAtStart = oldTabAtStart;
        this.newTab = newTab;
        this.newTabIndex = newTabIndex;
        this.newTabAtStart = newTabAtStart;
    }

    /**
     * Returns a string representation of the event.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("TabsEvent[pane=TabbedSplitPane#");
        // Identity hash codes in base 36 keep the text short and never call the pane's or tab's
        // own toString.
        buf.append(Integer.toString(System.identityHashCode(pane), 36));

        if (oldTab != null) {
            buf.append(",oldTab=Tab#");
            buf.append(Integer.toString(System.identityHashCode(oldTab), 36));
            buf.append(",oldTabIndex=");
            buf.append(oldTabIndex);
            buf.append(",oldTabAtStart=");
            buf.append(oldTabAtStart);
        }

        if (newTab != null) {
            buf.append(",newTab=Tab#");
            buf.append(Integer.toString(System.identityHashCode(newTab), 36));
            buf.append(",newTabIndex=");
            buf.append(newTabIndex);
            buf.append(",newTabAtStart=");
            buf.append(newTabAtStart);
        }

        buf.append(']');
        return buf.toString();
    }

    /**
     * Returns true if old and new tab are the same non-null tab at the
     * same place.
     */
    public boolean isDetachTabEvent() {
        // Compares tabs by reference, not equals; e.g. the same tab at index 2 before and after,
        // with the start flag unchanged, gives true, while a null oldTab gives false.
        return (oldTab != null && oldTab == newTab
                && oldTabIndex == newTabIndex
                && oldTabAtStart == newTabAtStart);
    }
}
