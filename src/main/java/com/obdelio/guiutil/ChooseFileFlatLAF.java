package com.obdelio.guiutil;

import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Chooses a file using FlatLaf's SystemFileChooser, which shows the native dialog of the platform
 * when it can and a Swing dialog otherwise.
 * <p>{@link ChooseFile} loads this class by name, so that FlatLaf remains an optional
 * dependency. Neither method may be private: ChooseFile looks them up with getDeclaredMethod.
 */
final class ChooseFileFlatLAF {
    private ChooseFileFlatLAF() {}

    /**
     * Called once, before the first chooseFile. Referencing SystemFileChooser here makes a
     * missing or unusable FlatLaf fail now, so ChooseFile does not try this class again.
     */
    static void initialize() {
        // Only forces SystemFileChooser to load; the instance is discarded. A failure here reaches
        // ChooseFile through initialize, not during a dialog.
        new SystemFileChooser();
    }

    /**
     * Same as {@link ChooseFile#chooseFile}. Only the filters which are {@link FilterByExtension}s
     * can be passed to SystemFileChooser. Confirming the overwrite of an existing file is left to
     * SystemFileChooser.
     */
    static File chooseFile(Component parent, File initialPathname,
                           boolean directory, boolean save,
                           ChooseFileOptions options) {
        if (options == null)
            options = ChooseFile.DEFAULT_OPTIONS;

        File[] files = ChooseFile.getInitialFiles(initialPathname, directory, save,
                                                  options);

        // files[0] becomes the directory the dialog opens in; files[1], when not null, is
        // preselected below.
        SystemFileChooser chooser = new SystemFileChooser(files[0]);
        chooser.setFileSelectionMode(directory ?
                                     SystemFileChooser.DIRECTORIES_ONLY :
                                     SystemFileChooser.FILES_ONLY);
        chooser.setFileHidingEnabled(! options.showHiddenFiles);

        String title = options.title;
        if (title == null)
            title = ChooseFile.getChooserTitle(directory, save);
        chooser.setDialogTitle(title);

        if (! directory) {
            List<FileFilter> filterList = options.filterList;
            FileFilter activeFilter = options.activeFilter;
            // Same as in ChooseFile.chooseFileSwing.
            if (filterList == null && initialPathname != null) {
                activeFilter = FilterByExtension.create(initialPathname);
                if (activeFilter != null) {
                    filterList = new ArrayList<FileFilter>();
                    filterList.add(activeFilter);

                    // In an opening dialog the derived filter is only offered; no active filter
                    // means "all files" is active, so other types stay visible.
                    if (! save)
                        activeFilter = null;
                }
            }

            if (filterList != null) {
                SystemFileChooser.FileFilter active = null;

                for (FileFilter filter : filterList) {
                    if (filter instanceof FilterByExtension) {
                        SystemFileChooser.FileFilter converted =
                            toFileFilter((FilterByExtension) filter);
                        chooser.addChoosableFileFilter(converted);
                        // Compared by identity, so activeFilter must be the very object in
                        // filterList. An active filter that is not a FilterByExtension is never
                        // converted and falls back to "all files".
                        if (filter == activeFilter)
                            active = converted;
                    }
                }

                // "All files" is always offered as well, and is the fallback when no filter is
                // active.
                chooser.setAcceptAllFileFilterUsed(true);
                chooser.setFileFilter(active != null ?
                                      active : chooser.getAcceptAllFileFilter());
            }
        }

        if (files[1] != null)
            chooser.setSelectedFile(files[1]);

        // Null when neither parent nor its window is showing.
        parent = DialogUtil.getDialogAnchor(parent);
        int ret = save ?
            chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);

        // The size of the dialog is not known here.
        if (options.size != null)
            options.size.width = options.size.height = -1;

        if (ret != SystemFileChooser.APPROVE_OPTION)
            return null;

        return chooser.getSelectedFile();
    }

    /**
     * FilterByExtension's suffixes start with a dot; SystemFileChooser wants bare extensions.
     */
    private static SystemFileChooser.FileFilter toFileFilter(FilterByExtension filter) {
        String[] suffixes = filter.getFileNameSuffixes();
        String[] extensions = new String[suffixes.length];
        for (int i = 0; i < suffixes.length; ++i)
            extensions[i] = suffixes[i].substring(1);

        return new SystemFileChooser.FileNameExtensionFilter(filter.getDescription(),
                                                             extensions);
    }
}
