package com.obdelio.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Expands the glob patterns of file path names (see {@link GlobMatcher}).
 */
public final class GlobFilter
{
    private GlobFilter()
    {
    }

    /**
     * Returns the files and directories whose path names match a glob pattern, sorted by path
     * name. For example, "/tmp/out/*.png" gives the PNG files of directory "/tmp/out" and
     * "out/**&#47;*.css" the CSS files found anywhere in directory "out". The part of the pattern
     * which precedes the first segment containing a glob character is a plain directory path; a
     * relative pattern gives relative files. On Windows, '\' is a file separator, not an escape.
     *
     * @return the matching files; an empty array if there is none
     */
    public static File[] glob(String pattern)
    {
        // After this, '\' never escapes on Windows, and the split and the matcher see only '/'.
        if (File.separatorChar == '\\') {
            pattern = pattern.replace('\\', '/');
        }

        String[] segments = pattern.split("/", -1);
        int first = 0;
        while (first < segments.length && !GlobMatcher.containsGlobChar(segments[first], false)) {
            ++first;
        }
        if (first == segments.length) {
            // No glob character.
            File file = new File(pattern);
            return file.exists() ? new File[] { file } : new File[0];
        }

        StringBuilder dirName = new StringBuilder();
        for (int i = 0; i < first; ++i) {
            dirName.append(segments[i]);
            dirName.append('/');
        }

        StringBuilder rest = new StringBuilder();
        for (int i = first; i < segments.length; ++i) {
            if (i > first) {
                rest.append('/');
            }
            rest.append(segments[i]);
        }

        final String baseName = dirName.toString();
        // An empty directory part means the current directory, and the results then stay relative.
        final Path base = Paths.get(baseName.length() == 0 ? "." : baseName);
        if (!Files.isDirectory(base)) {
            return new File[0];
        }

        final PathMatcher matcher =
            FileSystems.getDefault().getPathMatcher("glob:" + rest.toString());
        int depth = (rest.indexOf("**") >= 0) ? Integer.MAX_VALUE : segments.length - first;

        final ArrayList<File> files = new ArrayList<File>();
        try {
            Files.walkFileTree(base, EnumSet.noneOf(FileVisitOption.class), depth,
                               new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                {
                    match(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                {
                    match(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e)
                {
                    // An unreadable directory is skipped.
                    return FileVisitResult.CONTINUE;
                }

                private void match(Path path)
                {
                    Path relative = base.relativize(path);
                    // The base itself relativizes to an empty path and is never returned.
                    if (relative.toString().length() > 0 && matcher.matches(relative)) {
                        // The result keeps the pattern's own directory prefix, absolute or
                        // relative.
                        files.add(baseName.length() == 0 ?
                                  relative.toFile() :
                                  new File(baseName, relative.toString()));
                    }
                }
            });
        } catch (IOException e) {
            // Cannot happen: visitFileFailed never throws.
        }

        // Sorted because the walk order depends on the file system.
        Collections.sort(files);
        return files.toArray(new File[files.size()]);
    }
}
