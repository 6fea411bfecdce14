package com.obdelio.util;

import java.util.ArrayList;

/**
 * Helpers for strings.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * A shared empty array.
     */
    public static final String[] EMPTY_LIST = new String[0];

    // -----------------------------------------------------------------------

    /**
     * Joins the strings, putting <code>separator</code> between them.
     */
    public static String join(char separator, String[] strings)
    {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < strings.length; ++i) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(strings[i]);
        }
        return buf.toString();
    }

    /**
     * Splits a string at each occurrence of <code>separator</code>. Empty
     * fields are kept: "a,,b," gives "a", "", "b", "". The empty string
     * gives an empty array.
     */
    public static String[] split(String s, char separator)
    {
        // Without this check "" would give one empty field, {""}, as "," gives {"", ""}.
        if (s.length() == 0) {
            return EMPTY_LIST;
        }

        ArrayList<String> list = new ArrayList<String>();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            list.add(s.substring(start, end));
            start = end + 1;
        }
        // The field after the last separator is always added. That is why "a," ends with "".
        list.add(s.substring(start));

        // A zero-length result returns EMPTY_LIST itself, since toArray reuses an array that fits.
        return list.toArray(EMPTY_LIST);
    }

    /**
     * Splits a string into the words separated by white space. Leading and
     * trailing white space give no empty word.
     */
    public static String[] split(String s)
    {
        ArrayList<String> list = new ArrayList<String>();
        int length = s.length();
        int i = 0;
        while (i < length) {
            // Trailing white space leaves start equal to i, so no empty word is added.
            while (i < length && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            int start = i;
            while (i < length && !Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            if (i > start) {
                list.add(s.substring(start, i));
            }
        }

        return list.toArray(EMPTY_LIST);
    }

    /**
     * Replaces each occurrence of <code>from</code> in <code>s</code> by
     * <code>to</code>. Both are plain text, not regular expressions.
     */
    public static String replaceAll(String s, String from, String to)
    {
        // String.replace works on plain text, unlike String.replaceAll, which takes a regular
        // expression.
        return s.replace(from, to);
    }

    /**
     * Shortens a text longer than <code>maxLength</code> characters by
     * replacing its middle with "...". The result has
     * <code>maxLength</code> characters.
     */
    public static String shortenText(String text, int maxLength)
    {
        int length = text.length();
        if (length <= maxLength) {
            return text;
        }
        // There is no room for "..." here, so the text is only cut. A negative maxLength makes
        // substring throw.
        if (maxLength <= 3) {
            return text.substring(0, maxLength);
        }

        int kept = maxLength - 3;
        // An odd count gives the extra character to the head. maxLength 10 keeps 7: 4 at the
        // start, "...", then 3 at the end.
        int head = (kept + 1) / 2;
        int tail = kept - head;
        return text.substring(0, head) + "..." + text.substring(length - tail);
    }

    // -----------------------------------------------------------------------
    // Arguments: words separated by white space, where a word containing
    // white space or '"' is quoted with '"'. Inside quotes, '"' and '\' are
    // escaped with '\'. Outside quotes, '\' is an ordinary character, as in
    // the switches of Word fields (for example HYPERLINK "url" \o "tip").
    // -----------------------------------------------------------------------

    /**
     * Quotes <code>arg</code> if needed, so that {@link #splitArguments}
     * reads it back as a single argument.
     */
    public static String quoteArgument(String arg)
    {
        int length = arg.length();
        // An empty argument must be written as "" or splitArguments would drop it.
        boolean needQuotes = (length == 0);
        for (int i = 0; i < length && !needQuotes; ++i) {
            char c = arg.charAt(i);
            // A '\' alone does not need quotes, since outside quotes it is read as an ordinary
            // character.
            needQuotes = (c == '"' || Character.isWhitespace(c));
        }
        if (!needQuotes) {
            return arg;
        }

        StringBuilder buf = new StringBuilder();
        buf.append('"');
        for (int i = 0; i < length; ++i) {
            char c = arg.charAt(i);
            if (c == '"' || c == '\\') {
                buf.append('\\');
            }
            buf.append(c);
        }
        buf.append('"');
        return buf.toString();
    }

    /**
     * Joins the arguments with a space, quoting those which need it.
     *
     * @see #quoteArgument
     */
    public static String joinArguments(String[] args)
    {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < args.length; ++i) {
            if (i > 0) {
                buf.append(' ');
            }
            buf.append(quoteArgument(args[i]));
        }
        return buf.toString();
    }

    /**
     * Splits a string into arguments separated by white space. A quoted
     * part may be glued to unquoted characters, giving a single argument;
     * "" gives an empty argument. A missing closing quote is assumed at the
     * end of the string.
     */
    public static String[] splitArguments(String s)
    {
        ArrayList<String> list = new ArrayList<String>();
        StringBuilder arg = new StringBuilder();
        boolean inArg = false;
        boolean quoted = false;
        int length = s.length();

        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);

            if (quoted) {
                if (c == '"') {
                    // The closing quote ends the quoted part, not the argument. a"b c"d gives the
                    // single argument "ab cd".
                    quoted = false;
                } else if (c == '\\' && i + 1 < length &&
                           (s.charAt(i + 1) == '"' || s.charAt(i + 1) == '\\')) {
                    // Only \" and \\ are escapes inside quotes. Any other '\', as in "a\n", is
                    // kept as is.
                    arg.append(s.charAt(++i));
                } else {
                    arg.append(c);
                }
            } else if (Character.isWhitespace(c)) {
                if (inArg) {
                    list.add(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                // Set on an opening quote too, so a bare "" still yields an empty argument.
                inArg = true;
                if (c == '"') {
                    quoted = true;
                } else {
                    arg.append(c);
                }
            }
        }
        // Also reached when the string ends inside quotes, which keeps the unclosed argument.
        if (inArg) {
            list.add(arg.toString());
        }

        return list.toArray(EMPTY_LIST);
    }

    /**
     * Removes the quotes (<code>"</code> or <code>'</code>) around a string,
     * along with the '\' which escapes a quote or a '\' inside it. A string
     * which is not quoted is returned as is.
     */
    public static String unquote(String s)
    {
        int length = s.length();
        if (length < 2) {
            return s;
        }
        char quote = s.charAt(0);
        // A single character or quotes that differ, as in "abc', are returned unchanged.
        if ((quote != '"' && quote != '\'') || s.charAt(length - 1) != quote) {
            return s;
        }

        StringBuilder buf = new StringBuilder();
        for (int i = 1; i < length - 1; ++i) {
            char c = s.charAt(i);
            // A '\' just before the closing quote is kept: the 4 characters "a\" give a\. Both
            // kinds of quote are unescaped, whichever one delimits the string.
            if (c == '\\' && i + 1 < length - 1) {
                char next = s.charAt(i + 1);
                if (next == '"' || next == '\'' || next == '\\') {
                    c = next;
                    ++i;
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }
}
