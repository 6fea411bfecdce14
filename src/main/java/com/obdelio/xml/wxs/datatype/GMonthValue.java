/*
 * Holds a gMonth value (--MM, with an optional time zone) in a DateTimeValue whose year, day and
 * time fields are fixed, so only month and zone distinguish values. parseGMonth checks the leading
 * "--", reads two month digits and the zone, and builds the value through the validating
 * constructor. Constructor range failures are rethrown as InvalidDataException. Formatting,
 * equality, hashing, ordering and Date conversion are delegated to the wrapped DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * Value corresponding to the gMonth datatype.
 */
public class GMonthValue extends Value
{
    // Only .month, .tzSign, .tzHour, .tzMinute have sense.
    private final DateTimeValue dateTime;

    public static GMonthValue parseGMonth(String s)
        throws InvalidDataException
    {
        int[] tz = new int[3];

        if(!s.startsWith("--")) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gMonthSyntax", s));
        }

        int i = 2;

        // The returned index is taken as the end of the month digits and must be exactly i + 2.
        // For --05, j is 4; for --5 or --123 it is not, and the string is rejected.
        int j = DateTimeUtil.parseTimeZone(s, i, tz);
        if(j != i + 2) { 
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gMonthSyntax", s));
        }
    
        int month = DateTimeUtil.parseInt(s, i, j);

        // A month outside 1 to 12, such as --13, passes the syntax checks but fails here and is
        // reported as a syntax error.
        try {
            return new GMonthValue(month, tz[0], tz[1], tz[2]);
        } 
        catch(IllegalArgumentException e) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1", 
                Msg.msg("gMonthSyntax", s));
        }
    }

    public GMonthValue(int month, // [1, 12]
                       int tzSign, int tzHour, int tzMinute) // [+1|-1|0] [0, 23]
                                                             // [0, 59]
    {
        dateTime = new DateTimeValue();

        dateTime.year = 1980; // Arbitrary leap year.
        dateTime.day = 1; // Arbitrary; always ignored.
        dateTime.hour = 0; // Arbitrary; always ignored.
        dateTime.minute = 0; // Arbitrary; always ignored.
        dateTime.second = 0; // Arbitrary; always ignored.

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

        // A zero offset with a minus sign is stored as plus, so -00:00 and +00:00 produce
        // identical fields.
        if(tzSign == -1 && tzHour == 0 && tzMinute == 0) {
	    tzSign = 1;
        }

        dateTime.month = (byte) month;
        dateTime.tzSign = (byte) tzSign;
        dateTime.tzHour = (byte) tzHour;
        dateTime.tzMinute = (byte) tzMinute;
    }

    /**
     * Stores the DateTimeValue as it is, skipping the range checks of the public constructor;
     * fromDate relies on this.
     */
    private GMonthValue(DateTimeValue dateTime)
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

    public static GMonthValue fromDate(Date date)
    {
        return fromDate(date, false, null);
    }

    public static GMonthValue fromDate(Date date, 
                                       boolean withTimeZone, 
                                       TimeZone timeZone)
    {
        DateTimeValue dateTime = 
            DateTimeValue.fromDate(date, withTimeZone, timeZone);

        // The converted Date keeps only its month and zone. The remaining fields are overwritten
        // with the constants the public constructor uses.
        dateTime.year = 1980; // Arbitrary leap year.
        dateTime.day = 1; // Arbitrary; always ignored.
        dateTime.hour = 0; // Arbitrary; always ignored.
        dateTime.minute = 0; // Arbitrary; always ignored.
        dateTime.second = 0; // Arbitrary; always ignored.

        return new GMonthValue(dateTime);
    }

    // ---

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        // The output is "--", the month padded to two digits, then the zone, for example --05
        // followed by whatever appendTimeZone writes.
        buffer.append("--");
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
        if(other != null && other instanceof GMonthValue) {
            GMonthValue o = (GMonthValue) other;
            return dateTime.equals(o.dateTime);
        }

        return false;
    }

    public int compareTo(Value other)
    {
        // Null, or any value that is not a GMonthValue, yields -2 instead of an ordering.
        return (other != null && other instanceof GMonthValue) ?
            dateTime.compareTo(((GMonthValue) other).dateTime) : 
            -2;
    }
}
