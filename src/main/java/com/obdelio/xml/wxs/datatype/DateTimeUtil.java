package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

/**
 * Helpers shared by the parsers and formatters of the date/time values.
 */
final class DateTimeUtil
{
    private DateTimeUtil()
    {
    }

    // ------------------------------------------------------------------------
    // Parsing
    // ------------------------------------------------------------------------

    /**
     * Parses the digits found in <code>s</code> between <code>from</code>
     * (inclusive) and <code>to</code> (exclusive). No sign is allowed.
     */
    public static int parseInt(String s, int from, int to)
        throws InvalidDataException
    {
        // An empty range or one past the end of the string is rejected before any character is
        // read.
        if (from >= to || to > s.length()) {
            throw invalidField(s, from, to);
        }

        long value = 0;
        for (int i = from; i < to; ++i) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                throw invalidField(s, from, to);
            }

            value = 10 * value + (c - '0');
            // Tested after each digit while the value still fits in a long, so "2147483648" is
            // rejected instead of wrapping around.
            if (value > Integer.MAX_VALUE) {
                throw invalidField(s, from, to);
            }
        }
        return (int) value;
    }

    public static int parseNonNegativeInt(String s, int from, int to)
        throws InvalidDataException
    {
        // parseInt accepts no sign, so the result is never negative.
        return parseInt(s, from, to);
    }

    /**
     * Parses <code>digits ('.' digits)?</code> found in <code>s</code> between
     * <code>from</code> and <code>to</code>.
     */
    public static double parseDouble(String s, int from, int to)
        throws InvalidDataException
    {
        if (from >= to || to > s.length()) {
            throw invalidField(s, from, to);
        }

        int dot = -1;
        for (int i = from; i < to; ++i) {
            char c = s.charAt(i);
            if (c == '.') {
                // At least one digit on each side of the dot.
                if (dot >= 0 || i == from || i == to - 1) {
                    throw invalidField(s, from, to);
                }
                dot = i;
            } else if (c < '0' || c > '9') {
                throw invalidField(s, from, to);
            }
        }

        // Only digits and at most one inner dot get here, so Double.parseDouble does not throw.
        return Double.parseDouble(s.substring(from, to));
    }

    public static double parseNonNegativeDouble(String s, int from, int to)
        throws InvalidDataException
    {
        return parseDouble(s, from, to);
    }

    /**
     * Parses the optional time zone which ends <code>s</code>: "Z" or
     * "(+|-)hh:mm". The time zone cannot start before <code>from</code>.
     *
     * @param tz receives the sign of the time zone (0 if there is none, +1 or
     * -1), its hours and its minutes. "Z" is stored as +1, 0, 0.
     * @return the index where the time zone starts, the length of
     * <code>s</code> if there is no time zone.
     */
    public static int parseTimeZone(String s, int from, int[] tz)
        throws InvalidDataException
    {
        int length = s.length();
        tz[0] = tz[1] = tz[2] = 0;

        // A final 'Z' counts as a zone only if it lies at or after from.
        if (length > from && s.charAt(length - 1) == 'Z') {
            tz[0] = +1;
            return length - 1;
        }

        // "+hh:mm" is 6 characters long: in "2001-01-01T00:00:00-05:00" (length 25) the zone
        // starts at 19.
        int start = length - 6;
        if (start >= from) {
            char sign = s.charAt(start);
            // Without a sign and colon in these places, there is no zone and the whole string is
            // left to the caller. Hours and minutes are not range-checked here.
            if ((sign == '+' || sign == '-') && s.charAt(start + 3) == ':') {
                tz[0] = (sign == '+') ? +1 : -1;
                tz[1] = parseInt(s, start + 1, start + 3);
                tz[2] = parseInt(s, start + 4, length);
                return start;
            }
        }

        return length;
    }

    private static InvalidDataException invalidField(String s, int from,
                                                     int to)
    {
        // Both bounds are clamped to the string and the end is kept at or after the start, so
        // substring cannot throw even for a bad range.
        String field = s.substring(Math.min(from, s.length()),
                                   Math.min(Math.max(from, to), s.length()));
        return new InvalidDataException("cvc-datatype-valid.1.2.1",
                                        Msg.msg("dateTimeFieldSyntax", field, s));
    }

    // ------------------------------------------------------------------------
    // Calendar
    // ------------------------------------------------------------------------

    /**
     * Returns the last day (28 to 31) of specified month (1 to 12). Year -1 is
     * 1 BCE, which is a leap year.
     */
    public static int lastDayOfMonth(int month, int year)
    {
        switch (month) {
        case 4: case 6: case 9: case 11:
            return 30;
        case 2:
            {
                // Shifts BCE years by one: -1 becomes 0 and -5 becomes -4, both leap years. Months
                // outside 1 to 12 fall through to 31.
                int y = (year < 0) ? year + 1 : year;
                boolean leap = (y % 4 == 0) && (y % 100 != 0 || y % 400 == 0);
                return leap ? 29 : 28;
            }
        default:
            return 31;
        }
    }

    // ------------------------------------------------------------------------
    // Formatting
    // ------------------------------------------------------------------------

    /**
     * Appends <code>value</code> padded with leading zeros to
     * <code>width</code> digits.
     */
    public static void appendPadded(int value, int width, StringBuilder sb)
    {
        String digits = Integer.toString(value);
        // Longer values are not truncated, and a minus sign counts toward the width: -5 with width
        // 2 gives "-5".
        for (int i = digits.length(); i < width; ++i) {
            sb.append('0');
        }
        sb.append(digits);
    }

    /**
     * Appends seconds: the integer part padded to <code>width</code> digits,
     * followed by the fraction, if any.
     */
    public static void appendPadded(double value, int width, StringBuilder sb)
    {
        String digits = formatSeconds(value);
        int dot = digits.indexOf('.');
        int intLength = (dot < 0) ? digits.length() : dot;
        // Only the integer part is padded: 5.5 with width 2 gives "05.5".
        for (int i = intLength; i < width; ++i) {
            sb.append('0');
        }
        sb.append(digits);
    }

    /**
     * Appends "Z" (UTC), "(+|-)hh:mm" or nothing when <code>sign</code> is 0.
     */
    public static void appendTimeZone(int sign, int hh, int mm,
                                      StringBuilder sb)
    {
        if (sign == 0) {
            return;
        }

        // A zero offset is written as "Z" whatever its sign, so "-00:00" comes back as "Z".
        if (hh == 0 && mm == 0) {
            sb.append('Z');
            return;
        }

        sb.append((sign < 0) ? '-' : '+');
        appendPadded(hh, 2, sb);
        sb.append(':');
        appendPadded(mm, 2, sb);
    }

    /**
     * Formats seconds without exponent and without trailing zeros: 5.0 gives
     * "5", 1.25 gives "1.25".
     */
    public static String formatSeconds(double seconds)
    {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 gives "0.1". NaN or an infinite
        // value throws NumberFormatException.
        BigDecimal value = BigDecimal.valueOf(seconds).stripTrailingZeros();
        if (value.scale() < 0) {
            // stripTrailingZeros turns 10.0 into 1E+1 (scale -1); setScale(0) restores "10".
            value = value.setScale(0);
        }
        return value.toPlainString();
    }
}
