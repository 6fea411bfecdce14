package com.obdelio.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers.
 */
public final class Zip
{
    private Zip()
    {
    }

    // -----------------------------------------------------------------------

    /**
     * Adds files to a zip archive. The name of each entry is the path of its file relative to a
     * base directory, with '/' separators.
     */
    public static final class Archive
    {
        private final ZipOutputStream out;

        /**
         * Creates an archive writing to <code>out</code>.
         */
        public Archive(ZipOutputStream out)
        {
            this.out = out;
        }

        /**
         * Adds a file, compressed.
         *
         * @param file the file to add
         * @param baseDir the directory to which the name of the entry is relative
         */
        public void add(File file, File baseDir)
            throws IOException
        {
            add(file, baseDir, false);
        }

        /**
         * Adds a file.
         *
         * @param file the file to add
         * @param baseDir the directory to which the name of the entry is relative
         * @param stored if true, the file is stored without compression
         */
        public void add(File file, File baseDir, boolean stored)
            throws IOException
        {
            // The whole file is read into memory. A stored entry needs its size and CRC before
            // putNextEntry.
            byte[] bytes = Files.readAllBytes(file.toPath());

            ZipEntry entry = new ZipEntry(entryName(file, baseDir));
            entry.setTime(file.lastModified());
            if (stored) {
                // ZipOutputStream throws ZipException for a STORED entry unless size, compressed
                // size and CRC are all set before putNextEntry.
                CRC32 crc = new CRC32();
                crc.update(bytes);

                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                entry.setCompressedSize(bytes.length);
                entry.setCrc(crc.getValue());
            }

            out.putNextEntry(entry);
            out.write(bytes);
            out.closeEntry();
        }

        /**
         * Adds, compressed, all the files found in a directory and, recursively, in its
         * subdirectories.
         *
         * @param dir the directory
         * @param filter if not null, only the files and subdirectories it accepts are added
         * @param baseDir the directory to which the names of the entries are relative
         */
        public void addAll(File dir, FileFilter filter, File baseDir)
            throws IOException
        {
            for (File file : FileUtil.checkedListFiles(dir)) {
                // The filter also applies to directories. Rejecting a directory skips its whole
                // subtree.
                if (filter != null && !filter.accept(file)) {
                    continue;
                }

                if (file.isDirectory()) {
                    // baseDir is passed unchanged, so nested entries stay relative to the top base
                    // directory.
                    addAll(file, filter, baseDir);
                } else {
                    add(file, baseDir, false);
                }
            }
        }

        private static String entryName(File file, File baseDir)
            throws IOException
        {
            // Paths are compared as getAbsolutePath returns them, without resolving ".." or links.
            String path = file.getAbsolutePath();
            String basePath = baseDir.getAbsolutePath();
            // The trailing separator stops "/a/bc" from counting as inside "/a/b". A file equal to
            // baseDir itself also fails the test.
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }

            if (!path.startsWith(basePath)) {
                throw new IOException("\"" + file + "\" is not inside directory \"" +
                                      baseDir + "\"");
            }
            // For example, base "C:\data" and file "C:\data\img\a.png" give "img/a.png".
            return path.substring(basePath.length()).replace(File.separatorChar, '/');
        }

        /**
         * Finishes the archive and closes its stream.
         */
        public void close()
            throws IOException
        {
            // Closing the ZipOutputStream also finishes the archive, so entries cannot be added
            // afterwards.
            out.close();
        }
    }
}
