/*
 * Accepts files for a Swing file chooser by name extension, while always letting directories
 * through. Each extension is stored lower-cased with a leading dot in a sorted suffix array, and
 * accept matches those suffixes against the end of the lower-cased file name. The static create
 * methods build a one-extension filter from a URL or a file path, and return null when there is no
 * extension. getDescription returns a set description if there is one, else a localized message
 * listing the upper-cased extensions.
 */
package com.obdelio.guiutil;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter based on the file name extension.
 */
public final class FilterByExtension extends FileFilter
{
    public static FilterByExtension create(URL url)
    {
        String ext = URLUtil.getExtension(url);
        if (ext != null && ext.length() > 0)
            return new FilterByExtension(ext);
        return null;
    }

    public static FilterByExtension create(File file)
    {
        String ext = FileUtil.getExtension(file.getPath());
        if (ext != null && ext.length() > 0)
            return new FilterByExtension(ext);
        return null;
    }

    private String[] suffixes;
    private String description;

    public FilterByExtension(String... extensions)
    {
        int count = extensions.length;
        this.suffixes = new String[count];

        for (int i = 0; i < count; ++i) {
            // Example: "TXT" is stored as ".txt", so matching and the description can rely on the
            // leading dot and on lower case.
            suffixes[i] = "." + extensions[i].toLowerCase();
        }
        // Sorting makes equals independent of argument order: ("png", "gif") and ("gif", "png")
        // both store {".gif", ".png"}.
        Arrays.sort(suffixes);
    }

    public String getFileNameSuffix()
    {
        // Returns the alphabetically first suffix, not the first constructor argument. It needs at
        // least one extension, else indexing throws ArrayIndexOutOfBoundsException.
        return suffixes[0];
    }

    public String[] getFileNameSuffixes()
    {
        return suffixes;
    }

    public boolean acceptsExtension(String extension)
    {
        // The extension may come with or without its dot, and case is ignored, so "PNG" and ".png"
        // both match ".png".
        String ext = (extension.startsWith(".")) ? extension : "." + extension;

        for (String suffix : suffixes) {
            if (suffix.equalsIgnoreCase(ext))
                return true;
        }
        return false;
    }

    public boolean accept(File file)
    {
        if (file.isDirectory())
            return true;

        String fileName = file.getName().toLowerCase();
        for (String suffix : suffixes) {
            if (fileName.endsWith(suffix))
                return true;
        }
        return false;
    }   

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        if (description != null)
            return description;

        int count = suffixes.length;

        String[] ext = new String[count];
        for (int i = 0; i < count; ++i) {
            // substring(1) drops the dot added in the constructor, so ".jpg" is listed as "JPG".
            ext[i] = suffixes[i].substring(1).toUpperCase();
        }

        return Msg.msg("FBE.fileWithExtension", StringUtil.join(',', ext));
    }

    public String toString()
    {
        return getDescription();
    }

    public int hashCode()
    {
        // XOR of the element hashes; equal sorted arrays give equal values, which keeps this
        // consistent with equals.
        int hc = suffixes[0].hashCode();

        int count = suffixes.length;
        for (int i = 1; i < count; ++i) {
            hc ^= suffixes[i].hashCode();
        }

        return hc;
    }

    public boolean equals(Object object)
    {
        if (object == null || !(object instanceof FilterByExtension))
            return false;
        return Arrays.equals(suffixes, ((FilterByExtension)object).suffixes);
    }
}
