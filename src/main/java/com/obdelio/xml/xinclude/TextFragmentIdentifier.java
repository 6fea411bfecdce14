package com.obdelio.xml.xinclude;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * A fragment identifier of a text inclusion (<code>parse="text"</code>), in
 * the syntax of RFC 5147:
 * <pre>
 * text-fragment   = ( char-scheme / line-scheme ) *( ";" integrity-check )
 * char-scheme     = "char=" ( position / range )
 * line-scheme     = "line=" ( position / range )
 * range           = ( position "," [ position ] ) / ( "," position )
 * integrity-check = ( "length=" number / "md5=" 32HEXDIG ) [ "," charset ]
 * </pre>
 * Positions count from 0 and are found between characters (or lines):
 * <code>char=0,5</code> selects the first five characters,
 * <code>line=2,</code> all lines but the first two and <code>char=3</code>
 * an empty string.
 */
public final class TextFragmentIdentifier
{
    // Both positions are -1 when missing, that is, respectively the start
    // and the end of the text.
    private final boolean lines;
    private final int start;
    private final int end;

    // Integrity checks: -1 and null when not specified.
    private final int length;
    private final String md5;
    private final String md5Charset;

    private TextFragmentIdentifier(boolean lines, int start, int end, 
                                   int length, String md5, String md5Charset)
    {
        this.lines = lines;
        this.start = start;
        this.end = end;
        this.length = length;
        this.md5 = md5;
        this.md5Charset = md5Charset;
    }

    /**
     * Parses <code>fragid</code>. Returns <code>null</code> if it is not a
     * valid text fragment identifier.
     */
    public static TextFragmentIdentifier parse(String fragid)
    {
        // The limit -1 keeps trailing empty parts. A trailing ";" then gives an empty check, which
        // is rejected below.
        String[] parts = fragid.trim().split(";", -1);

        boolean lines;
        String spec = parts[0];
        if (spec.startsWith("char=")) {
            lines = false;
        } else if (spec.startsWith("line=")) {
            lines = true;
        } else {
            return null;
        }
        // Both scheme prefixes are five characters long.
        spec = spec.substring(5);

        int start, end;
        int comma = spec.indexOf(',');
        if (comma < 0) {
            // A position: an empty string.
            start = end = parseNumber(spec);
            if (start < 0) {
                return null;
            }
        } else {
            String first = spec.substring(0, comma);
            String second = spec.substring(comma + 1);
            // A lone "," is rejected. ",5" runs from the start and "5," to the end.
            if (first.length() == 0 && second.length() == 0) {
                return null;
            }
            start = (first.length() == 0) ? -1 : parseNumber(first);
            end = (second.length() == 0) ? -1 : parseNumber(second);
            // A reversed range such as char=5,3 is invalid. char=3,3 is allowed and gives an empty
            // string.
            if ((first.length() > 0 && start < 0) || 
                (second.length() > 0 && end < 0) ||
                (start >= 0 && end >= 0 && start > end)) {
                return null;
            }
        }

        int length = -1;
        String md5 = null;
        String md5Charset = null;
        for (int i = 1; i < parts.length; ++i) {
            String check = parts[i];
            String charset = null;
            // "length=12,UTF-8" gives check "length=12" and charset "UTF-8". A charset on length=
            // is only checked for support.
            comma = check.indexOf(',');
            if (comma >= 0) {
                charset = check.substring(comma + 1);
                check = check.substring(0, comma);
                try {
                    // Illegal names such as the empty one after a trailing comma throw
                    // IllegalArgumentException. Both that and an unsupported charset invalidate
                    // the identifier.
                    if (!Charset.isSupported(charset)) {
                        return null;
                    }
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }

            if (check.startsWith("length=")) {
                // When a check kind repeats, the last one wins.
                length = parseNumber(check.substring(7));
                if (length < 0) {
                    return null;
                }
            } else if (check.startsWith("md5=")) {
                // Lowercased to compare with the lowercase hex produced by md5().
                md5 = check.substring(4).toLowerCase();
                if (!md5.matches("[0-9a-f]{32}")) {
                    return null;
                }
                // UTF-8 when no charset is given.
                md5Charset = (charset == null) ? "UTF-8" : charset;
            } else {
                return null;
            }
        }

        return new TextFragmentIdentifier(lines, start, end, 
                                          length, md5, md5Charset);
    }

    // Returns -1 if s is not a number.
    private static int parseNumber(String s)
    {
        // Nine digits at most keeps the value below 10^9, so it cannot overflow an int. Signs are
        // rejected too.
        if (s.length() == 0 || s.length() > 9) {
            return -1;
        }
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            n = 10*n + (c - '0');
        }
        return n;
    }

    /**
     * Returns the part of <code>text</code> identified by this fragment
     * identifier, or <code>null</code> if a position is beyond the end of
     * <code>text</code> or if an integrity check fails.
     */
    public String getFragment(String text)
    {
        // length counts code points, not chars, so a surrogate pair counts once.
        if (length >= 0 && 
            text.codePointCount(0, text.length()) != length) {
            return null;
        }
        // md5() returns null on failure, which never equals a 32-digit string, so the check fails.
        if (md5 != null && !md5.equals(md5(text, md5Charset))) {
            return null;
        }

        // For "abcdef" and char=2,4, from = 2 and to = 4, giving "cd".
        int from = (start < 0) ? 0 : toOffset(text, start);
        int to = (end < 0) ? text.length() : toOffset(text, end);
        if (from < 0 || to < 0) {
            return null;
        }
        return text.substring(from, to);
    }

    // Returns the offset in text of a character or line position, -1 if
    // beyond the end.
    private int toOffset(String text, int position)
    {
        int textLength = text.length();

        if (!lines) {
            int offset = 0;
            // Steps by code point, so an offset never falls inside a surrogate pair. A position
            // equal to the code point count gives the text length.
            for (int i = 0; i < position; ++i) {
                if (offset == textLength) {
                    return -1;
                }
                offset += Character.charCount(text.codePointAt(offset));
            }
            return offset;
        }

        // Lines end with CR LF, LF or CR. Position n is the start of line n;
        // the end of the text is the last position.
        int offset = 0;
        // In "a\r\nb\nc", line=1 gives 3, line=2 gives 5, line=3 gives 6 (the end) and line=4
        // gives -1.
        for (int i = 0; i < position; ++i) {
            if (offset == textLength) {
                return -1;
            }
            while (offset < textLength) {
                char c = text.charAt(offset++);
                if (c == '\n') {
                    break;
                } else if (c == '\r') {
                    if (offset < textLength && text.charAt(offset) == '\n') {
                        ++offset;
                    }
                    break;
                }
            }
        }
        return offset;
    }

    private static String md5(String text, String charset)
    {
        try {
            // Any exception, including an unsupported charset, gives null.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(charset));
            StringBuilder buf = new StringBuilder();
            for (byte b : hash) {
                // Two lowercase hex digits per byte, high nibble first. Masking drops the sign
                // extension of negative bytes.
                buf.append(Character.forDigit((b >> 4) & 0xF, 16));
                buf.append(Character.forDigit(b & 0xF, 16));
            }
            return buf.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
