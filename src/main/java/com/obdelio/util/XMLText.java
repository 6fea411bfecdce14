package com.obdelio.util;

import java.util.ArrayList;

/**
 * Static helpers working on XML text: escaping, white space and the lexical rules of XML 1.0
 * (Fifth Edition) names.
 */
public final class XMLText
{
    private XMLText()
    {
    }

    // -----------------------------------------------------------------------
    // Escaping
    // -----------------------------------------------------------------------

    /**
     * Escapes '&amp;', '&lt;' and '&gt;' so that a string can be used as XML character data.
     */
    public static String escapeXML(String text)
    {
        StringBuilder buf = new StringBuilder(text.length() + 16);
        escapeXML(text, buf);
        return buf.toString();
    }

    /**
     * Appends <code>text</code> to <code>buf</code>, escaping '&amp;', '&lt;' and '&gt;'.
     */
    public static void escapeXML(String text, StringBuilder buf)
    {
        escape(text, false, buf);
    }

    /**
     * Escapes '&amp;', '&lt;', '&gt;' and '"' and puts the result between double quotes, so that
     * a string can be used as an XML attribute value.
     */
    public static String quoteXML(String text)
    {
        StringBuilder buf = new StringBuilder(text.length() + 16);
        quoteXML(text, buf);
        return buf.toString();
    }

    /**
     * Appends <code>text</code> to <code>buf</code> between double quotes, escaping '&amp;',
     * '&lt;', '&gt;' and '"'.
     */
    public static void quoteXML(String text, StringBuilder buf)
    {
        buf.append('"');
        escape(text, true, buf);
        buf.append('"');
    }

    private static void escape(String text, boolean quote, StringBuilder buf)
    {
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                buf.append("&amp;");
                break;
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            case '"':
                if (quote) {
                    buf.append("&quot;");
                } else {
                    // Outside attribute values '"' needs no escaping. The apostrophe is never
                    // escaped, which is why quoteXML uses double quotes.
                    buf.append(c);
                }
                break;
            default:
                buf.append(c);
            }
        }
    }

    /**
     * Replaces the references to the predefined entities (<code>&amp;lt;</code>,
     * <code>&amp;gt;</code>, <code>&amp;amp;</code>, <code>&amp;quot;</code>,
     * <code>&amp;apos;</code>) and the character references (<code>&amp;#233;</code>,
     * <code>&amp;#xE9;</code>) by the characters they stand for. Any other '&amp;' is kept as is.
     */
    public static String unescapeXML(String text)
    {
        // With no '&' at all, the same instance is returned without copying.
        if (text.indexOf('&') < 0) {
            return text;
        }

        final int length = text.length();
        StringBuilder buf = new StringBuilder(length);

        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            int semicolon;
            // An '&' with no later ';' is copied literally. The first ';' may lie past other text.
            // When the name is unknown, only the '&' is copied and scanning resumes at the next
            // character. For example, "&x&lt;" gives "&x<".
            if (c != '&' || (semicolon = text.indexOf(';', i + 1)) < 0) {
                buf.append(c);
                ++i;
                continue;
            }

            String ref = text.substring(i + 1, semicolon);
            int replacement = -1;

            if ("lt".equals(ref)) {
                replacement = '<';
            } else if ("gt".equals(ref)) {
                replacement = '>';
            } else if ("amp".equals(ref)) {
                replacement = '&';
            } else if ("quot".equals(ref)) {
                replacement = '"';
            } else if ("apos".equals(ref)) {
                replacement = '\'';
            } else if (ref.startsWith("#")) {
                try {
                    if (ref.startsWith("#x")) {
                        // Only a lowercase "#x" is read as hexadecimal. With "#X41", parseInt
                        // fails and the text is kept.
                        replacement = Integer.parseInt(ref.substring(2), 16);
                    } else {
                        replacement = Integer.parseInt(ref.substring(1));
                    }
                    // Values above 0x10FFFF are kept as text, because appendCodePoint would throw
                    // on them.
                    if (!Character.isValidCodePoint(replacement)) {
                        replacement = -1;
                    }
                } catch (NumberFormatException e) {
                    replacement = -1;
                }
            }

            if (replacement < 0) {
                buf.append(c);
                ++i;
            } else {
                // A supplementary code point is appended as a surrogate pair.
                buf.appendCodePoint(replacement);
                i = semicolon + 1;
            }
        }

        return buf.toString();
    }

    // -----------------------------------------------------------------------
    // White space
    // -----------------------------------------------------------------------

    /**
     * Tests whether a character is XML white space: space, tab, carriage return or line feed.
     */
    private static boolean isXMLSpace(char c)
    {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Replaces each run of XML white space by a single space. Leading and trailing white space is
     * compressed too, but not removed.
     */
    public static String compressWhiteSpace(String text)
    {
        return compress(text, false);
    }

    /**
     * Replaces each run of XML white space by a single space and removes leading and trailing
     * white space (the "collapse" of W3C XML Schema).
     */
    public static String collapseWhiteSpace(String text)
    {
        return compress(text, true);
    }

    private static String compress(String text, boolean trim)
    {
        final int length = text.length();
        StringBuilder buf = new StringBuilder(length);

        boolean inSpace = false;
        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (isXMLSpace(c)) {
                inSpace = true;
            } else {
                // When trimming, a run met while buf is still empty is leading space and is
                // dropped. Any other run becomes one space before the next character.
                if (inSpace && (!trim || buf.length() > 0)) {
                    buf.append(' ');
                }
                inSpace = false;
                buf.append(c);
            }
        }
        // A trailing run is kept as one space only when not trimming. For example, "  a \n b  "
        // compresses to " a b " and collapses to "a b".
        if (inSpace && !trim) {
            buf.append(' ');
        }

        // Returns the input instance itself when nothing changed.
        return text.contentEquals(buf) ? text : buf.toString();
    }

    /**
     * Splits a list of items separated by XML white space. Returns an empty array if there is no
     * item.
     */
    public static String[] splitList(String text)
    {
        ArrayList<String> items = new ArrayList<String>();

        final int length = text.length();
        // -1 means not inside an item.
        int start = -1;
        for (int i = 0; i < length; ++i) {
            if (isXMLSpace(text.charAt(i))) {
                if (start >= 0) {
                    items.add(text.substring(start, i));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        if (start >= 0) {
            items.add(text.substring(start));
        }

        return items.toArray(new String[items.size()]);
    }

    // -----------------------------------------------------------------------
    // Names
    // -----------------------------------------------------------------------

    private static boolean isNameStartChar(int c)
    {
        // Takes an int so that supplementary code points up to 0xEFFFF can be tested. The public
        // char variants cannot reach them.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':' ||
            (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) ||
            (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D) ||
            (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) ||
            (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) ||
            (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF) ||
            (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    private static boolean isNameChar(int c)
    {
        return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') ||
            c == 0xB7 || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }

    /**
     * Tests whether a character may start an NCName (a name without ':').
     */
    public static boolean isNCNameStartChar(char c)
    {
        return c != ':' && isNameStartChar(c);
    }

    /**
     * Tests whether a character may appear in an NCName (a name without ':').
     */
    public static boolean isNCNameChar(char c)
    {
        return c != ':' && isNameChar(c);
    }

    /**
     * Tests whether a string is an XML Name.
     */
    public static boolean isName(String s)
    {
        return isName(s, true, true);
    }

    /**
     * Tests whether a string is an NCName, i.e. an XML Name without ':'.
     */
    public static boolean isNCName(String s)
    {
        return isName(s, true, false);
    }

    /**
     * Tests whether a string is an XML Nmtoken.
     */
    public static boolean isNmtoken(String s)
    {
        return isName(s, false, true);
    }

    private static boolean isName(String s, boolean checkStart, boolean allowColon)
    {
        final int length = s.length();
        if (length == 0) {
            return false;
        }

        for (int i = 0; i < length; ) {
            int c = s.codePointAt(i);
            if (c == ':' && !allowColon) {
                return false;
            }
            // The start rule applies only to the first code point, and only for Names. An Nmtoken
            // may begin with a digit, '-' or '.'.
            if ((i == 0 && checkStart) ? !isNameStartChar(c) : !isNameChar(c)) {
                return false;
            }
            // Steps over both halves of a surrogate pair.
            i += Character.charCount(c);
        }
        return true;
    }

    /**
     * Turns any string into a valid XML ID (an NCName): each character which may not appear in an
     * NCName is replaced by '_', then '_' is added before a first character which may not start
     * one. For example, "2 a:b" gives "_2_a_b" and "" gives "_".
     */
    public static String checkId(String s)
    {
        if (isNCName(s)) {
            return s;
        }

        StringBuilder buf = new StringBuilder(s.length() + 1);
        final int length = s.length();
        for (int i = 0; i < length; ) {
            int c = s.codePointAt(i);
            // ':' is replaced because an ID must be an NCName. A supplementary character becomes a
            // single '_'.
            if (c == ':' || !isNameChar(c)) {
                buf.append('_');
            } else {
                buf.appendCodePoint(c);
            }
            i += Character.charCount(c);
        }

        // For example, "2 a:b" becomes "2_a_b" in the loop. Its '2' cannot start a name, so '_' is
        // prepended to give "_2_a_b". An empty string gives "_".
        if (buf.length() == 0 || !isNameStartChar(buf.codePointAt(0))) {
            buf.insert(0, '_');
        }
        return buf.toString();
    }
}
