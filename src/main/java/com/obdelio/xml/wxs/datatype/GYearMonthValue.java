/*
 * Holds a gYearMonth value (an optionally negative year of four or more digits, '-', a two-digit
 * month and an optional zone) in a DateTimeValue whose day and time fields are fixed.
 * parseGYearMonth splits the string at the first '-' after any sign, negates the year if needed,
 * reads month and zone, and calls the validating constructor. Constructor failures become
 * InvalidDataException. Formatting, equality, hashing, ordering and Date conversion go through the
 * wrapped DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * Value corresponding to the gYearMonth datatype.
 * <p>
 * The year cannot be 0.
 */
public class GYearMonthValue extends Value
{
    // Only .year, .month, .tzSign, .tzHour, .tzMinute have sense.
    private final DateTimeValue dateTime;

    public static GYearMonthValue parseGYearMonth(String s)
        throws InvalidDataException
    {
        int[] tz = new int[3];

        int length = s.length();
        // The empty string is rejected here, before charAt(0) is read.
        if(length == 0) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gYearMonthSyntax", s));
        }

        int i = 0;
        boolean negative = false;

        // A leading '-' marks a negative year. Parsing continues after it, and the sign is applied
        // once the digits are read.
        if(s.charAt(i) == '-') {
            negative = true;
            ++i;
        }

        int j = s.indexOf('-', i);
        // At least four characters must come before the '-'. For 2004-03, j is 4 and passes. For
        // -2004-03, i is 1 and j is 5. For 204-03, j is 3 and fails. When no '-' follows, indexOf
        // gives -1, which is also below i + 4 and is rejected.
        if(j < i + 4) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gYearMonthSyntax", s));
        }
        int year = DateTimeUtil.parseInt(s, i, j);
        if(negative) {
            year = -year;
        }

        i = j + 1;

        j = DateTimeUtil.parseTimeZone(s, i, tz);
        // The index returned after the month must be exactly two characters on, so 2004-3 and
        // 2004-123 fail.
        if(j != i + 2) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gYearMonthSyntax", s));
        }

        int month = DateTimeUtil.parseInt(s, i, j);

        // Year 0 and months outside 1 to 12 are caught by the constructor and reported as syntax
        // errors.
        try {
            return new GYearMonthValue(year, month, tz[0], tz[1], tz[2]);
        } 
        catch(IllegalArgumentException e) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gYearMonthSyntax", s));
        }
    }

    public GYearMonthValue(int year, // Not 0
                           int month, // [1, 12]
                           int tzSign, // [+1|-1|0]
                           int tzHour, int tzMinute) // [0, 23][0, 59]
    {
        dateTime = new DateTimeValue();

        dateTime.day = 1; // Arbitrary; always ignored.
        dateTime.hour = 0; // Arbitrary; always ignored.
        dateTime.minute = 0; // Arbitrary; always ignored.
        dateTime.second = 0; // Arbitrary; always ignored.

        if(year == 0) {
            throw new IllegalArgumentException("no year 0000");
        }

        if(month < 1 || month > 12) {
            throw new IllegalArgumentException("invalid month");
        }

        switch(tzSign) {
        case -1: case 0: case +1:
            break; 
        default:
            throw new IllegalArgumentException("invalid tzSign");
        } 

        if(tzHour < 0 || tzHour > 23) {
            throw new IllegalArgumentException("invalid tzHour");
        }

        if(tzMinute < 0 || tzMinute > 59) {
            throw new IllegalArgumentException("invalid tzMinute");
        }

        // A minus-signed zero offset is stored as plus, so -00:00 and +00:00 give the same fields.
        if(tzSign == -1 && tzHour == 0 && tzMinute == 0) {
	    tzSign = 1;
        }

        dateTime.year = year;
        dateTime.month = (byte) month;
        dateTime.tzSign = (byte) tzSign;
        dateTime.tzHour = (byte) tzHour;
        dateTime.tzMinute = (byte) tzMinute;
    }

    /**
     * Stores the DateTimeValue without the public constructor's checks; fromDate uses this path.
     */
    private GYearMonthValue(DateTimeValue dateTime)
    {
        this.dateTime = dateTime;
    }

    public DateTimeValue getDateTime()
    {
        return dateTime;
    }

    // ---

    public Date toDate()
    {
        return toDate(null);
    }

    public Date toDate(TimeZone defaultTimeZone)
    {
        return dateTime.toDate(defaultTimeZone);
    }

    // ---

    public static GYearMonthValue fromDate(Date date)
    {
        return fromDate(date, false, null);
    }

    public static GYearMonthValue fromDate(Date date, 
                                           boolean withTimeZone, 
                                           TimeZone timeZone)
    {
        DateTimeValue dateTime =
            DateTimeValue.fromDate(date, withTimeZone, timeZone);

        // Year, month and zone from the Date are kept; day and time are reset to the constructor's
        // constants.
        dateTime.day = 1; // Arbitrary; always ignored.
        dateTime.hour = 0; // Arbitrary; always ignored.
        dateTime.minute = 0; // Arbitrary; always ignored.
        dateTime.second = 0; // Arbitrary; always ignored.

        return new GYearMonthValue(dateTime);
    }

    // ---

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        // The sign is written separately and the magnitude is padded, so a year of -44 prints as
        // '-' followed by the padded 44.
        if(dateTime.year < 0) {
            buffer.append('-');
            DateTimeUtil.appendPadded(-dateTime.year, 4, buffer);
        } else {
            DateTimeUtil.appendPadded(dateTime.year, 4, buffer);
        }

        buffer.append('-');
        DateTimeUtil.appendPadded(dateTime.month, 2, buffer);

        DateTimeUtil.appendTimeZone(
            dateTime.tzSign, dateTime.tzHour, dateTime.tzMinute, buffer);

        return buffer.toString();
    }

    public int hashCode()
    {
        return dateTime.hashCode();
    }

    public boolean equals(Object other)
    {
        if(other != null && other instanceof GYearMonthValue) {
            GYearMonthValue o = (GYearMonthValue) other;
            return dateTime.equals(o.dateTime);
        }

        return false;
    }

    public int compareTo(Value other)
    {
        // Null, or a value of another type, gives -2 rather than an ordering.
        return (other != null && other instanceof GYearMonthValue) ?
            dateTime.compareTo(((GYearMonthValue) other).dateTime) : 
            -2;
    }
}
