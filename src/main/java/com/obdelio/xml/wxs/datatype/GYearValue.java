/*
 * Holds a gYear value (an optionally negative year of at least four digits, with an optional zone)
 * in a DateTimeValue whose month, day and time fields are fixed. parseGYear strips a leading '-',
 * reads the digits up to where the zone starts, negates the year if needed, and calls the
 * validating constructor. Constructor failures are rethrown as InvalidDataException. Text output
 * pads the year and appends the zone. Equality, hashing, ordering and Date conversion delegate to
 * the wrapped DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * Value corresponding to the gYear datatype.
 * <p>
 * The year cannot be 0.
 */
public class GYearValue extends Value
{
    // Only .year, .tzSign, .tzHour, .tzMinute have sense.
    private final DateTimeValue dateTime;

    public static GYearValue parseGYear(String s)
        throws InvalidDataException
    {
        int[] tz = new int[3];

        int length = s.length();
        // An empty string is rejected before charAt(0) is read.
        if(length == 0) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gYearSyntax", s));
        }

        int i = 0;
        boolean negative = false;

        // A leading '-' makes the year negative; the digits are read from the next character.
        if(s.charAt(i) == '-') {
            negative = true;
            ++i;
        }

        int j = DateTimeUtil.parseTimeZone(s, i, tz);
        // The returned index is taken as the end of the year digits, and at least four are
        // required. 2004Z gives j = 4 and passes; 12004 gives 5 and passes; -12 gives i = 1, j = 3
        // and fails.
        if(j < i + 4) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gYearSyntax", s));
        }

	int year = DateTimeUtil.parseInt(s, i, j);
	if(negative) {
	    year = -year;
	}

        // Year 0, for example 0000, passes the syntax checks but the constructor rejects it, and
        // it is reported as a syntax error.
        try {
            return new GYearValue(year, tz[0], tz[1], tz[2]);
        } 
        catch(IllegalArgumentException e) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gYearSyntax", s));
        }
    }

    public GYearValue(int year, int tzSign, // [+1|-1|0]
                      int tzHour, int tzMinute) // [0, 23]
    {
        dateTime = new DateTimeValue();

        dateTime.month = 1; // Arbitrary; always ignored (never displayed).
        dateTime.day = 1; // Arbitrary; always ignored.
        dateTime.hour = 0; // Arbitrary; always ignored.
        dateTime.minute = 0; // Arbitrary; always ignored.
        dateTime.second = 0; // Arbitrary; always ignored.

        if(year == 0) {
            throw new IllegalArgumentException("no year 0000");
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

        // A minus-signed zero offset is stored as plus, so -00:00 and +00:00 give identical
        // fields.
        if(tzSign == -1 && tzHour == 0 && tzMinute == 0) {
            tzSign = 1;
        }

        dateTime.year = year;
        dateTime.tzSign = (byte) tzSign;
        dateTime.tzHour = (byte) tzHour;
        dateTime.tzMinute = (byte) tzMinute;
    }

    /**
     * Keeps the given DateTimeValue without the public constructor's range checks; fromDate uses
     * it.
     */
    private GYearValue(DateTimeValue dateTime)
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

    public static GYearValue fromDate(Date date)
    {
        return fromDate(date, false, null);
    }

    public static GYearValue fromDate(Date date, 
                                      boolean withTimeZone, 
                                      TimeZone timeZone)
    {
        DateTimeValue dateTime = 
            DateTimeValue.fromDate(date, withTimeZone, timeZone);

        // Only the year and zone from the Date are kept. The other fields are set to the constants
        // the public constructor uses.
        dateTime.month = 1; // Arbitrary; always ignored (never displayed).
        dateTime.day = 1; // Arbitrary; always ignored.
        dateTime.hour = 0; // Arbitrary; always ignored.
        dateTime.minute = 0; // Arbitrary; always ignored.
        dateTime.second = 0; // Arbitrary; always ignored.

        return new GYearValue(dateTime);
    }

    // ---

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        // A negative year is written as '-' and then its padded magnitude, mirroring the sign
        // handling in parseGYear.
        if(dateTime.year < 0) {
            buffer.append('-');
            DateTimeUtil.appendPadded(-dateTime.year, 4, buffer);
        } else {
            DateTimeUtil.appendPadded(dateTime.year, 4, buffer);
        }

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
        if(other != null && other instanceof GYearValue) {
            GYearValue o = (GYearValue) other;
            return dateTime.equals(o.dateTime);
        }

        return false;
    }

    public int compareTo(Value other)
    {
        // Null, or any value that is not a GYearValue, yields -2.
        return (other != null && other instanceof GYearValue) ?
            dateTime.compareTo(((GYearValue) other).dateTime) : 
            -2;
    }
}
