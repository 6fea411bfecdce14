package com.obdelio.w2x.docx.packaging;

import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;

import java.net.URI;

/**
 * Static utilities for operating on part names.
 */
public final class PartNameUtil
{
    private PartNameUtil()
    {}

    // -----------------------------------------------------------------------

    /**
     * Converts a part name to a system id, e.g. for the purpose of loading
     * an XML part. For example,
     * <code>zip:file:/home/user/foo.docx!/word/document.xml</code>.
     *
     * @param docxURI The URI of the <code>.docx</code> file within which the
     *        part exists.
     * @param partName The name of the part to convert. Should begin with a
     *        '/' (slash) character. Example: "/word/document.xml". May
     *        contain percent-escape sequences, e.g. "%2D".
     * @return The resulting system id.
     */
    public static String partNameToSystemId(URI docxURI, String partName)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("zip:");  // URI scheme for <file.zip>!</path/to/entry>

        // toASCIIString keeps raw non-ASCII characters out of the docx URI.
        buf.append(docxURI.toASCIIString());
        buf.append('!');
        buf.append(URIComponent.quoteFullPath(partName));

        return buf.toString();
    }

    /**
     * Converts a zipped package entry name to an absolute part name. For
     * example, "[Content_Types].xml" to "/[Content_Types].xml".
     *
     * @param entryName The name to convert. May be a relative path
     *        name. May not be <code>null</code>.
     * @return The resulting part name (an absolute path name).
     */
    public static String zipToPartName(String entryName)
    {
        // Names that already start with '/' pass unchanged, so "a.xml" and "/a.xml" give the same
        // part name.
        if (!entryName.startsWith("/")) {
            entryName = "/" + entryName;
        }

        return entryName;
    }

    /**
     * Determines the extension part of a path.
     *
     * @param path The path of which to extract the extension part. May not
     *        be <code>null</code>.
     * @return The extension part of the path.
     */
    public static String extension(String path)
    {
        return URIComponent.getRawExtension(path);
    }

    /**
     * Obtains the parent of a path.
     *
     * @param path A path. May not <code>null</code>.
     * @return The parent of the path without trailing '/'.
     */
    public static String parent(String path)
    {
        return URIComponent.getRawParentPath(path, false);
    }

    /**
     * Obtains the base name of a path.
     *
     * @param path A path. May not <code>null</code>.
     * @return The base name of the whole path.
     */
    public static String baseName(String path)
    {
        return URIComponent.getRawBaseName(path);
    }

    /**
     * Resolves a (possibly relative) path against a base path.
     * Both arguments may not be <code>null</code> and, when absolute, must
     * begin with a '/' character (may not be, say, C:\\foo or file:/foo).
     *
     * @param target The target path to resolve. May be an absolute path or
     *        a relative path.
     * @param basePath The base path.
     * @return The target normalized against the base.
     */
    public static String resolve(String target, String basePath)
        throws IllegalArgumentException
    {
        // Convert backslashes to slashes, percent-escape "bad" characters.
        target = fix(target);

        // An absolute target ignores basePath.
        if (target.startsWith("/")) {
            return normalize(target);
        }

        StringBuilder buf = new StringBuilder();

        // A base ending in '/' is a directory and is used as is; otherwise it is a file and its
        // parent is used. "media/a.png" against "/word/document.xml" gives "/word/media/a.png",
        // and "../x" against "/word/" gives "/x".
        if (basePath.endsWith("/")) {
            buf.append(basePath);

        } else {
            buf.append(parent(basePath));
            buf.append('/');
        }

        buf.append(target);
        return normalize(buf.toString());
    }

    /**
     * Fixes a path by converting all back slashes to forward slashes and by
     * percent-escaping "bad" characters. Such fixed path can be passed to
     * the {@link #normalize} method.
     *
     * @param path The path to fix. May not be <code>null</code>.
     * @return The fixed path.
     */
    public static String fix(String path)
    {
        // Fix windows file system path.
        if (path.indexOf('\\') >= 0) {
            // Done before the leading-slash test, so "\word\a.xml" counts as absolute.
            path = path.replace('\\', '/');
        }

        // Fix \u00A3, blank...
        path = URIComponent.encode(path);
        return path;
    }

    /**
     * Normalizes an absolute path.
     * <p>
     * Leading, trailing and double slashes are removed. Current (single dot)
     * and parent (double dot) directories within the path are resolved. The
     * method throws an IllegalArgumentException if the path is
     * <code>null</code>, empty, relative, contains a segment made only of
     * dots and whitespace (other than "." and ".."), or cannot be
     * normalized. For example:
     * </p>
     * <pre>
     * normalize(null)            --&gt; IAE
     * normalize("")              --&gt; IAE
     * normalize("abc")           --&gt; IAE
     * normalize("/")             --&gt; "/"
     * normalize("//a//b/")       --&gt; "/a/b"
     * normalize("/a/./b")        --&gt; "/a/b"
     * normalize("/a/b/../c")     --&gt; "/a/c"
     * normalize("/..")           --&gt; IAE
     * </pre>
     *
     * @param path The path to normalize. May not be <code>null</code> or
     *        empty. Should begin with a '/' (slash) character.
     * @return The normalized path.
     *
     * @exclude
     */
    public static String normalize(String path)
        throws IllegalArgumentException
    {
        // The null test must come first, before length and charAt.
        if (path == null || path.length() == 0 || path.charAt(0) != '/') {
            throw new IllegalArgumentException(
                Msg.msg("emptyOrRelativePath", path));
        }

        // Remove leading and trailing '/'s.

        int start = 0;
        int end = path.length() - 1;

        // The two loops trim slashes at both ends. start > end only when the path is all slashes.
        for (; start <= end; ++start) {
            if (path.charAt(start) != '/') {
                break;
            }
        }

        for (; end >= start; --end) {
            if (path.charAt(end) != '/') {
                break;
            }
        }

        if (start > end) {
            // Was just "/".
            return "/";
        }

        boolean hasParents = false;

        StringBuilder buf = new StringBuilder();

        // Empty segments come from runs of slashes inside the path.
        for (String rawName : StringUtil.split(path.substring(start, end+1),
                                               '/')) {

            // "/foo//bar" is equivalent to "/foo/bar".
            if (rawName.length() == 0) {
                continue;
            }

            // "." is dropped at once. ".." is kept in buf for the second pass, which runs only
            // when a ".." was seen.
            if (".".equals(rawName)) {
                // Current directory.
                continue;

            } else if ("..".equals(rawName)) {
                // Parent directory, resolved below.
                hasParents = true;

            } else {
                // Otherwise, must be a valid raw name.
                if (!isValidSegment(rawName)) {
                    // Rejects segments such as "...", " " or ". .".
                    throw new IllegalArgumentException(
                        Msg.msg("invalidPathSegment", rawName, path));
                }
            }

            if (buf.length() > 0) {
                buf.append('/');
            }

            buf.append(rawName);
        }

        if (hasParents) {
            // Resolve the parent directories, scanning the segments from
            // the end and rebuilding the path in reverse order.
            String[] fileNames = StringUtil.split(buf.toString(), '/');
            final int last = fileNames.length - 1;

            // Reset
            buf = new StringBuilder();

            // Example: "/a/b/../../c" gives the segments a, b, .., .., c. At i = 3 the run of two
            // ".." gives diff = 2 and i = 0, and the loop's --i ends the scan. So a and b are
            // dropped along with them, giving "/c".
            for (int i = last; i >= 0; --i) {
                String rawName = fileNames[i];

                if ("..".equals(rawName)) {
                    // Count the consecutive ".." segments ending at i.
                    int prev = i - 1;

                    for (; prev >= 0; --prev) {
                        if (!"..".equals(fileNames[prev])) {
                            break;
                        }
                    }

                    int diff = i - prev;

                    // Skip these ".." segments and as many segments before
                    // them.
                    i = i - 2*diff + 1;

                    // For "/a/../.." the run at i = 2 has diff = 2, which gives i = -1: there are
                    // more ".." than segments before them.
                    if (i < 0) {
                        // Attempt to resolve an inexistent parent of the
                        // root.
                        throw new IllegalArgumentException(
                            Msg.msg("invalidPath", path));
                    }
                } else {
                    // Build the reversed path.
                    if (buf.length() > 0) {
                        buf.insert(0, '/');
                    }

                    buf.insert(0, rawName);
                }
            }
        }

        // When every segment was dropped, as for "/a/..", the result is "/".
        buf.insert(0, '/');
        return buf.toString();
    }

    // -----------------------------------------------------------------------

    // A segment is valid if it contains at least one character which is
    // neither whitespace nor '.'.
    private static boolean isValidSegment(String rawName)
    {
        // An empty name is also invalid; normalize skips empty names before calling this.
        boolean notIllegal = false;

        for (int i = 0, imax = rawName.length(); i < imax; ++i) {
            char ch = rawName.charAt(i);

            if (!Character.isWhitespace(ch) && ch != '.') {
                notIllegal = true;
                break;
            }
        }

        return notIllegal;
    }
}
