package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Utility methods for displaying the appropriate
 * javax.swing.JFileChooser or java.awt.FileDialog.
 * <p>Choosing a file or directory can be customized through an
 * external {@link FileChooser} e.g. when using a custom
 * javax.swing.filechooser.FileSystemView to choose files stored in a
 * custom filesystem.
 *
 * @see ChooseFileOptions
 * @see FileChooser
 */
public final class ChooseFile {
    /**
     * Static utility class; it is never instantiated.
     */
    private ChooseFile() {}

    ////////////////////////////////////////////////////////////////////////
    // Custom FileChooser mechanism
    ////////////////////////////////////////////////////////////////////////

    /**
     * An object which is able to choose a file or a directory.
     * @see FileChooserImpl
     * @see #setFileChooser
     */
    public interface FileChooser {
        /** 
         * Choosing a file to open.
         * See {@link ChooseFile#chooseOpenFile}.
         */
        File chooseOpenFile(Component parent, File initialPathname,
                            ChooseFileOptions options);

        /** 
         * Choosing a file to save.
         * See {@link ChooseFile#chooseSaveFile}.
         */
        File chooseSaveFile(Component parent, File initialPathname,
                            ChooseFileOptions options);

        /**
         * Choosing a directory to open.
         * See {@link ChooseFile#chooseOpenDirectory}.
         */
        File chooseOpenDirectory(Component parent, File initialPathname,
                                 ChooseFileOptions options);

        /** 
         * Choosing a directory to save to.
         * See {@link ChooseFile#chooseSaveDirectory}.
         */
        File chooseSaveDirectory(Component parent, File initialPathname,
                                 ChooseFileOptions options);
    }

    /**
     * An implementation of {@link FileChooser} all the methods
     * of which delegate to {@link ChooseFile#chooseFile}.
     */
    public static final class FileChooserImpl implements FileChooser {
        public File chooseOpenFile(Component parent, File initialPathname,
                                   ChooseFileOptions options) {
            return chooseFile(parent, initialPathname, false, false, options);
        }

        public File chooseSaveFile(Component parent, File initialPathname,
                                   ChooseFileOptions options) {
            return chooseFile(parent, initialPathname, false, true, options);
        }

        public File chooseOpenDirectory(Component parent,
                                        File initialPathname,
                                        ChooseFileOptions options) {
            return chooseFile(parent, initialPathname, true, false, options);
        }

        public File chooseSaveDirectory(Component parent,
                                        File initialPathname,
                                        ChooseFileOptions options) {
            return chooseFile(parent, initialPathname, true, true, options);
        }
    }

    /**
     * Default {@link FileChooser} object.
     * This object is used when {@link #setFileChooser(FileChooser)}
     * is called with <code>null</code>.
     */
    public static FileChooserImpl DEFAULT_CHOOSER = new FileChooserImpl();

    /**
     * Process-wide setting shared by every caller of the delegating methods below. It is never
     * null.
     */
    private static FileChooser fileChooser = DEFAULT_CHOOSER;

    /**
     * Sets a custom file chooser.
     * @param custom the custom file chooser;
     * <code>null</code> to restores the default file chooser
     */
    public static void setFileChooser(FileChooser custom) {
        // null maps to DEFAULT_CHOOSER, which keeps fileChooser non-null.
        if (custom == null)
            custom = DEFAULT_CHOOSER;

        fileChooser = custom;
    }

    /**
     * Gets the file chooser currently in use.
     * @return the custom chooser;
     * {@link #DEFAULT_CHOOSER} when the default file chooser is used
     */
    public static FileChooser getFileChooser() {
        return fileChooser;
    }

    /** 
     * Delegates to the custom {@link FileChooser} registered using
     * {@link #setFileChooser(FileChooser)}.
     */
    public static File chooseOpenFile(Component parent, File initialPathname,
                                      ChooseFileOptions options) {
        return fileChooser.chooseOpenFile(parent, initialPathname, options);
    }

    /** 
     * Delegates to the custom {@link FileChooser} registered using
     * {@link #setFileChooser(FileChooser)}.
     */
    public static File chooseSaveFile(Component parent, File initialPathname,
                                      ChooseFileOptions options) {
        return fileChooser.chooseSaveFile(parent, initialPathname, options);
    }

    /** 
     * Delegates to the custom {@link FileChooser} registered using
     * {@link #setFileChooser(FileChooser)}.
     */
    public static File chooseOpenDirectory(Component parent,
                                           File initialPathname,
                                           ChooseFileOptions options) {
        return fileChooser.chooseOpenDirectory(parent, initialPathname,
                                               options);
    }

    /** 
     * Delegates to the custom {@link FileChooser} registered using
     * {@link #setFileChooser(FileChooser)}.
     */
    public static File chooseSaveDirectory(Component parent,
                                           File initialPathname,
                                           ChooseFileOptions options) {
        return fileChooser.chooseSaveDirectory(parent, initialPathname,
                                               options);
    }

    ////////////////////////////////////////////////////////////////////////
    // Main method
    ////////////////////////////////////////////////////////////////////////

    final static ChooseFileOptions DEFAULT_OPTIONS = new ChooseFileOptions();

    /**
     * Displays the right file chooser dialog given a set of flags.
     * @param parent the parent component of the dialog
     * @param initialPathname the pathname of an existing file or
     * a non-existing file to preselect; its parent directory is
     * the initial directory; <code>null</code> to start in the
     * user's home directory
     * @param directory <code>true</code> to allow only directories to
     * be selected; <code>false</code> to allow only files to be selected
     * @param save <code>true</code> for a saving dialog;
     * <code>false</code> for an opening dialog
     * @param options various options customizing the javax.swing.JFileChooser
     * or java.awt.FileDialog which is used; <code>null</code> for defaults
     * @return the selected file; <code>null</code> if the user cancels
     * the dialog
     * @see ChooseFileOptions
     */
    public static File chooseFile(Component parent,
                                  File initialPathname,
                                  boolean directory,
                                  boolean save,
                                  ChooseFileOptions options) {
        if (options == null)
            options = DEFAULT_OPTIONS;

        // An unset nativeDialog option means a Swing dialog.
        boolean nativeDialog =
            (options.nativeDialog != null ?
             options.nativeDialog.booleanValue() : false);

        Window owner = DialogUtil.getDialogOwner(parent);

        // FlatLaf's chooser is tried both when a native dialog is requested and when no owner
        // window is found. A failure is printed and execution falls through to the fallbacks.
        if (nativeDialog || owner == null) {
            // Try FlatLaf 1st. Even if nativeDialog == false.

            if (hasChooseFileFlatLAF()) {
                try {
                    return chooseFileFlatLAF(parent, initialPathname,
                                             directory, save, options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // chooseFileAWT takes no directory flag and shows a file chooser, so directory
            // selection always falls back to JFileChooser.
            if (directory)
                nativeDialog = false;
        }

        // Fall back to JFileChooser or FileDialog

        if (! nativeDialog) {
            return chooseFileSwing(parent, initialPathname, directory, save,
                                   options);
        } else {
            return chooseFileAWT(owner, initialPathname, save, options);
        }
    }

    /**
     * Single-element array used both as the lock and as the cache. null means not probed yet, so
     * the probe and initialization run at most once.
     */
    private static final Boolean[] HAS_CHOOSE_FILE_FLATLAF = new Boolean[1];

    private static boolean hasChooseFileFlatLAF() {
        final Boolean flag;

        synchronized (HAS_CHOOSE_FILE_FLATLAF) {
            if (HAS_CHOOSE_FILE_FLATLAF[0] == null) {
                try {
                    // Probed by name so that FlatLaf stays an optional runtime dependency. Any
                    // Throwable, including a failure in initialize, disables the FlatLaf path for
                    // good.
                    Class.forName("com.formdev.flatlaf.util.SystemFileChooser");
                    initChooseFileFlatLAF();
                    HAS_CHOOSE_FILE_FLATLAF[0] = Boolean.TRUE;
                } catch (Throwable e) {
                    // NoClassDefFoundError or ClassNotFoundException.
                    HAS_CHOOSE_FILE_FLATLAF[0] = Boolean.FALSE;
                }
            }
            flag = HAS_CHOOSE_FILE_FLATLAF[0];
        }

        return flag.booleanValue();
    }

    private static void initChooseFileFlatLAF()
        throws Exception {

        // Loaded reflectively so that this class can load even when the FlatLaf-based class
        // cannot.
        Class<?> impl =
            Class.forName("com.obdelio.guiutil.ChooseFileFlatLAF");
        Method method =
            impl.getDeclaredMethod("initialize");

        method.invoke(null);
    }

    private static File chooseFileFlatLAF(Component parent,
                                          File initialPathname,
                                          boolean directory,
                                          boolean save,
                                          ChooseFileOptions options)
        throws Exception {

        // The parameter types must match ChooseFileFlatLAF.chooseFile exactly, or
        // getDeclaredMethod throws. That exception reaches chooseFile's catch.
        Class<?> impl =
            Class.forName("com.obdelio.guiutil.ChooseFileFlatLAF");
        Method method =
            impl.getDeclaredMethod("chooseFile",
                                   Component.class,
                                   File.class,
                                   boolean.class,
                                   boolean.class,
                                   ChooseFileOptions.class);

        return (File) method.invoke(null, parent, initialPathname,
                                    directory, save, options);
    }

    public static String getChooserTitle(boolean directory,
                                         boolean save) {
        if (save) {
            if (directory)
                return Msg.msg("saveDir");
            else
                return Msg.msg("saveFile");
        } else {
            if (directory)
                return Msg.msg("openDir");
            else
                return Msg.msg("openFile");
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Choosing file using java.awt.FileDialog
    ////////////////////////////////////////////////////////////////////////

    private static File chooseFileAWT(Window owner,
                                      File initialPathname,
                                      boolean save,
                                      ChooseFileOptions options) {
        FileDialog fd;
        // FileDialog can only be owned by a Dialog or a Frame.
        if (owner instanceof Dialog)
            fd = new FileDialog((Dialog) owner);
        else
            fd = new FileDialog((Frame) owner);

        fd.setMode(save ?
                   FileDialog.SAVE : FileDialog.LOAD);

        if (options == null)
            options = DEFAULT_OPTIONS;

        String title = options.title;
        if (title == null)
            title = getChooserTitle(false, save);
        fd.setTitle(title);

        String directory = null;
        String file = null;
        if (initialPathname != null) {
            File absFile = initialPathname.getAbsoluteFile();

            File parent = absFile.getParentFile();
            // Walks up to the nearest existing ancestor. For example, /a/b/new/x.txt, where only
            // /a/b exists, opens in /a/b.
            while (parent != null) {
                if (parent.isDirectory()) {
                    directory = parent.getPath();
                    break;
                }
                parent = parent.getParentFile();
            }

            if (directory != null) {
                // Parsed as save || (selectOpenTemplate && isFile). Save mode always preselects
                // the name, even for a non-existing file, while open mode does so only for an
                // existing file with selectOpenTemplate.
                if (save || options.selectOpenTemplate && absFile.isFile())
                    file = absFile.getName();
            }
        } else {
            directory = System.getProperty("user.home");
        }

        if (directory != null) {
            fd.setDirectory(directory);

            if (file != null)
                fd.setFile(file);
        }

        fd.setVisible(true);

        String file2 = fd.getFile();
        // getFile() returns null when the dialog is cancelled.
        if (file2 == null)
            return null;

        return new File(fd.getDirectory(), file2);
    }

    ////////////////////////////////////////////////////////////////////////
    // Choosing file using javax.swing.JFileChooser
    ////////////////////////////////////////////////////////////////////////

    private static File chooseFileSwing(Component parent,
                                        File initialPathname,
                                        boolean directory,
                                        boolean save,
                                        ChooseFileOptions options) {
        if (options == null)
            options = DEFAULT_OPTIONS;

        File[] files = getInitialFiles(initialPathname, directory, save,
                                       options);
        File initialDirectory = files[0];
        File initialFile = files[1];

        JFileChooser jfc = new JFileChooser(initialDirectory);
        jfc.setFileSelectionMode(directory ?
                                 JFileChooser.DIRECTORIES_ONLY :
                                 JFileChooser.FILES_ONLY);

        jfc.setFileHidingEnabled(! options.showHiddenFiles);

        String title = options.title;
        if (title == null)
            title = getChooserTitle(directory, save);
        jfc.setDialogTitle(title);

        if (! directory) {
            if (options.previewImages) {
                AsyncImagePreview preview = new AsyncImagePreview();
                preview.setFileChooser(jfc);
                jfc.setAccessory(preview);
            }

            List filterList = options.filterList;
            FileFilter activeFilter = options.activeFilter;
            // Only when the caller gives no filter list, a single filter is derived from
            // initialPathname. In save mode it becomes the active filter.
            if (filterList == null && initialPathname != null) {
                activeFilter = FilterByExtension.create(initialPathname);
                if (activeFilter != null) {
                    filterList = new ArrayList();
                    filterList.add(activeFilter);

                    if (! save) {
                        // Open mode: the accept-all filter stays active.
                        activeFilter = null;
                    }
                }
            }

            if (filterList != null && filterList.size() > 0)
                addFileFilters(jfc, filterList, activeFilter);
        }

        if (initialFile != null)
            jfc.setSelectedFile(initialFile);

        // Applied only when both dimensions are positive, so a size reset to -1 after a previous
        // call is ignored.
        if (options.size != null && options.size.width > 0 &&
            options.size.height > 0) {
            // preferred size
            jfc.setPreferredSize(options.size);
        }

        parent = DialogUtil.getDialogAnchor(parent);
        int ret =
            save ?
            jfc.showSaveDialog(parent) : jfc.showOpenDialog(parent);

        // options.size is both input and output. It receives the dialog's actual size, or -1 x -1
        // when that size is not usable, so callers can remember it between calls.
        if (options.size != null) {
            // actual size
            Dimension size = jfc.getSize();
            if (size != null && size.width > 0 && size.height > 0) {
                options.size.width = size.width;
                options.size.height = size.height;
            } else {
                options.size.width = options.size.height = -1;
            }
        }

        if (ret != JFileChooser.APPROVE_OPTION)
            return null;

        File file = jfc.getSelectedFile();

        // Confirmation applies only to saving files. Declining returns null, the same as
        // cancelling.
        if (save && ! directory) {
            if (file != null && file.exists() &&
                ! options.allowOverwrite &&
                ! Alert.confirm(parent, 
                                Msg.msg("CF.overwriteFile", file))) {
                return null;
            }
        }

        return file;
    }

    /**
     * Returns {initialDirectory, initialFile}, and either may be null. initialPathname is
     * preselected only if its parent is an existing directory: always in save mode, and in open
     * mode only with selectOpenTemplate and an entry of the requested kind.
     */
    static File[] getInitialFiles(File initialPathname,
                                  boolean directory,
                                  boolean save,
                                  ChooseFileOptions options) {
        File initialDirectory = null;
        File initialFile = null;

        if (initialPathname != null) {
            initialDirectory = initialPathname.getParentFile();

            if (initialDirectory != null &&
                initialDirectory.isDirectory()) {
                if (save) {
                    initialFile = initialPathname;
                } else if (options.selectOpenTemplate) {
                    if ((! directory &&
                         initialPathname.isFile()) ||
                        (directory &&
                         initialPathname.isDirectory())) {
                        initialFile = initialPathname;
                    }
                }
            }
        } else {
            // Without an initial pathname the chooser starts in the user's home directory, or in
            // its own default when user.home is unset.
            String home = System.getProperty("user.home");
            if (home != null)
                initialDirectory = new File(home);
        }

        return new File[] { initialDirectory, initialFile };
    }

    private static void addFileFilters(JFileChooser jfc,
                                       List<FileFilter> filterList,
                                       FileFilter activeFilter) {
        // The active filter is looked up by identity. If it is not in the list, the accept-all
        // filter becomes active instead.
        if (activeFilter != null) {
            boolean found = false;

            for (FileFilter filter : filterList) {
                if (filter == activeFilter) {
                    found = true;
                    break;
                }
            }

            if (! found)
                activeFilter = null;
        }

        for (FileFilter filter : filterList)
            jfc.addChoosableFileFilter(filter);

        // The accept-all filter is always offered next to the given filters.
        jfc.setAcceptAllFileFilterUsed(true);

        jfc.setFileFilter(activeFilter != null ?
                          activeFilter : jfc.getAcceptAllFileFilter());
    }
}
