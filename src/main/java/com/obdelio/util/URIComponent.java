package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers working on URI strings and on their components (path, base name, extension,
 * fragment). The "raw" methods return the component as it is written in the URI, i.e. still
 * percent-escaped; the other methods return it decoded.
 */
public final class URIComponent
{
    private URIComponent()
    {
    }

    // -----------------------------------------------------------------------
    // Characters allowed as is
    // -----------------------------------------------------------------------

    private static final String UNRESERVED = "-._~";
    /**
     * These two sets, with ASCII letters and digits, are the unreserved characters and
     * sub-delimiters of RFC 3986.
     */
    private static final String SUB_DELIMS = "!$&'()*+,;=";

    /** Characters, other than ASCII letters and digits, allowed anywhere in a URI. */
    private static final String URI_CHARS = UNRESERVED + SUB_DELIMS + ":/?#[]@%";

    /** Characters, other than ASCII letters and digits, allowed in a URI path. */
    private static final String PATH_CHARS = UNRESERVED + SUB_DELIMS + ":@/";

    /** Characters, other than ASCII letters and digits, allowed in a URI fragment. */
    private static final String FRAGMENT_CHARS = PATH_CHARS + "?";

    /**
     * Escapes are always written with uppercase hex digits, e.g. "%C3", never "%c3".
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // -----------------------------------------------------------------------
    // Quoting and decoding
    // -----------------------------------------------------------------------

    /**
     * Percent-escapes the characters which may not appear in a URI: non-ASCII characters (as
     * UTF-8), spaces, control characters and characters such as <code>"&lt;&gt;\{}|^`</code>.
     * Reserved characters and existing escapes such as "%2D" are kept. For example, "a b/&#xE9;.xml"
     * gives "a%20b/%C3%A9.xml".
     */
    public static String encode(String s)
    {
        return quote(s, URI_CHARS, true);
    }

    /**
     * Percent-escapes a path, typically a file name, so that it can be used as a relative URI.
     * Slashes are kept, but '%', '?' and '#' are escaped too. For example, "my image#1.png" gives
     * "my%20image%231.png".
     */
    public static String quotePath(String path)
    {
        return quote(path, PATH_CHARS, false);
    }

    /**
     * Like {@link #quotePath}, but existing percent-escape sequences such as "%2D" are kept as
     * they are.
     */
    public static String quoteFullPath(String path)
    {
        return quote(path, PATH_CHARS, true);
    }

    /**
     * Percent-escapes the characters which may not appear in a URI fragment. For example, "a b"
     * gives "a%20b".
     */
    public static String quoteFragment(String fragment)
    {
        return quote(fragment, FRAGMENT_CHARS, false);
    }

    /**
     * The builder is only created at the first character to escape, so a string needing no escape
     * is returned as the same instance.
     */
    private static String quote(String s, String allowed, boolean keepEscapes)
    {
        StringBuilder buf = null;
        final int length = s.length();

        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);

            boolean keep;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                keep = true;
            } else if (c == '%') {
                // A '%' is kept only when two hex digits follow it; any other '%' becomes "%25".
                // For example, "100%" gives "100%25".
                keep = keepEscapes && i + 2 < length &&
                    isHexDigit(s.charAt(i + 1)) && isHexDigit(s.charAt(i + 2));
            } else {
                // Non-ASCII characters are always escaped, whatever the allowed set holds.
                keep = c < 128 && allowed.indexOf(c) >= 0;
            }

            if (keep) {
                if (buf != null) {
                    buf.append(c);
                }
                continue;
            }

            if (buf == null) {
                // Copies the prefix kept so far; the 16 extra chars leave room for a few escapes.
                buf = new StringBuilder(length + 16);
                buf.append(s, 0, i);
            }

            String chars;
            // A surrogate pair is encoded as one code point, giving four UTF-8 bytes. A lone
            // surrogate cannot be encoded and gets the charset's replacement bytes.
            if (Character.isHighSurrogate(c) && i + 1 < length &&
                Character.isLowSurrogate(s.charAt(i + 1))) {
                chars = s.substring(i, i + 2);
                ++i;
            } else {
                chars = String.valueOf(c);
            }

            for (byte b : chars.getBytes(StandardCharsets.UTF_8)) {
                buf.append('%');
                // The byte is signed, so the shifted value is masked: 0xC3 gives "C" then "3", and
                // "é" gives "%C3%A9".
                buf.append(HEX_DIGITS[(b >> 4) & 0xF]);
                buf.append(HEX_DIGITS[b & 0xF]);
            }
        }

        return (buf == null) ? s : buf.toString();
    }

    private static boolean isHexDigit(char c)
    {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Decodes the percent-escape sequences of a string, taken as UTF-8. A '%' which does not
     * start a valid sequence is kept as is. Unlike URLDecoder, '+' is not a space.
     */
    public static String decode(String s)
    {
        return decode(s, "UTF-8");
    }

    /**
     * Same as {@link #decode(String)}, but the escaped bytes are in the given charset. An unknown
     * charset name is replaced by UTF-8.
     */
    public static String decode(String s, String charset)
    {
        // Fast path: a string with no '%' is returned as the same instance.
        if (s.indexOf('%') < 0) {
            return s;
        }

        Charset cs;
        try {
            cs = Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            cs = StandardCharsets.UTF_8;
        }

        StringBuilder buf = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final int length = s.length();
        int i = 0;

        while (i < length) {
            char c = s.charAt(i);

            if (c == '%' && i + 2 < length &&
                isHexDigit(s.charAt(i + 1)) && isHexDigit(s.charAt(i + 2))) {
                bytes.reset();
                // Consecutive escapes are gathered into one byte run, so that a multibyte sequence
                // such as "%C3%A9" decodes to a single "é". Bytes that are invalid in the charset
                // become replacement characters.
                while (i + 2 < length && s.charAt(i) == '%' &&
                       isHexDigit(s.charAt(i + 1)) && isHexDigit(s.charAt(i + 2))) {
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 3;
                }
                buf.append(new String(bytes.toByteArray(), cs));
            } else {
                buf.append(c);
                ++i;
            }
        }

        return buf.toString();
    }

    // -----------------------------------------------------------------------
    // Path components
    // -----------------------------------------------------------------------

    /**
     * Returns the given URI without its query and fragment.
     */
    private static String stripQueryAndFragment(String uri)
    {
        int end = uri.indexOf('#');
        if (end < 0) {
            end = uri.length();
        }

        // Searches only before the '#', since a '?' inside the fragment does not start a query.
        // When the '#' is at index 0, the search starts at -1 and finds nothing.
        int query = uri.lastIndexOf('?', end - 1);
        if (query >= 0) {
            end = query;
        }

        return uri.substring(0, end);
    }

    /**
     * Returns the parent of a path or URI, ending with a '/'. For example,
     * "http://a.com/b/c.html" gives "http://a.com/b/". Returns null if there is no '/'.
     */
    public static String getRawParentPath(String path)
    {
        return getRawParentPath(path, true);
    }

    /**
     * Returns the parent of a path or URI; its trailing '/' is kept only when
     * <code>trailingSlash</code> is true. For example, "/word/document.xml" gives "/word/"
     * or "/word", and "/a.xml" gives "/" or "". Returns null if there is no '/'.
     */
    public static String getRawParentPath(String path, boolean trailingSlash)
    {
        path = stripQueryAndFragment(path);

        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }

        return path.substring(0, trailingSlash ? slash + 1 : slash);
    }

    /**
     * Returns the last segment of a path or URI, still escaped, e.g. "c.html" for
     * "http://a.com/b/c.html?q". Returns null if this segment is empty, as for "/b/".
     */
    public static String getRawBaseName(String path)
    {
        path = stripQueryAndFragment(path);

        String baseName = path.substring(path.lastIndexOf('/') + 1);
        // A path ending with '/' has an empty last segment.
        return (baseName.length() == 0) ? null : baseName;
    }

    /**
     * Decoded version of {@link #getRawBaseName}.
     */
    public static String getBaseName(String path)
    {
        String baseName = getRawBaseName(path);
        return (baseName == null) ? null : decode(baseName);
    }

    /**
     * Returns the extension of the last segment of a path or URI, without the dot and still
     * escaped, e.g. "png" for "/media/image1.png". Returns null if the last segment has no
     * extension. A leading dot, as in ".profile", does not start an extension.
     */
    public static String getRawExtension(String path)
    {
        String baseName = getRawBaseName(path);
        if (baseName == null) {
            return null;
        }

        int dot = baseName.lastIndexOf('.');
        // A dot at index 0 or no dot gives null; a trailing dot, as in "a.", gives the empty
        // string.
        return (dot <= 0) ? null : baseName.substring(dot + 1);
    }

    /**
     * Decoded version of {@link #getRawExtension}.
     */
    public static String getExtension(String path)
    {
        String extension = getRawExtension(path);
        return (extension == null) ? null : decode(extension);
    }

    /**
     * Replaces the extension of the last segment of a path or URI by <code>extension</code>
     * (without a dot), or removes it when <code>extension</code> is null. The query and fragment,
     * if any, are kept. For example, "a/b.gif" and "png" give "a/b.png".
     */
    public static String setExtension(String path, String extension)
    {
        String base = stripQueryAndFragment(path);
        // The query and fragment are put back after the new extension.
        String tail = path.substring(base.length());

        int dot = base.lastIndexOf('.');
        // Only a dot after the first character of the last segment counts. For example, "a.d/b"
        // with "png" gives "a.d/b.png", and ".profile" keeps its whole name.
        if (dot <= base.lastIndexOf('/') + 1) {
            dot = -1;
        }
        if (dot >= 0) {
            base = base.substring(0, dot);
        }

        return (extension == null) ? base + tail : base + '.' + extension + tail;
    }

    // -----------------------------------------------------------------------
    // Fragment
    // -----------------------------------------------------------------------

    /**
     * Returns the decoded fragment of a URI, or null if it has no '#'.
     */
    public static String getFragment(String uri)
    {
        // The first '#' starts the fragment; any later '#' belongs to it.
        int hash = uri.indexOf('#');
        return (hash < 0) ? null : decode(uri.substring(hash + 1));
    }

    /**
     * Replaces the fragment of a URI by <code>fragment</code>, quoted, or removes it when
     * <code>fragment</code> is null. For example, "a.xml#x" and "y z" give "a.xml#y%20z".
     */
    public static String setFragment(String uri, String fragment)
    {
        int hash = uri.indexOf('#');
        if (hash >= 0) {
            uri = uri.substring(0, hash);
        }

        return (fragment == null) ? uri : uri + '#' + quoteFragment(fragment);
    }
}
