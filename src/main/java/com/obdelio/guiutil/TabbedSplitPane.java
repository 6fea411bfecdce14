package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.LookAndFeel;

/**
 * A tabbed pane having a single row of {@link Tab}s, along one side, split in two groups: the
 * tabs "at start" (left or top end of the row) and the tabs "at end" (right or bottom end).
 * Each group has its own selected tab. The components of both selected tabs are shown side by
 * side in a split pane; when a group is empty, the selected component of the other one takes
 * all the room.
 * <p>A {@link TearOffTab} is moved to the other group by clicking its tear-off strip.
 */
public class TabbedSplitPane extends JComponent {
    protected final Tab.Side side;
    protected final ArrayList<Tab> startTabs = new ArrayList<Tab>();
    protected final ArrayList<Tab> endTabs = new ArrayList<Tab>();
    protected final JSplitPane splitPane;

    /**
     * The thickness of the row of tabs, computed by doLayout.
     */
    protected int rowThickness;

    /**
     * The tab on which the mouse was pressed; it receives the mouse release.
     */
    private Tab pressedTab;

    /**
     * Creates an empty pane having its row of tabs at the specified side.
     */
    public TabbedSplitPane(Tab.Side side) {
        this.side = side;

        splitPane = new JSplitPane(isVertical() ?
                                   JSplitPane.VERTICAL_SPLIT :
                                   JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 0.5 splits extra or lost space equally between the two selected
        // components.
        splitPane.setResizeWeight(0.5);
        splitPane.setBorder(null);

        setOpaque(true);
        // JComponent's constructor does not call updateUI, so colors and font are only installed
        // by this call.
        updateUI();
        // Registers this component with the ToolTipManager; getToolTipText(MouseEvent) gives
        // the actual text.
        setToolTipText("");

        MouseAdapter mouseHandler = new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                // The pressed tab is remembered, so it gets the release even when the mouse has
                // moved off it. buttonAt then gives -1.
                pressedTab = tabAt(event.getPoint());
                if (pressedTab != null)
                    pressedTab.mousePressed(event, buttonAt(pressedTab, event.getPoint()));
            }

            public void mouseReleased(MouseEvent event) {
                Tab tab = pressedTab;
                // Cleared before dispatch, so a release without a matching press on a tab reaches
                // no tab.
                pressedTab = null;
                if (tab != null)
                    tab.mouseReleased(event, buttonAt(tab, event.getPoint()));
            }
        };
        addMouseListener(mouseHandler);
    }

    /**
     * Takes the colors and font of the look and feel's tabbed panes.
     */
    @Override
    public void updateUI() {
        LookAndFeel.installColorsAndFont(this, "TabbedPane.background",
                                         "TabbedPane.foreground", "TabbedPane.font");
    }

    /**
     * True when the row of tabs is vertical, at the left or right side.
     */
    protected boolean isVertical() {
        return (side == Tab.Side.LEFT || side == Tab.Side.RIGHT);
    }

    // -----------------------------------------------------------------------
    // Tabs
    // -----------------------------------------------------------------------

    /**
     * Adds a tab at the end of its group ({@link Tab#isAtStart}). The first tab added to a group
     * becomes its selected tab.
     */
    public void addTab(Tab tab) {
        tab.pane = this;
        tab.side = side;

        List<Tab> group = getGroup(tab.atStart);
        // Computed before add: a tab becomes selected only when its group had no selected tab, so
        // each non-empty group keeps exactly one.
        tab.selected = (getSelectedTab(tab.atStart) == null);
        group.add(tab);

        updateContent();
    }

    /**
     * Returns the tabs of the start group or of the end group.
     */
    public Tab[] getTabs(boolean atStart) {
        return getGroup(atStart).toArray(new Tab[0]);
    }

    private List<Tab> getGroup(boolean atStart) {
        return atStart ? startTabs : endTabs;
    }

    /**
     * Returns the selected tab of the start group or of the end group; null if the group is
     * empty.
     */
    public Tab getSelectedTab(boolean atStart) {
        for (Tab tab : getGroup(atStart)) {
            if (tab.selected)
                return tab;
        }
        return null;
    }

    /**
     * Makes a tab the selected tab of its group, showing its component, and notifies the
     * TabsListeners.
     */
    public void selectTab(Tab tab) {
        List<Tab> group = getGroup(tab.atStart);
        Tab oldTab = getSelectedTab(tab.atStart);
        if (oldTab == tab)
            return;

        // Taken before the flags change; -1 when the group had no selected tab (oldTab null).
        int oldIndex = group.indexOf(oldTab);
        if (oldTab != null)
            oldTab.selected = false;
        tab.selected = true;

        updateContent();
        fireTabsChanged(new TabsEvent(this, oldTab, oldIndex, tab.atStart,
                                      tab, group.indexOf(tab), tab.atStart));
    }

    /**
     * Moves a tab to the end of the start group (toStart true) or of the end group, and notifies
     * the TabsListeners. A selected tab stays selected in its new group, and the group it leaves
     * selects its first remaining tab. Nothing is done if the tab already is in that group.
     */
    public void moveTab(Tab tab, boolean toStart) {
        if (tab.atStart == toStart)
            return;

        List<Tab> oldGroup = getGroup(tab.atStart);
        // Taken before removal, since the event reports the tab's position in the group it leaves.
        int oldIndex = oldGroup.indexOf(tab);
        oldGroup.remove(tab);
        // tab.selected is left true here; it is carried into the new group below.
        if (tab.selected && !oldGroup.isEmpty())
            oldGroup.get(0).selected = true;

        List<Tab> newGroup = getGroup(toStart);
        if (tab.selected) {
            // The moved selected tab replaces the new group's selection, keeping one selected tab
            // per group.
            for (Tab other : newGroup)
                other.selected = false;
        } else {
            // An unselected tab is selected only when it enters an empty group, so that group does
            // not stay without a selection.
            tab.selected = newGroup.isEmpty();
        }
        // atStart must change before updateContent and the event, which find groups through it.
        tab.atStart = toStart;
        newGroup.add(tab);

        updateContent();
        // The same tab is both the old and the new tab. The old group is !toStart, and the new
        // index is last because the tab was appended.
        fireTabsChanged(new TabsEvent(this, tab, oldIndex, !toStart,
                                      tab, newGroup.size() - 1, toStart));
    }

    /**
     * Returns the tab at the specified point (in the coordinates of this pane), if any.
     */
    public Tab tabAt(Point point) {
        // Uses the bounds set by the last doLayout. Start tabs are searched first.
        for (Tab tab : startTabs) {
            if (contains(tab, point))
                return tab;
        }
        for (Tab tab : endTabs) {
            if (contains(tab, point))
                return tab;
        }
        return null;
    }

    private static boolean contains(Tab tab, Point point) {
        return new Rectangle(tab.x, tab.y, tab.width, tab.height).contains(point);
    }

    /**
     * Returns the index of the button of tab containing point, or -1.
     */
    private static int buttonAt(Tab tab, Point point) {
        Rectangle[] buttons = tab.getButtons();
        if (buttons != null) {
            for (int i = 0; i < buttons.length; ++i) {
                if (buttons[i].contains(point))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Shows the components of the selected tabs, in the split pane when both groups have one.
     */
    protected void updateContent() {
        Tab startTab = getSelectedTab(true);
        Tab endTab = getSelectedTab(false);

        // The pane holds at most one child: the split pane or a single content component.
        // getPreferredSize and doLayout use getComponent(0) as that content.
        removeAll();
        if (startTab != null && endTab != null) {
            // In a vertical split, JSplitPane's left and right components are the top and bottom
            // ones.
            splitPane.setLeftComponent(startTab.component);
            splitPane.setRightComponent(endTab.component);
            add(splitPane);
        } else if (startTab != null || endTab != null) {
            add((startTab != null ? startTab : endTab).component);
        }

        revalidate();
        repaint();
    }

    // -----------------------------------------------------------------------
    // Listeners
    // -----------------------------------------------------------------------

    public void addTabsListener(TabsListener listener) {
        listenerList.add(TabsListener.class, listener);
    }

    protected void fireTabsChanged(TabsEvent event) {
        for (TabsListener listener : listenerList.getListeners(TabsListener.class))
            listener.tabsChanged(event);
    }

    // -----------------------------------------------------------------------
    // Layout
    // -----------------------------------------------------------------------

    /**
     * The thickness of the row of tabs: that of the thickest tab.
     */
    private int computeRowThickness() {
        int thickness = 0;
        for (Tab tab : allTabs()) {
            Dimension size = tab.getIntrinsicSize();
            // The row is as thick as its thickest tab. In a horizontal row, tab heights of 20 and
            // 24 give 24.
            thickness = Math.max(thickness, isVertical() ? size.width : size.height);
        }
        return thickness;
    }

    private List<Tab> allTabs() {
        ArrayList<Tab> all = new ArrayList<Tab>(startTabs);
        all.addAll(endTabs);
        return all;
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet())
            return super.getPreferredSize();

        int thickness = computeRowThickness();
        int length = 0;
        for (Tab tab : allTabs()) {
            Dimension size = tab.getIntrinsicSize();
            length += isVertical() ? size.height : size.width;
        }

        Dimension content = (getComponentCount() > 0) ?
            getComponent(0).getPreferredSize() : new Dimension();

        // Row on the left with content 300x200, thickness 24 and tab lengths 80 + 90: 324 x
        // max(200, 170) = 324x200.
        if (isVertical())
            return new Dimension(content.width + thickness,
                                 Math.max(content.height, length));
        else
            return new Dimension(Math.max(content.width, length),
                                 content.height + thickness);
    }

    @Override
    public void doLayout() {
        int width = getWidth();
        int height = getHeight();
        rowThickness = computeRowThickness();

        // The row of tabs: its origin (rowX, rowY) and its length.
        int rowX = (side == Tab.Side.RIGHT) ? width - rowThickness : 0;
        int rowY = (side == Tab.Side.BOTTOM) ? height - rowThickness : 0;
        int rowLength = isVertical() ? height : width;

        // Start tabs are laid out from the start of the row, end tabs so that the last one
        // touches its end.
        int pos = 0;
        for (Tab tab : startTabs)
            pos = layoutTab(tab, rowX, rowY, pos);

        // Starts at the row length minus the total length of the end tabs. With a row of 400 and
        // end tabs of 60 and 80, they are placed at 260 and 320, and the last ends at 400.
        pos = rowLength;
        for (Tab tab : endTabs) {
            Dimension size = tab.getIntrinsicSize();
            pos -= isVertical() ? size.height : size.width;
        }
        for (Tab tab : endTabs)
            pos = layoutTab(tab, rowX, rowY, pos);

        // Runs after the selection flags are final; paint reads precedesSelected.
        setPrecedesSelected(startTabs);
        setPrecedesSelected(endTabs);

        if (getComponentCount() > 0) {
            Component content = getComponent(0);
            switch (side) {
            case LEFT:
                // The content takes whatever the row of tabs leaves, on the side opposite the row.
                content.setBounds(rowThickness, 0, width - rowThickness, height);
                break;
            case RIGHT:
                content.setBounds(0, 0, width - rowThickness, height);
                break;
            case BOTTOM:
                content.setBounds(0, 0, width, height - rowThickness);
                break;
            default:
                content.setBounds(0, rowThickness, width, height - rowThickness);
                break;
            }
        }
    }

    /**
     * Sets the bounds of tab at position pos along the row and returns the position after it.
     */
    private int layoutTab(Tab tab, int rowX, int rowY, int pos) {
        Dimension size = tab.getIntrinsicSize();

        if (isVertical()) {
            tab.x = rowX;
            tab.y = pos;
            // Every tab is stretched across the full row thickness; only its length comes from its
            // intrinsic size.
            tab.width = rowThickness;
            tab.height = size.height;
            return pos + size.height;
        } else {
            tab.x = pos;
            tab.y = rowY;
            tab.width = size.width;
            tab.height = rowThickness;
            return pos + size.width;
        }
    }

    /**
     * No separator is drawn after the tab which comes just before the selected one.
     */
    private static void setPrecedesSelected(List<Tab> group) {
        for (int i = 0, n = group.size(); i < n; ++i)
            group.get(i).precedesSelected = (i + 1 < n && group.get(i + 1).selected);
    }

    // -----------------------------------------------------------------------
    // Painting
    // -----------------------------------------------------------------------

    @Override
    public String getToolTipText(MouseEvent event) {
        Tab tab = tabAt(event.getPoint());
        return (tab == null) ? null : tab.getToolTip();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color background = getBackground();
        Color outline = AWTUtil.toBorderColor(background);

        g.setColor(background);
        g.fillRect(0, 0, getWidth(), getHeight());

        // With no tabs (or only tabs of zero thickness), only the background is painted.
        if (rowThickness == 0)
            return;

        // The line separating the row of tabs from the content; a selected tab is painted over
        // it, so that it opens onto the content.
        g.setColor(outline);
        switch (side) {
        case LEFT:
            // For LEFT and TOP the line is the last pixel inside the row. For RIGHT and BOTTOM it
            // is the first pixel inside the row.
            g.drawLine(rowThickness - 1, 0, rowThickness - 1, getHeight() - 1);
            break;
        case RIGHT:
            g.drawLine(getWidth() - rowThickness, 0, getWidth() - rowThickness, getHeight() - 1);
            break;
        case BOTTOM:
            g.drawLine(0, getHeight() - rowThickness, getWidth() - 1, getHeight() - rowThickness);
            break;
        default:
            g.drawLine(0, rowThickness - 1, getWidth() - 1, rowThickness - 1);
            break;
        }

        // Tabs are painted after the line so a selected tab can cover it.
        for (Tab tab : allTabs()) {
            Color tabBackground = tab.getBackground();
            // A tab without its own background uses the pane's background; border, highlight and
            // shadow colors are derived from it.
            if (tabBackground == null)
                tabBackground = background;

            tab.paint(g, tabBackground, AWTUtil.toBorderColor(tabBackground),
                      AWTUtil.toHighlightColor(tabBackground),
                      AWTUtil.toDarkShadowColor(tabBackground), getForeground());
        }
    }
}
