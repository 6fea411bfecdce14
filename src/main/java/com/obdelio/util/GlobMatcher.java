package com.obdelio.util;

import java.io.File;

/**
 * Glob patterns, as understood by the "glob:" syntax of
 * <code>java.nio.file.FileSystem.getPathMatcher</code>: '*', '**', '?', "[...]" and "{...,...}",
 * a '\' escaping the next character.
 */
public final class GlobMatcher
{
    private GlobMatcher()
    {
    }

    /**
     * Tests whether a string contains a glob character ('*', '?', '[' or '{') which is not
     * escaped by a '\'.
     *
     * @param s the string to test
     * @param pathname if true, <code>s</code> is a file path name: on Windows, '\' is then a
     * file separator, not an escape
     */
    public static boolean containsGlobChar(String s, boolean pathname)
    {
        // For a path name on Windows '\' is a separator; everywhere else it escapes.
        boolean escapes = !(pathname && File.separatorChar == '\\');

        final int length = s.length();
        for (int i = 0; i < length; ++i) {
            switch (s.charAt(i)) {
            case '\\':
                if (escapes) {
                    // Skip the escaped character.
                    ++i;
                }
                break;
            // Only opening characters count, so a lone ']' or '}' does not make a glob.
            case '*': case '?': case '[': case '{':
                return true;
            }
        }
        return false;
    }
}
