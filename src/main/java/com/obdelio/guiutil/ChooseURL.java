package com.obdelio.guiutil;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.io.File;
import java.net.URL;

/**
 * Same as {@link ChooseFile}, but the initial pathname and the selected file are file URLs.
 */
public final class ChooseURL {
    private ChooseURL() {}

    /**
     * See {@link ChooseFile#chooseOpenFile}.
     * @return the URL of the selected file; <code>null</code> if the user cancels the dialog
     */
    public static URL chooseOpenFileURL(Component parent, URL initialURL,
                                        ChooseFileOptions options) {
        // A null or non-file initialURL gives no initial pathname. A cancelled dialog gives a null
        // File, which becomes a null URL.
        return toURL(ChooseFile.chooseOpenFile(parent, toFile(initialURL),
                                               options));
    }

    /**
     * See {@link ChooseFile#chooseSaveFile}.
     */
    public static URL chooseSaveFileURL(Component parent, URL initialURL,
                                        ChooseFileOptions options) {
        return toURL(ChooseFile.chooseSaveFile(parent, toFile(initialURL),
                                               options));
    }

    /**
     * See {@link ChooseFile#chooseOpenDirectory}.
     */
    public static URL chooseOpenDirectoryURL(Component parent, URL initialURL,
                                             ChooseFileOptions options) {
        return toURL(ChooseFile.chooseOpenDirectory(parent, toFile(initialURL),
                                                    options));
    }

    /**
     * See {@link ChooseFile#chooseSaveDirectory}.
     */
    public static URL chooseSaveDirectoryURL(Component parent, URL initialURL,
                                             ChooseFileOptions options) {
        return toURL(ChooseFile.chooseSaveDirectory(parent, toFile(initialURL),
                                                    options));
    }

    /**
     * A URL which is not a file URL gives no initial pathname.
     */
    private static File toFile(URL url) {
        return (url == null) ? null : URLUtil.urlToFile(url);
    }

    private static URL toURL(File file) {
        // Null stays null: it means the dialog was cancelled, so fileToURL is never called with
        // it.
        return (file == null) ? null : FileUtil.fileToURL(file);
    }
}
