package com.obdelio.guiutil;

import java.awt.Dimension;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Options customizing the dialog shown by {@link ChooseFile}. A new object holds the defaults.
 */
public class ChooseFileOptions {
    /**
     * <code>true</code> for a native dialog; <code>false</code> or
     * <code>null</code> for a Swing javax.swing.JFileChooser.
     */
    public Boolean nativeDialog;

    /**
     * The dialog title; <code>null</code> for a title matching the kind of dialog.
     */
    public String title;

    /**
     * In an opening dialog, preselect the initial pathname when it is an existing file or
     * directory.
     */
    public boolean selectOpenTemplate;

    /**
     * Show hidden files.
     */
    public boolean showHiddenFiles;

    /**
     * Show a preview of the selected image file (Swing dialog only).
     */
    public boolean previewImages;

    /**
     * Save to an existing file without asking first (Swing dialog only).
     */
    public boolean allowOverwrite;

    /**
     * The file filters offered to the user; <code>null</code> for a filter made from the
     * extension of the initial pathname.
     */
    public List<FileFilter> filterList;

    /**
     * The filter of filterList which is active first; <code>null</code> for "all files".
     */
    public FileFilter activeFilter;

    /**
     * Both input and output (Swing dialog only): the preferred size of the dialog when its width
     * and height are positive; receives the actual dialog size, or -1 x -1, when the dialog is
     * closed. <code>null</code> for a default size.
     */
    public Dimension size;
}
