/*
 * Tests several Swing widgets: TabbedSplitPane, MultiSplitPane, Ribbon, AutoCompletion with its
 * zebra renderer, LinkButton, SplitButton and ReorderJList. Most tests need no display. They size
 * a component, call doLayout and send synthetic mouse events through mouse, so each reaction
 * happens before the next assertion. The last test needs a screen. It shows a real frame and
 * drives it with Robot, and waitFor polls the EDT until each effect appears.
 */
package com.obdelio.guiutil;

import static com.obdelio.guiutil.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WidgetsTest {
    /**
     * Builds a left-button event with click count 1 at (x, y) in c's coordinates and dispatches it
     * directly to c, so the listeners run synchronously on the calling thread.
     */
    private static void mouse(Component c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
                                       x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void tabbedSplitPaneSelectsAndMovesTabs() {
        TabbedSplitPane pane = new TabbedSplitPane(Tab.Side.TOP);
        JLabel one = new JLabel("1"), two = new JLabel("2"), three = new JLabel("3");
        // The last argument places tab1 and tab2 in the start group and tab3 in the end group, as
        // the getSelectedTab(true) and getSelectedTab(false) checks below show.
        TearOffTab tab1 = new TearOffTab("One", null, one, true);
        TearOffTab tab2 = new TearOffTab("Two", null, two, true);
        TearOffTab tab3 = new TearOffTab("Three", null, three, false);
        pane.addTab(tab1);
        pane.addTab(tab2);
        pane.addTab(tab3);
        List<TabsEvent> events = new ArrayList<TabsEvent>();
        pane.addTabsListener(events::add);

        // The size and layout give the tabs the x, y, width and height used below to aim mouse
        // events.
        pane.setSize(400, 200);
        pane.doLayout();
        // Both groups have a selected tab: their components are split.
        assertSame(tab1, pane.getSelectedTab(true));
        assertSame(tab3, pane.getSelectedTab(false));
        assertTrue(SwingUtilities.isDescendingFrom(one, pane) && SwingUtilities.isDescendingFrom(three, pane));
        // Only selected tabs have their component in the pane, so the unselected tab two's label
        // is absent.
        assertFalse(SwingUtilities.isDescendingFrom(two, pane));
        // The end group is at the end of the row.
        assertEquals(400, tab3.x + tab3.width);
        // tab2 follows tab1 directly in the start group.
        assertEquals(tab1.x + tab1.width, tab2.x);

        // A press on the label of tab 2 selects it.
        mouse(pane, MouseEvent.MOUSE_PRESSED, tab2.x + tab2.width / 2, tab2.y + 2);
        mouse(pane, MouseEvent.MOUSE_RELEASED, tab2.x + tab2.width / 2, tab2.y + 2);
        assertTrue(tab2.isSelected() && !tab1.isSelected());
        assertTrue(SwingUtilities.isDescendingFrom(two, pane));
        // One event, from tab1 to the tab at index 1, which is tab2.
        assertEquals(1, events.size());
        assertSame(tab1, events.get(0).oldTab);
        assertEquals(1, events.get(0).newTabIndex);

        // A click on its tear-off strip moves it to the end group, where it stays selected.
        pane.doLayout();
        // The strip is the tab's last pixel row, at y + height - 1.
        Point strip = new Point(tab2.x + tab2.width / 2, tab2.y + tab2.height - 1);
        mouse(pane, MouseEvent.MOUSE_PRESSED, strip.x, strip.y);
        mouse(pane, MouseEvent.MOUSE_RELEASED, strip.x, strip.y);
        assertFalse(tab2.isAtStart());
        assertSame(tab2, pane.getSelectedTab(false));
        assertSame(tab1, pane.getSelectedTab(true));
        // In the end group the moved tab is appended after tab3.
        assertArrayEquals(new Tab[] { tab3, tab2 }, pane.getTabs(false));
        TabsEvent moved = events.get(1);
        // The move event records the tab leaving the start group, and it is not a detach.
        assertTrue(moved.oldTab == tab2 && moved.oldTabAtStart && !moved.newTabAtStart);
        assertFalse(moved.isDetachTabEvent());
    }

    @Test
    void multiSplitPaneLayout() {
        MultiSplitPane pane = new MultiSplitPane();
        pane.setCollapsible(true);
        JPanel center = new JPanel(), left = new JPanel();
        pane.add(center, new MultiSplitPane.Constraints(MultiSplitPane.Position.CENTER));
        pane.add(left, new MultiSplitPane.Constraints(MultiSplitPane.Position.LEFT, 0.25));
        pane.setSize(400, 200);
        pane.doLayout();

        assertEquals(0, left.getX());
        // A width near a quarter of 400 is expected for the 0.25 constraint; the range 50..150
        // leaves room for a divider.
        assertTrue(left.getWidth() > 50 && left.getWidth() < 150, "left " + left.getWidth());
        assertTrue(center.getX() >= left.getWidth());
        // Center takes all the remaining width and the full height.
        assertEquals(400, center.getX() + center.getWidth());
        assertEquals(200, center.getHeight());

        pane.setCollapsed(left, true);
        pane.doLayout();
        assertTrue(pane.isCollapsed(left));
        // With left collapsed, center takes nearly all 400 pixels.
        assertTrue(center.getWidth() > 390, "center " + center.getWidth());
    }

    @Test
    void ribbonReplacesComponentsByButtonsWhenNarrow() {
        Ribbon ribbon = new Ribbon();
        for (int i = 0; i < 3; ++i) {
            JButton button = new JButton("Button number " + i);
            ribbon.add(button);
        }
        // At the preferred size every button fits, so all are visible.
        ribbon.setSize(ribbon.getPreferredSize());
        ribbon.doLayout();
        for (Component c : ribbon.getComponents())
            assertTrue(c.isVisible());

        // At the minimum size the third component is hidden.
        ribbon.setSize(ribbon.getMinimumSize());
        ribbon.doLayout();
        Component hidden = ribbon.getComponent(2);
        assertFalse(hidden.isVisible());
        // Clicking the button which replaces it shows it again.
        mouse(ribbon, MouseEvent.MOUSE_CLICKED, hidden.getX() + 1, hidden.getY() + 1);
        // Layout runs again so the click's effect shows in visibility.
        ribbon.doLayout();
        assertTrue(hidden.isVisible());
    }

    @Test
    void autoCompletionSuggestsAndZebraRows() {
        JTextField field = new JTextField();
        JList<Object> list = new JList<Object>();
        AutoCompletion completion = new AutoCompletion(field);
        completion.setList(list);
        completion.setChoices(new AutoCompletion.SimpleChoices(
            new Object[] { "apple", "banana", "blueberry" }));
        // Setting the text updates the choices; of the three, only "blueberry" matches "blu", so
        // it becomes the selected value.
        field.setText("blu");
        assertEquals("blueberry", list.getSelectedValue());

        // The choice renderer is a ZebraRenderer: odd rows which are not selected are darker.
        list.clearSelection();
        Color even = AutoCompletion.CHOICE_RENDERER.getListCellRendererComponent(
            list, "apple", 0, false, false).getBackground();
        Color odd = AutoCompletion.CHOICE_RENDERER.getListCellRendererComponent(
            list, "banana", 1, false, false).getBackground();
        Color selected = AutoCompletion.CHOICE_RENDERER.getListCellRendererComponent(
            list, "banana", 1, true, false).getBackground();
        // Row index decides the shade: row 0 keeps the list background, row 1 gets another, and a
        // selected row uses the selection background.
        assertEquals(list.getBackground(), even);
        assertNotEquals(even, odd);
        assertEquals(list.getSelectionBackground(), selected);
    }

    @Test
    void linkButtonFiresAction() {
        LinkButton link = new LinkButton("a < b", LinkButton.getStockIcon());
        List<String> commands = new ArrayList<String>();
        link.setActionCommand("go");
        link.addActionListener(e -> commands.add(e.getActionCommand()));
        // A single MOUSE_CLICKED, with no press or release, is enough to fire the action with
        // command "go".
        mouse(link, MouseEvent.MOUSE_CLICKED, 1, 1);
        assertEquals(List.of("go"), commands);
        // The label text is built as HTML, so "<" appears escaped as "&lt;".
        assertTrue(link.getText().contains("a &lt; b"));
        assertEquals(16, link.getIcon().getIconWidth());
    }

    @Test
    void splitButtonAndReorderJListWithMouse() throws Exception {
        assumeDisplay();
        // Every Swing object is created and changed on the EDT through onEDT.
        JFrame frame = onEDT(() -> new JFrame("WidgetsTest"));
        SplitButton split = onEDT(() -> new SplitButton(new IconResource(BrowseButton.class, "browseButton.png")));
        JPopupMenu menu = onEDT(() -> new JPopupMenu());
        List<String> actions = new ArrayList<String>();
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (String s : new String[] { "Red", "Green", "Blue" })
            model.addElement(s);
        JList<String> list = onEDT(() -> new JList<String>(model));
        onEDT(() -> {
            menu.add("Item");
            split.setDropDownMenu(menu);
            split.addActionListener(e -> actions.add("click"));
            // Lets the list's items be reordered by dragging.
            ReorderJList.initDnD(list);
            JPanel panel = new JPanel();
            panel.add(split);
            panel.add(list);
            frame.add(panel);
            frame.pack();
            frame.setLocation(100, 100);
            frame.setVisible(true);
            return null;
        });
        try {
            // The button must be showing before its screen location can be read.
            waitFor("frame", 5000, () -> split.isShowing());
            Robot robot = new Robot();
            // Robot waits 50 ms after each event, giving the EDT time to react between events.
            robot.setAutoDelay(50);
            Point p = onEDT(() -> split.getLocationOnScreen());
            int h = split.getHeight() / 2;

            // The arrow at the right opens the menu; the icon at the left is a plain click.
            robot.mouseMove(p.x + split.getWidth() - split.getInsets().right - 2, p.y + h);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            waitFor("menu", 5000, () -> menu.isShowing());
            onEDT(() -> { menu.setVisible(false); return null; });
            // Two pixels right of the left inset lands on the icon part, which should fire the
            // action listener.
            robot.mouseMove(p.x + split.getInsets().left + 2, p.y + h);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            waitFor("click", 5000, () -> actions.size() == 1);

            // Drag "Red" below "Blue".
            Point l = onEDT(() -> list.getLocationOnScreen());
            // Height of one row, taken from the first cell.
            int row = onEDT(() -> list.getCellBounds(0, 0).height);
            robot.mouseMove(l.x + 5, l.y + row / 2);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            // Moves in 2 px steps from the middle of row 0 to the last pixel of row 2; for a 16 px
            // row that is y = 8, 10, ..., 46, which drops "Red" below "Blue".
            for (int y = row / 2; y <= 3 * row - 1; y += 2)
                robot.mouseMove(l.x + 5, l.y + y);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            waitFor("reorder", 5000, () -> "Red".equals(model.getElementAt(model.getSize() - 1)));
            // Still three elements, so "Red" was moved, not copied.
            assertEquals(3, model.getSize());
        } finally {
            // Disposed in finally so a failed wait does not leave the frame open.
            onEDT(() -> { frame.dispose(); return null; });
        }
    }
}
