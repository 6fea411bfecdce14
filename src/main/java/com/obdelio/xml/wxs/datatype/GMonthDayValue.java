/*
 * Holds a gMonthDay value (--MM-DD, with an optional time zone) inside a DateTimeValue. The year
 * is pinned to a leap year and the time fields are zero, so only month, day and zone differ
 * between values. parseGMonthDay checks the --MM- layout, reads the day and zone through
 * DateTimeUtil and passes the numbers to the validating constructor. It turns that constructor's
 * IllegalArgumentException into InvalidDataException. Formatting, equality, hashing, ordering and
 * Date conversion all delegate to the wrapped DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * Value corresponding to the gMonthDay datatype.
 */
public class GMonthDayValue extends Value
{
    // Only .month, .day, .tzSign, .tzHour, .tzMinute have sense.
    private final DateTimeValue dateTime;

    public static GMonthDayValue parseGMonthDay(String s)
        throws InvalidDataException
    {
        // Receives sign, hour and minute from parseTimeZone, in the order the constructor takes
        // them.
        int[] tz = new int[3];

        if(!s.startsWith("--")) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("gMonthDaySyntax", s));
        }

        int length = s.length();
        int i = 2;

        // The month must be exactly two characters followed by '-'. For --12-25, the '-' at index
        // 4 is found, the month is read from indices 2 to 4 and i moves to 5, the start of the
        // day. A string too short for this test falls through to the final throw.
        if(i + 2 < length && s.charAt(i + 2) == '-') {
            int month = DateTimeUtil.parseInt(s, i, i + 2);
            i += 3;

            int j = DateTimeUtil.parseTimeZone(s, i, tz);
            // The returned index is taken as the end of the day digits. Anything but exactly two
            // of them, such as --12-5, is rejected.
            if(j != i + 2) { 
                throw new InvalidDataException(
                    "cvc-datatype-valid.1.2.1",
                    Msg.msg("gMonthDaySyntax", s));
            }
    
            int day = DateTimeUtil.parseInt(s, i, j);

            // Out-of-range numbers such as --02-30 are reported with the same syntax message as a
            // malformed string.
            try {
                return new GMonthDayValue(month, day, tz[0], tz[1], tz[2]);
            } 
            catch(IllegalArgumentException e) {
                throw new InvalidDataException(
                    "cvc-datatype-valid.1.2.1", 
                    Msg.msg("gMonthDaySyntax", s));
            }
        }

        throw new InvalidDataException(
            "cvc-datatype-valid.1.2.1",
            Msg.msg("gMonthDaySyntax", s));
    }

    public GMonthDayValue(int month, int day, // [1, 12], [1, 31]
                          int tzSign, int tzHour, int tzMinute) // [+1|0|-1]
                                                                // [0, 23]
                                                                // [0, 59]
    {
        dateTime = new DateTimeValue();

        dateTime.year = 1980; // Arbitrary leap year.
        dateTime.hour = 0;
        dateTime.minute = 0;
        dateTime.second = 0;

        if(month < 1 || month > 12) {
            throw new IllegalArgumentException("invalid month");
        }

        // The day limit comes from the pinned leap year, so --02-29 is accepted and --02-30 is
        // not.
        if(day < 1 || day > DateTimeUtil.lastDayOfMonth(month, dateTime.year)) {
            throw new IllegalArgumentException("invalid day");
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

        // A zero offset written with a minus sign is stored with a plus sign, so -00:00 and +00:00
        // end up as identical fields.
        if(tzSign == -1 && tzHour == 0 && tzMinute == 0) {
	    tzSign = 1;
        }

        dateTime.month = (byte) month;
        dateTime.day = (byte) day;
        dateTime.tzSign = (byte) tzSign;
        dateTime.tzHour = (byte) tzHour;
        dateTime.tzMinute = (byte) tzMinute;
    }

    /**
     * Takes the DateTimeValue as it is, without the public constructor's range checks; fromDate
     * uses it.
     */
    private GMonthDayValue(DateTimeValue dateTime)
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

    public static GMonthDayValue fromDate(Date date)
    {
        return fromDate(date, false, null);
    }

    public static GMonthDayValue fromDate(Date date, 
                                          boolean withTimeZone, 
                                          TimeZone timeZone)
    {
        DateTimeValue dateTime = 
            DateTimeValue.fromDate(date, withTimeZone, timeZone);

        // Only month, day and zone are kept from the converted Date. The year and time fields get
        // the same constants the public constructor uses.
        dateTime.year = 1980; // Arbitrary leap year.
        dateTime.hour = 0;
        dateTime.minute = 0;
        dateTime.second = 0;

        return new GMonthDayValue(dateTime);
    }

    // ---

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append("--");
        DateTimeUtil.appendPadded(dateTime.month, 2, buffer);
        buffer.append('-');
        DateTimeUtil.appendPadded(dateTime.day, 2, buffer);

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
        if(other != null && other instanceof GMonthDayValue) {
            GMonthDayValue o = (GMonthDayValue) other;
            return dateTime.equals(o.dateTime);
        }

        return false;
    }

    public int compareTo(Value other)
    {
        // Null, or a value of another type, yields -2 rather than a comparison result.
        return (other != null && other instanceof GMonthDayValue) ?
            dateTime.compareTo(((GMonthDayValue) other).dateTime) : 
            -2;
    }
}
