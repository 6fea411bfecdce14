package com.obdelio.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Static helpers working on files and directories.
 */
public final class FileUtil
{
    private FileUtil()
    {
    }

    // -----------------------------------------------------------------------
    // File names
    // -----------------------------------------------------------------------

    /**
     * Returns the index of the dot which starts the extension of the last segment of a path, or
     * -1 if there is no extension. A leading dot, as in ".profile", does not start an extension.
     *
     * @param path the path
     * @param separatorChar the path separator, e.g. <code>File.separatorChar</code>
     */
    public static int indexOfDot(String path, char separatorChar)
    {
        // A dot right after the last separator starts the name, so ".profile" and "/a/.profile"
        // have no extension. A dot before the last separator, as in "a.b/c", also gives -1.
        int dot = path.lastIndexOf('.');
        int separator = path.lastIndexOf(separatorChar);
        // '/' always counts as a separator, so on Windows a path written with either '/' or '\'
        // works.
        if (separatorChar != '/') {
            separator = Math.max(separator, path.lastIndexOf('/'));
        }

        return (dot <= separator + 1) ? -1 : dot;
    }

    /**
     * Returns the extension of a path, without the dot, e.g. "png" for "/tmp/a.png". Returns null
     * if there is none.
     */
    public static String getExtension(String path)
    {
        int dot = indexOfDot(path, File.separatorChar);
        return (dot < 0) ? null : path.substring(dot + 1);
    }

    /**
     * Returns the extension of a file, without the dot, or null if there is none.
     */
    public static String getExtension(File file)
    {
        return getExtension(file.getPath());
    }

    /**
     * Replaces the extension of a path by <code>extension</code> (without a dot), or removes it
     * when <code>extension</code> is null. For example, "doc.xhtml" and "css" give "doc.css".
     */
    public static String setExtension(String path, String extension)
    {
        int dot = indexOfDot(path, File.separatorChar);
        if (dot >= 0) {
            path = path.substring(0, dot);
        }

        // With no extension in the path and a null extension, the path comes back unchanged.
        return (extension == null) ? path : path + '.' + extension;
    }

    /**
     * Same as {@link #setExtension(String, String)} for a file.
     */
    public static File setExtension(File file, String extension)
    {
        return new File(setExtension(file.getPath(), extension));
    }

    /**
     * Returns the path of <code>file</code> relative to the directory of <code>base</code>: base
     * itself if it is a directory, otherwise its parent. For example, "/a/img/x.png" relative to
     * "/a/doc.xml" gives "img/x.png" (with the platform separator). Returns null if the two files
     * have no common root, e.g. are on different Windows drives.
     */
    public static String getRelativePath(File file, File base)
    {
        file = file.getAbsoluteFile();
        base = base.getAbsoluteFile();
        // A base that is not a directory, including one that does not exist, stands for its parent
        // directory.
        if (!base.isDirectory()) {
            base = base.getParentFile();
            if (base == null) {
                return null;
            }
        }

        ArrayList<String> fileNames = pathNames(file);
        ArrayList<String> baseNames = pathNames(base);
        // The first item is the root, such as "/" or "C:\". Different roots give no relative path.
        if (!fileNames.get(0).equals(baseNames.get(0))) {
            return null;
        }

        // The roots are already equal, so the count of shared leading items starts at 1. For
        // "/a/img/x.png" against "/a": ["/","a","img","x.png"] and ["/","a"] share 2 items, giving
        // "img/x.png".
        int common = 1;
        while (common < fileNames.size() && common < baseNames.size() &&
               fileNames.get(common).equals(baseNames.get(common))) {
            ++common;
        }

        StringBuilder buf = new StringBuilder();
        // One ".." for each base directory below the shared part.
        for (int i = common; i < baseNames.size(); ++i) {
            buf.append("..");
            buf.append(File.separatorChar);
        }

        for (int i = common; i < fileNames.size(); ++i) {
            buf.append(fileNames.get(i));
            if (i < fileNames.size() - 1) {
                buf.append(File.separatorChar);
            }
        }

        // A file equal to the base directory gives ".".
        if (buf.length() == 0) {
            buf.append('.');
        }

        return buf.toString();
    }

    /**
     * Returns the root (first item) then the names of an absolute file.
     */
    private static ArrayList<String> pathNames(File file)
    {
        ArrayList<String> names = new ArrayList<String>();

        File parent;
        // Names are inserted at the front, so the list runs from the root down to the file's own
        // name.
        while ((parent = file.getParentFile()) != null) {
            names.add(0, file.getName());
            file = parent;
        }
        names.add(0, file.getPath());

        return names;
    }

    // -----------------------------------------------------------------------
    // URLs
    // -----------------------------------------------------------------------

    /**
     * Converts a file to an absolute "file:" URL. The URL of an existing directory ends with a
     * '/'.
     */
    public static URL fileToURL(File file)
    {
        try {
            return fileToURI(file).toURL();
        } catch (MalformedURLException cannotHappen) {
            throw new RuntimeException(cannotHappen);
        }
    }

    /**
     * Converts a file to an absolute "file:" URI.
     */
    public static URI fileToURI(File file)
    {
        return file.getAbsoluteFile().toURI();
    }

    // -----------------------------------------------------------------------
    // Directories
    // -----------------------------------------------------------------------

    /**
     * Same as <code>File.list</code>, but throws an IOException instead of returning null.
     */
    public static String[] checkedList(File dir)
        throws IOException
    {
        String[] names = dir.list();
        if (names == null) {
            throw new IOException("cannot list directory \"" + dir + "\"");
        }
        return names;
    }

    /**
     * Same as <code>File.listFiles</code>, but throws an IOException instead of returning null.
     */
    public static File[] checkedListFiles(File dir)
        throws IOException
    {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("cannot list directory \"" + dir + "\"");
        }
        return files;
    }

    /**
     * Creates a directory and its missing parents, unless it already exists.
     *
     * @exception IOException if the directory cannot be created
     */
    public static void checkedMkdirs(File dir)
        throws IOException
    {
        // An existing directory is accepted. An existing plain file makes mkdirs return false, so
        // it throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory \"" + dir + "\"");
        }
    }

    /**
     * Creates a new, empty, directory.
     *
     * @param prefix the start of the name of the directory
     * @param dir the parent directory; null means the default temporary directory
     * @return the new directory
     */
    public static File createTempDirectory(String prefix, File dir)
        throws IOException
    {
        if (dir == null) {
            return Files.createTempDirectory(prefix).toFile();
        } else {
            return Files.createTempDirectory(dir.toPath(), prefix).toFile();
        }
    }

    /**
     * Deletes a directory with all its contents.
     *
     * @return false if the directory did not exist, true if it has been deleted
     * @exception IOException if a file or directory cannot be deleted
     */
    public static boolean deleteDir(File dir)
        throws IOException
    {
        // A missing directory is not an error.
        if (!dir.exists()) {
            return false;
        }

        // The contents go first, because a directory must be empty before it can be deleted.
        for (File file : checkedListFiles(dir)) {
            // A link to a directory is deleted, not followed.
            if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                deleteDir(file);
            } else if (!file.delete()) {
                throw new IOException("cannot delete file \"" + file + "\"");
            }
        }

        if (!dir.delete()) {
            throw new IOException("cannot delete directory \"" + dir + "\"");
        }
        return true;
    }

    /**
     * Deletes a file, or a directory with all its contents.
     *
     * @return true if it has been deleted, false otherwise
     */
    public static boolean deleteFileOrDir(File file)
    {
        // A link to a directory is deleted itself. The contents of its target are kept.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            try {
                return deleteDir(file);
            } catch (IOException e) {
                // After a failure part way, some of the contents may already be gone.
                return false;
            }
        } else {
            return file.delete();
        }
    }

    /**
     * Deletes all the contents of a directory, but not the directory itself.
     *
     * @return true if everything has been deleted, false otherwise
     */
    public static boolean doEmptyDir(File dir)
    {
        // null when dir is not a directory or cannot be listed.
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }

        boolean done = true;
        // Keeps going after a failure, so as much as possible is deleted.
        for (File file : files) {
            if (!deleteFileOrDir(file)) {
                done = false;
            }
        }
        return done;
    }

    // -----------------------------------------------------------------------
    // Contents
    // -----------------------------------------------------------------------

    /**
     * Copies what is read from a stream to a file. The stream is not closed.
     */
    public static void copyFile(InputStream in, File dstFile)
        throws IOException
    {
        // REPLACE_EXISTING overwrites an existing file instead of failing.
        Files.copy(in, dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the resource at <code>url</code> to a file.
     */
    public static void copyFile(URL url, File dstFile)
        throws IOException
    {
        // The stream opened here is also closed here, unlike in the stream overload.
        try (InputStream in = URLUtil.openStreamNoCache(url)) {
            copyFile(in, dstFile);
        }
    }

    /**
     * Loads the contents of a text file.
     *
     * @param encoding the charset of the file; null means the platform default
     */
    public static String loadString(File file, String encoding)
        throws IOException
    {
        // A missing file or a directory gives FileNotFoundException, naming the path.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new String(Files.readAllBytes(file.toPath()), charset(encoding));
    }

    /**
     * Loads all the text read from a stream. The stream is not closed.
     *
     * @param encoding the charset of the text; null means the platform default
     */
    public static String loadString(InputStream in, String encoding)
        throws IOException
    {
        return new String(in.readAllBytes(), charset(encoding));
    }

    /**
     * Saves a string to a text file.
     *
     * @param encoding the charset of the file; null means the platform default
     */
    public static void saveString(String string, File file, String encoding)
        throws IOException
    {
        // Creates the file, or truncates it if it exists.
        Files.write(file.toPath(), string.getBytes(charset(encoding)));
    }

    private static Charset charset(String encoding)
        throws IOException
    {
        if (encoding == null) {
            return Charset.defaultCharset();
        }

        try {
            // An illegal name and an unknown charset both throw IllegalArgumentException
            // subclasses. Both are reported as an IOException.
            return Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new IOException("unsupported encoding \"" + encoding + "\"");
        }
    }
}
