/*
 * Represents inclusive char ranges and parses them from text. parseRanges splits a string at
 * whitespace and hands each token to fromString. fromString reads a token as one char or as a
 * first:last pair, using parseChar for each end. parseChar turns a decimal, octal, hexadecimal or
 * entity-name token into a UTF-16 code unit. contains searches an array of ranges that must be
 * sorted by first and must not overlap.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.load.CharEntities;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class CharRange implements Comparable<CharRange>
{
    public final char first, last;

    public CharRange(char c)
    {
        this(c, c);
    }

    public CharRange(char first, char last)
    {
        // Equal ends give a one-char range, and reversed ends such as 0x41 then 0x40 are rejected.
        if (last < first) {
            throw new IllegalArgumentException("invalid range 0x" +
                            Integer.toHexString((int) first) + ":0x" +
                            Integer.toHexString((int) last));
        }

        this.first = first;
        this.last = last;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || (obj instanceof CharRange) == false)
            return false;

        CharRange other = (CharRange) obj;
        return (this.first == other.first && this.last == other.last);
    }

    @Override
    public int compareTo(CharRange other)
    {
        // Orders by first only, so ranges with the same first but different last compare as 0 even
        // though equals says they differ. Subtracting two chars cannot overflow an int.
        return (this.first - other.first);
    }

    public static CharRange[] parseRanges(String ranges)
    {
        ArrayList<CharRange> r = new ArrayList<CharRange>();
        StringTokenizer st = new StringTokenizer(ranges);

        while (st.hasMoreTokens()) {
            CharRange one = fromString(st.nextToken());

            if (one != null) {
                r.add(one);
            } else {
                // One bad token rejects the whole string. A string with no tokens yields an empty
                // array, not null.
                return null;
            }
        }

        CharRange[] result = new CharRange[r.size()];
        r.toArray(result);
        return result;
    }

    public static CharRange fromString(String s)
    {
        // Splits at the first colon, so "0x41:0x5A" gives first 65 and last 90.
        int colon = s.indexOf(':');
        int first, last;

        if (colon < 0) {
            first = last = parseChar(s);
        } else {
            first = parseChar(s.substring(0, colon));
            last = parseChar(s.substring(colon + 1));
        }

        // A part that fails to parse (-1) or reversed ends make the token invalid, and the null
        // result lets parseRanges reject the whole string.
        if (first >= 0 && last >= 0) {
            if (first <= last) {
                return new CharRange((char) first, (char) last);
            } else {
                return null;
            } 
        } else {
            return null;
        }
    }
    
    public static int parseChar(String s)
    {
        int n = s.length();

        if (n == 0) return -1;

        int c = -1;
        char first = s.charAt(0);

        // A leading 0 selects the radix. "0" alone is zero, "0x" or "0X" followed by digits is
        // hexadecimal, and anything else is octal. So "017" gives 15, and "0x" alone fails because
        // "x" is not octal.
        if (first == '0') {
            if (n > 1) {
                if (n > 2 && (s.charAt(1) == 'x' || s.charAt(1) == 'X')) {
                    // Hexadecimal number.
                    try {
                        c = Integer.parseInt(s.substring(2), 16);
                    } catch (NumberFormatException e) {
                    }
                } else {
                    // Octal number.
                    try {
                        c = Integer.parseInt(s.substring(1), 8);
                    } catch (NumberFormatException e) {
                    }
                }
            } else {
                c = 0;
            }
        } else if (Character.isDigit(first)) {
            // Decimal number.
            try {
                c = Integer.parseInt(s);
            } catch (NumberFormatException e) {
            }
        } else {
            // Entity name.
            c = CharEntities.getDocBookInstance().getChar(s);
        }

        // Any result outside the char range, including negative or failed results, becomes -1. For
        // example, "70000" gives -1.
        return ((c >= 0 && c <= 0xFFFF) ? c : -1);
    }

    public static boolean contains(CharRange[] ranges, char c)
    {
        // Binary search.

        for (int lo = 0, hi = ranges.length - 1; lo <= hi; ) {
            int i = (lo + hi) / 2;
            CharRange r = ranges[i];

            if (c > r.last) {
                lo = i + 1;
            } else if (c >= r.first) {
                return true;
            } else {
                hi = i - 1;
            }
        }

        return false;
    }
}
