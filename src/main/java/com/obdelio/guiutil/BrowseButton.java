package com.obdelio.guiutil;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * A special split button which allows one to select a file or
 * a directory using some optional conventions.
 */
public final class BrowseButton extends SplitButton {
    private IconResource browseIcon =
        new IconResource(BrowseButton.class, "browseButton.png");
    /**
     * Wraps the browse icon. resetMenu shows it while at least one mode can still be changed from
     * the drop-down menu.
     */
    private ComboIcon comboIcon = new ComboIcon(this, browseIcon);

    private boolean saveMode;
    private boolean lockSaveMode;
    private boolean directoryMode;
    private boolean lockDirectoryMode;
    private boolean absoluteMode;
    private boolean lockAbsoluteMode;
    private boolean urlMode;
    private boolean lockURLMode;
    private ButtonGroup saveGroup;
    private ButtonGroup directoryGroup;
    private ButtonGroup absoluteGroup;
    private ButtonGroup urlGroup;

    /**
     * Single-element holder so that the static selectFile can record the last selection. The next
     * dialog then starts there.
     */
    private URL[] lastSelectedURL;

    /**
     * Creates a button all properties of which are initially false,
     * except the url mode which is initially true.
     */
    public BrowseButton() {
        doSetIcon(comboIcon);
        DialogUtil.setIconic(this);
        setToolTipText(Msg.msg("BB.toolTip"));

        // Url mode is the only mode that defaults to true.
        urlMode = true;
        lastSelectedURL = new URL[1];
    }

    /**
     * Sets the <i>save</i> mode. The save mode forces the file selector
     * to choose a file or directory to save to.
     * <p>The default save mode is <code>false</code> (meaning
     * <i>open</i> mode).
     * @param save <code>true</code> to switch the button in save mode;
     * <code>false</code> to switch to open mode
     * @param locked <code>true</code> if the selected mode
     * has to be locked
     */
    public void setSaveMode(boolean save, boolean locked) {
        saveMode = save;
        lockSaveMode = locked;
        resetMenu();
    }

    /**
     * Dropping the cached menu makes showDropDownMenu rebuild it, so the new modes and locks are
     * reflected. The plain browse icon is used only when all four modes are locked, because the
     * menu then has nothing to change.
     */
    private void resetMenu() {
        dropDownMenu = null;

        Icon icon =
            lockSaveMode &&
            lockDirectoryMode &&
            lockAbsoluteMode &&
            lockURLMode ? browseIcon : comboIcon;
        // Avoids calling doSetIcon when the icon is unchanged.
        if (icon != getIcon())
            doSetIcon(icon);
    }

    /**
     * Tells if the button is in save mode.
     * @return <code>true</code> if the button is in save mode;
     * <code>false</code> if the button is in open mode
     */
    public boolean getSaveMode() {
        return saveMode;
    }

    /**
     * Sets the <i>directory</i> mode. The directory mode forces the file
     * selector to choose only directories.
     * <p>The default directory mode is <code>false</code> (meaning
     * <i>file</i> mode).
     * @param directory <code>true</code> to switch the button to
     * directory mode; <code>false</code> to switch to file mode
     * @param locked <code>true</code> if the selected mode
     * has to be locked
     */
    public void setDirectoryMode(boolean directory, boolean locked) {
        directoryMode = directory;
        lockDirectoryMode = locked;
        resetMenu();
    }

    /**
     * Tells if the button is in directory mode.
     * @return <code>true</code> if the button is in directory mode;
     * <code>false</code> if the button is in file mode
     */
    public boolean getDirectoryMode() {
        return directoryMode;
    }

    /**
     * Sets the <i>absolute</i> mode. The absolute mode forces the file
     * selector to always return absolute pathnames or URLs.
     * <p>The default absolute mode is <code>false</code> (meaning
     * <i>relative</i> mode).
     * @param absolute <code>true</code> to switch the button to
     * absolute mode; <code>false</code> to switch to relative mode
     * @param locked <code>true</code> if the selected mode
     * has to be locked
     */
    public void setAbsoluteMode(boolean absolute, boolean locked) {
        absoluteMode = absolute;
        lockAbsoluteMode = locked;
        resetMenu();
    }

    /**
     * Tells if the button is in absolute mode.
     * @return <code>true</code> if the button is in absolute mode;
     * <code>false</code> if the button is in relative mode
     */
    public boolean getAbsoluteMode() {
        return absoluteMode;
    }

    /**
     * Sets the <i>url</i> mode. The url mode forces the file
     * selector to return file URLs rather than filenames. Of course,
     * when the url mode is set to <code>true</code>, this button still
     * <i>selects</i> files in the local filesystem. The url mode simply
     * forces them to be returned as file URLs rather than pathnames.
     * <p>The default url mode is <code>true</code> (meaning
     * <i>url</i> mode).
     * @param urlMode <code>true</code> to switch the button to
     * url mode; <code>false</code> to switch to filename mode
     * @param locked <code>true</code> if the selected mode
     * has to be locked
     */
    public void setURLMode(boolean urlMode, boolean locked) {
        this.urlMode = urlMode;
        lockURLMode = locked;
        resetMenu();
    }

    /**
     * Tells if the button is in url mode.
     * @return <code>true</code> if the button is in url mode;
     * <code>false</code> if the button is in filename mode
     */
    public boolean getURLMode() {
        return urlMode;
    }

    /**
     * The menu is built lazily, and again after every resetMenu.
     */
    protected void showDropDownMenu() {
        if (dropDownMenu == null)
            dropDownMenu = createOptionMenu();

        super.showDropDownMenu();
    }

    private JPopupMenu createOptionMenu() {
        JPopupMenu popupMenu = new JPopupMenu();

        ActionListener listener =
            new ActionListener() {
                // The commands tested here must match the setActionCommand strings below. Menu
                // choices set the mode fields directly without resetMenu, because the cached
                // menu's radio buttons already show the new state.
                public void actionPerformed(ActionEvent ev) {
                    String action = ev.getActionCommand();

                    if (action.equals("save"))
                        saveMode = true;
                    else if (action.equals("open"))
                        saveMode = false;
                    else if (action.equals("directory"))
                        directoryMode = true;
                    else if (action.equals("file"))
                        directoryMode = false;
                    else if (action.equals("absolute"))
                        absoluteMode = true;
                    else if (action.equals("relative"))
                        absoluteMode = false;
                    else if (action.equals("url"))
                        urlMode = true;
                    else if (action.equals("fileName"))
                        urlMode = false;
                }
            };

        // Each group makes its pair of items mutually exclusive.
        saveGroup = new ButtonGroup();
        directoryGroup = new ButtonGroup();
        absoluteGroup = new ButtonGroup();
        urlGroup = new ButtonGroup();
        JRadioButtonMenuItem mi;

        mi = new JRadioButtonMenuItem(Msg.msg("BB.save"));
        mi.setSelected(saveMode);
        // A locked mode still appears in the menu, but its items are disabled so it cannot be
        // changed.
        mi.setEnabled(! lockSaveMode);
        mi.addActionListener(listener);
        mi.setActionCommand("save");
        popupMenu.add(mi);
        saveGroup.add(mi);

        mi = new JRadioButtonMenuItem(Msg.msg("BB.open"));
        mi.setSelected(! saveMode);
        mi.setEnabled(! lockSaveMode);
        mi.addActionListener(listener);
        mi.setActionCommand("open");
        popupMenu.add(mi);
        saveGroup.add(mi);

        popupMenu.addSeparator();

        mi = new JRadioButtonMenuItem(Msg.msg("BB.directory"));
        mi.setSelected(directoryMode);
        mi.setEnabled(! lockDirectoryMode);
        mi.addActionListener(listener);
        mi.setActionCommand("directory");
        popupMenu.add(mi);
        directoryGroup.add(mi);

        mi = new JRadioButtonMenuItem(Msg.msg("BB.file"));
        mi.setSelected(! directoryMode);
        mi.setEnabled(! lockDirectoryMode);
        mi.addActionListener(listener);
        mi.setActionCommand("file");
        popupMenu.add(mi);
        directoryGroup.add(mi);

        popupMenu.addSeparator();

        mi = new JRadioButtonMenuItem(Msg.msg("BB.absolutePath"));
        mi.setSelected(absoluteMode);
        mi.setEnabled(! lockAbsoluteMode);
        mi.addActionListener(listener);
        mi.setActionCommand("absolute");
        popupMenu.add(mi);
        absoluteGroup.add(mi);

        mi = new JRadioButtonMenuItem(Msg.msg("BB.relativePath"));
        mi.setSelected(! absoluteMode);
        mi.setEnabled(! lockAbsoluteMode);
        mi.addActionListener(listener);
        mi.setActionCommand("relative");
        popupMenu.add(mi);
        absoluteGroup.add(mi);

        popupMenu.addSeparator();

        mi = new JRadioButtonMenuItem(Msg.msg("BB.url"));
        mi.setSelected(urlMode);
        mi.setEnabled(! lockURLMode);
        mi.addActionListener(listener);
        mi.setActionCommand("url");
        popupMenu.add(mi);
        urlGroup.add(mi);

        mi = new JRadioButtonMenuItem(Msg.msg("BB.filename"));
        mi.setSelected(! urlMode);
        mi.setEnabled(! lockURLMode);
        mi.addActionListener(listener);
        mi.setActionCommand("fileName");
        popupMenu.add(mi);
        urlGroup.add(mi);

        return popupMenu;
    }

    /**
     * Uses the current modes and records the chosen file in this button's lastSelectedURL, so
     * successive selections resume where the previous one ended.
     */
    public String getSelection(Component parent, URL baseURL) {
        return selectFile(parent,
                          absoluteMode,
                          directoryMode,
                          saveMode,
                          urlMode,
                          baseURL, lastSelectedURL);
    }

    /**
     * Selects a file using the same options as those which appear
     * in the menu shown when clicking on the drop-down arrow
     * of this button.
     * @return <code>null</code> if no file has been selected.
     */
    public static final String selectFile(Component parent,
                                          boolean absoluteMode,
                                          boolean directoryMode,
                                          boolean saveMode,
                                          boolean urlMode,
                                          URL baseURL,
                                          URL[] lastSelectedURL) {
        URL selectedURL = null;
        URL initialURL = null;

        // The last selection takes priority over baseURL as the starting point. A null or empty
        // lastSelectedURL disables this history entirely.
        if (lastSelectedURL != null && lastSelectedURL.length > 0)
            initialURL = lastSelectedURL[0];
        if (initialURL == null)
            initialURL = baseURL;

        if (urlMode) {
            if (directoryMode) {
                if (saveMode) {
                    selectedURL =
                        ChooseURL.chooseSaveDirectoryURL(parent,
                                                         initialURL, null);
                } else {
                    selectedURL =
                        ChooseURL.chooseOpenDirectoryURL(parent,
                                                         initialURL, null);
                }
            } else {
                if (saveMode) {
                    selectedURL =
                        ChooseURL.chooseSaveFileURL(parent,
                                                    initialURL, null);
                } else {
                    selectedURL =
                        ChooseURL.chooseOpenFileURL(parent,
                                                    initialURL, null);
                }
            }

            // Cancelling returns null and leaves the recorded last selection unchanged.
            if (selectedURL == null)
                return null;

            if (lastSelectedURL != null && lastSelectedURL.length > 0) {
                lastSelectedURL[0] = selectedURL;
            }

            String ret = null;

            // A relative path is attempted only in relative mode with a known base on the same
            // root. Otherwise, or when no relative path results, the absolute external form is
            // returned.
            if (! absoluteMode && baseURL != null) {
                if (URLUtil.sameRoot(selectedURL, baseURL)) {
                    ret = URLUtil.getRawRelativePath(selectedURL, baseURL);
                }
            }

            if (ret == null)
                ret = selectedURL.toExternalForm();

            return ret;
        } else {

            File initialFile = null;
            // The chooser starts without an initial file when the URL yields no File.
            if (initialURL != null)
                initialFile = URLUtil.urlToFile(initialURL);

            File selectedFile = null;

            if (directoryMode) {
                if (saveMode) {
                    selectedFile =
                        ChooseFile.chooseSaveDirectory(parent,
                                                       initialFile, null);
                } else {
                    selectedFile =
                        ChooseFile.chooseOpenDirectory(parent,
                                                       initialFile, null);
                }
            } else {
                if (saveMode) {
                    selectedFile =
                        ChooseFile.chooseSaveFile(parent,
                                                  initialFile, null);
                } else {
                    selectedFile =
                        ChooseFile.chooseOpenFile(parent,
                                                  initialFile, null);
                }
            }

            if (selectedFile == null)
                return null;

            if (lastSelectedURL != null && lastSelectedURL.length > 0) {
                // Stored as a URL even in filename mode, so both modes share the same history.
                lastSelectedURL[0] = FileUtil.fileToURL(selectedFile);
            }

            File baseFile;
            String ret = null;

            // baseFile is assigned inside the condition. A relative path is computed only when
            // baseURL converts to a File, and selectedFile.getPath() is used when it is not
            // computed or comes back null.
            if (! absoluteMode && baseURL != null &&
                (baseFile = URLUtil.urlToFile(baseURL)) != null) {
                ret = FileUtil.getRelativePath(selectedFile, baseFile);
            }

            if (ret == null)
                ret = selectedFile.getPath();

            return ret;
        }
    }
}
