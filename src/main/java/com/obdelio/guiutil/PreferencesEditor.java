package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Editor component for editing preferences represented by instances of the
 * {@link Preferences} class. The editor shows a tree of
 * {@link PreferencesSheet PreferencesSheets} and, next to it, the pane of
 * the selected sheet.
 */
public class PreferencesEditor extends JPanel
					 implements TreeSelectionListener {
    private HashMap<String,PreferencesSheet> nameToSheet;

    private JTree sheetTree;
    private JLabel sheetTitle;
    private JScrollPane sheetScroller;

    /**
     * The preferences being edited.
     */
    private Preferences preferences = null;

    /**
     * Set while select() moves the tree selection itself, so that valueChanged does not call
     * select() again for the same path.
     */
    private boolean selectingSheet = false;
    private PreferencesSheet selectedSheet = null;

    /**
     * True after addSheet; the next getPreferredSize expands every node and freezes the tree width
     * once.
     */
    private boolean setTreeSize;

    /**
     * Creates an empty <code>PreferencesEditor</code>.
     */
    public PreferencesEditor() {
	setLayout(DialogUtil.pxBorderLayout(5, 5));

	nameToSheet = new HashMap<String,PreferencesSheet>();
	setTreeSize = false;

	DefaultMutableTreeNode root = new DefaultMutableTreeNode();

	sheetTree = new JTree(root);
	sheetTree.setEditable(false);
	sheetTree.setRootVisible(false);
	sheetTree.setShowsRootHandles(true);
	DialogUtil.adjustRowHeight(sheetTree, 0);
	sheetTree.setToggleClickCount(2);
	sheetTree.getSelectionModel().setSelectionMode(
	    TreeSelectionModel.SINGLE_TREE_SELECTION);
	sheetTree.addTreeSelectionListener(this);

	DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
	renderer.setLeafIcon(null);
	renderer.setOpenIcon(null);
	renderer.setClosedIcon(null);

	sheetTree.setCellRenderer(renderer);

	JScrollPane sheetScroller2 = DialogUtil.createScrollPane(sheetTree);
	add(sheetScroller2, BorderLayout.WEST);

        JPanel sheetHolder = new JPanel(DialogUtil.pxBorderLayout(5, 5));
	add(sheetHolder, BorderLayout.CENTER);

	sheetTitle = new JLabel();
	sheetTitle.setOpaque(true);
	sheetTitle.setHorizontalAlignment(SwingConstants.LEFT);
	sheetTitle.setFont(
	    AWTUtil.pxDeriveFont(sheetTitle.getFont(), Font.BOLD, 4));
	// bit darker than background
	sheetTitle.setBackground(
	    AWTUtil.toDarkShadowColor(getBackground()));
	sheetTitle.setBorder(
	    BorderFactory.createCompoundBorder(
		BorderFactory.createEtchedBorder(),
		DialogUtil.pxEmptyBorder(5, 5, 5, 5)));
	sheetHolder.add(sheetTitle, BorderLayout.NORTH);

	// Works for small sheets as well as for large sheets which don't
	// fit the screen.
	sheetScroller = new JScrollPane();
	DialogUtil.configureScrollPane(sheetScroller);
	sheetHolder.add(sheetScroller, BorderLayout.CENTER);

	// Same background as the edited page.
	sheetScroller.getViewport().setBackground(sheetHolder.getBackground());
    }

    // -----------------------------------------------------------------------
    // Sheets
    // -----------------------------------------------------------------------

    public void valueChanged(TreeSelectionEvent event) {
	// Only selections made by the user reach select(); selections made by code are ignored here.
	if (!selectingSheet)
	    select(event.getPath());
    }

    /**
     * Adds a sheet to this editor.
     *
     * @param sheet a <code>PreferencesSheet</code>.
     *
     * @param parentName the name of the parent sheet. If this name is not
     * null, then this sheet is added as child to a sheet with the given name.
     * If no parent sheet is found for the given name, this sheet becomes a
     * child of the root.
     *
     * @return true if the sheet was added to this editor; false otherwise
     * (a sheet having the same name was already part of this editor).
     */
    public boolean addSheet(PreferencesSheet sheet, String parentName) {
	String name = sheet.getName();
	// Names are the lookup keys, so a duplicate is refused before the tree or the sheet's editor
	// field changes.
	if (nameToSheet.containsKey(name))
	    return false;

	nameToSheet.put(name, sheet);
	sheet.editor = this;

	DefaultMutableTreeNode root =
	(DefaultMutableTreeNode) sheetTree.getModel().getRoot();

	DefaultMutableTreeNode parent = null;

        if (parentName != null) {
	    // Only sheets already added can be parents, so a child must be added after its parent or
	    // it lands under the root.
	    Enumeration e = root.breadthFirstEnumeration();
	    while (e.hasMoreElements()) {
		DefaultMutableTreeNode currentNode =
		    (DefaultMutableTreeNode) e.nextElement();

		PreferencesSheet currentSheet =
		    (PreferencesSheet) currentNode.getUserObject();
		// The root node carries no sheet.
		if (currentSheet == null)
		    continue;

		if (parentName.equals(currentSheet.getName())) {
		    parent = currentNode;
		    break;
		}
	    }
	}

	if (parent == null)
	    parent = root;

	parent.add(new DefaultMutableTreeNode(sheet));
	setTreeSize = true;

	return true;
    }

    /**
     * Overrides the parent {@link javax.swing.JComponent JComponent} method.
     * After sheets have been added, expands all the nodes of the sheet tree
     * and freezes the preferred size of the sheet tree.
     */
    @Override
    public Dimension getPreferredSize() {
	if (setTreeSize) {
	    setTreeSize = false;

	    DefaultMutableTreeNode root =
		(DefaultMutableTreeNode) sheetTree.getModel().getRoot();

	    Enumeration e = root.depthFirstEnumeration();
	    while (e.hasMoreElements()) {
		DefaultMutableTreeNode currentNode =
		    (DefaultMutableTreeNode) e.nextElement();

		// Expands every node so that the preferred size measured next includes all rows.
		sheetTree.expandPath(new TreePath(currentNode.getPath()));
	    }

	    // Fixing the preferred size stops the tree column from resizing later as nodes collapse or
	    // expand.
	    sheetTree.setPreferredSize(sheetTree.getPreferredSize());
	}

	return super.getPreferredSize();
    }


    /**
     * Indicates if the given sheet name exists in this editor.
     *
     * @return true if a sheet with the given name has been added to this
     * editor; false otherwise.
     *
     * @see #addSheet
     */
    public boolean containsSheet(String name) {
	return nameToSheet.containsKey(name);
    }

    /**
     * Returns the sheet with the given name.
     *
     * @param name the sheet name.
     *
     * @return the <code>PreferencesSheet</code> with the given name; null if
     * none was found.
     *
     * @see #addSheet
     */
    public PreferencesSheet getSheet(String name) {
        return nameToSheet.get(name);
    }

    /**
     * Returns all the sheets of this editor.
     *
     * @return all the <code>PreferencesSheet</code>s which have been added to
     * this editor. The order in which the sheets are returned is undefined.
     *
     * @see #addSheet
     */
    public PreferencesSheet[] getSheets() {
	PreferencesSheet []sheets = new PreferencesSheet[nameToSheet.size()];
        nameToSheet.values().toArray(sheets);
        return sheets;
    }

    /**
     * Selects the given sheet and displays its pane.
     */
    public void setSelectedSheet(PreferencesSheet sheet) {
	TreePath path = null;

	DefaultMutableTreeNode root =
	(DefaultMutableTreeNode) sheetTree.getModel().getRoot();

        Enumeration e = root.breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode currentNode =
                (DefaultMutableTreeNode) e.nextElement();

            // Compares by identity; a sheet that was never added matches no node, and the call
            // does nothing.
            if ((PreferencesSheet)currentNode.getUserObject() == sheet) {
		path = new TreePath(currentNode.getPath());
                break;
            }
        }

        if (path != null)
            select(path);
    }

    private void select(TreePath path) {
        DefaultMutableTreeNode node =
            (DefaultMutableTreeNode) path.getLastPathComponent();

        PreferencesSheet sheet = (PreferencesSheet) node.getUserObject();

	// Create sheet pane just in time.
        PreferencesSheetPane sheetPane;
        // While the pane is built the wait cursor shows, and the finally block restores the old
        // cursor even if createPane throws.
        if (sheet.pane == null) {
            Cursor cursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            try {
		sheetPane = sheet.getPane();
            } finally {
                setCursor(cursor);
            }

        } else {
	    sheetPane = sheet.pane;
	}

	// Fills a pane only once per edit() and only after preferences are set, so values typed into a
	// pane survive switching sheets.
	if (preferences != null && !sheet.filled) {
	    sheet.filled = true;
	    sheet.fillPane(preferences);
	}

	selectedSheet = sheet;

	// Guarded so that the selection listener does not call select() again.
	selectingSheet = true;
	sheetTree.setSelectionPath(path);
	selectingSheet = false;

	sheetTree.scrollPathToVisible(path);
        sheetTitle.setText(sheet.getLabel());

        JViewport viewport = sheetScroller.getViewport();
        viewport.setView(sheetPane);
        // Topmost left part of sheet pane is always visible.
        viewport.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
    }

    /**
     * Returns the sheet being edited. This is the sheet whose pane is
     * currently visible.
     *
     * @return the <code>PreferencesSheet</code> being edited.
     */
    public PreferencesSheet getSelectedSheet() {
	return selectedSheet;
    }

    // -----------------------------------------------------------------------
    // Editing
    // -----------------------------------------------------------------------

    /**
     * Adds a listener to the list that is notified each time
     * {@link #commit commit()} is called successfully and some preferences
     * have been changed.
     *
     * @param listener the <code>PreferencesChangeListener</code> to be added.
     *
     * @see #removePreferencesChangeListener
     */
    public void addPreferencesChangeListener(PreferencesChangeListener listener) {
	listenerList.add(PreferencesChangeListener.class, listener);
    }

    /**
     * Removes a listener from the list that is notified each time
     * {@link #commit commit()} is called successfully and some preferences
     * have been changed.
     *
     * @param listener the <code>PreferencesChangeListener</code> to be removed.
     *
     * @see #addPreferencesChangeListener
     */
    public void removePreferencesChangeListener(PreferencesChangeListener listener) {
	listenerList.remove(PreferencesChangeListener.class, listener);
    }


    /**
     * Shows the current values of the given preferences for editing.
     * No change is made to the given preferences by this method.
     */
    public void edit(Preferences preferences) {
	// Returns at once with no sheets, because getFirstChild below would throw on an empty root.
	if (nameToSheet.size() == 0)
	    return;

	this.preferences = preferences;

	Iterator i = nameToSheet.values().iterator();
	while(i.hasNext()) {
	    PreferencesSheet sheet = (PreferencesSheet) i.next();
	    // Each sheet is refilled lazily from the new preferences the next time it is selected.
	    sheet.filled = false;
	}

	// On the first edit the first top-level sheet is chosen; later edits keep the last selected
	// sheet.
	if (selectedSheet == null) {
	    DefaultMutableTreeNode root =
	    (DefaultMutableTreeNode) sheetTree.getModel().getRoot();

	    DefaultMutableTreeNode first =
	        (DefaultMutableTreeNode) root.getFirstChild();

	    selectedSheet = (PreferencesSheet) first.getUserObject();
	}
	setSelectedSheet(selectedSheet);
    }

    /**
     * Validates changes to the preferences being edited and fires a
     * {@link PreferencesChangeEvent PreferencesChangeEvent} if some preferences
     * have been changed. If some new or changed preferences are invalid,
     * false is returned. Never call this method if {@link #edit
     * edit()} has not been called at least once.
     *
     * @return true if the all the new or changed preferences are valid;
     * false otherwise.
     *
     * @see #edit
     */
    public boolean commit() {
	PreferencesChangeEvent event = new PreferencesChangeEvent(
	    this, preferences);

	boolean valid = true;
	boolean someChanges = false;

	DefaultMutableTreeNode root =
	(DefaultMutableTreeNode) sheetTree.getModel().getRoot();

	Enumeration e = root.depthFirstEnumeration();
	while (e.hasMoreElements()) {
	    DefaultMutableTreeNode node =
		(DefaultMutableTreeNode) e.nextElement();

	    PreferencesSheet currentSheet =
		(PreferencesSheet) node.getUserObject();
	    // Sheets never shown in this edit session are skipped, because their panes hold no values
	    // to validate.
	    if (currentSheet == null || currentSheet.filled == false)
		continue;

	    Preferences modified = new Preferences();
	    // Stops at the first invalid sheet and fires nothing, even for sheets already found to
	    // have changed.
	    if (!currentSheet.validatePane(modified)) {
		valid = false;
		break;
	    }

	    // Strips unchanged entries from modified, so each Change carries only the keys that
	    // actually differ.
	    if (checkChanges(preferences, modified)) {
		event.addChange(currentSheet.getName(), modified);
		someChanges = true;
	    }
	}

	if (valid && someChanges)
	    firePreferencesChange(event);

	return valid;
    }

    /*
     * For each entry in modified, check if it has the same value as
     * stored in current. Such entries are removed from modified, which
     * then contains only the entries whose value differs from the one
     * stored in current.
     *
     * @return true if modified contains some entries which don't have
     * the same value as stored in current; false otherwise.
     */
    private static final boolean checkChanges(
	Preferences current, Preferences modified) {

	boolean someChanges = false;

	// getAll is read as alternating key and value pairs: [k0, v0, k1, v1, ...].
	String []entries = modified.getAll();
	for (int i = 0; i < entries.length; i += 2) {
	    String key = entries[i];

	    // A key absent from current compares against null and so always counts as a change.
	    if (!entries[i+1].equals(current.getString(key, null)))
	        someChanges = true;
	    else
	        modified.remove(key);
        }

	return someChanges;
    }

    /**
     * Notifies all registered listeners that some preferences have been
     * changed.
     */
    private void firePreferencesChange(PreferencesChangeEvent event) {
	Object []listeners = listenerList.getListenerList();
	// Walks the list from the end in steps of two (class, listener), so the listener added last is
	// notified first.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == PreferencesChangeListener.class) {
		((PreferencesChangeListener) listeners[i+1]).
		    preferencesChange(event);
	    }
	}
    }
}
