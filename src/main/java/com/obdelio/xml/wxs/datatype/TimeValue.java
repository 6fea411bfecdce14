/*
 * Holds an XML Schema time of day with an optional time-zone offset. It wraps a DateTimeValue
 * whose date is fixed at 1980-01-01, so equality, hashing and ordering are delegated to that
 * date-time and depend only on the time and offset fields. parseTime splits the literal, the
 * public constructor range-checks the parts, and fromDate builds a value from a java.util.Date
 * through the private constructor. toString prints a copy with a normalized offset, while format
 * prints the stored one.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

public class TimeValue extends Value
{
    static public TimeValue parseTime(String value)
	throws InvalidDataException // "cvc-datatype-valid.1.2.1"
    {
	// Filled by DateTimeUtil.parseTimeZone and passed on to the constructor as the sign, hour and
	// minute of the offset.
	int[] offset = new int[3];
	
	int n = value.length();
	int i = 0;

	// Each two-digit field must be followed by ':' at i+2, or parsing falls through to the syntax
	// error at the end; for "13:20:05.5Z" the hour is 13 and i moves to 3, then the minute is 20
	// and i moves to 6.
	if (i+2 < n &&
	    value.charAt(i+2) == ':') {
	    // hh
	    int hour = DateTimeUtil.parseInt(value, i, i+2);
	    i += 3;
	    
	    if (i+2 < n &&
		value.charAt(i+2) == ':') {
		// mm
		int minute = DateTimeUtil.parseInt(value, i, i+2);
		i += 3;

		// offset
		int j = DateTimeUtil.parseTimeZone(value, i, offset);

		// j is where the seconds end, as returned by parseTimeZone; fewer than two characters
		// between i and j are rejected.
		if (j >= i+2) {
		    // ss
		    double second = DateTimeUtil.parseDouble(value, i, j);

		    // Out-of-range parts such as hour 24 make the constructor throw
		    // IllegalArgumentException, which ends in the same InvalidDataException as bad syntax.
		    try {
			return new TimeValue(hour, minute, second,
					     offset[0], offset[1], offset[2]);
		    }
		    catch (IllegalArgumentException e) {
			// throw InvalidDataException below
		    }
		}
	    }
	}
	
	throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				       Msg.msg("timeSyntax", value));
    }
    
    private final DateTimeValue dateTime;

    public TimeValue(int hour, int minute, double second,
		     int tzSign, int tzHour, int tzMinute)
    {
	dateTime = new DateTimeValue();
	// An arbitrary unique Gregorian date.
	dateTime.year = 1980;
	dateTime.month = 1;
	dateTime.day = 1;

	if (hour < 0 || hour > 23) {
	    throw new IllegalArgumentException("invalid hour");
	}

	if (minute < 0 || minute > 59) {
	    throw new IllegalArgumentException("invalid minute");
	}

	if (second < 0 || second > 60) {
	    /*
	      [XMLSchema Part 2] says:
	      second	unsigned decimal number in the range [0,60]
	    */
	    throw new IllegalArgumentException("invalid second");
	}

	switch (tzSign) {
	case -1: // -HH:MM
	case 0:  // Z
	case 1:  // +HH:MM
	    break;
	default:
	    throw new IllegalArgumentException("invalid tzSign");
	}

	if (tzHour < 0 || tzHour > 23) {
	    throw new IllegalArgumentException("invalid tzHour");
	}

	if (tzMinute < 0 || tzMinute > 59) {
	    throw new IllegalArgumentException("invalid tzMinute");
	}

	if (tzSign == -1 &&
	    tzHour == 0 &&
	    tzMinute == 0) {
	    // -00:00 is the same as +00:00.
	    tzSign = 1;
	}

	// The byte casts cannot truncate because every part was range-checked above.
	dateTime.hour = (byte) hour;
	dateTime.minute = (byte) minute;
	dateTime.second = second;
	dateTime.tzSign = (byte) tzSign;
	dateTime.tzHour = (byte) tzHour;
	dateTime.tzMinute = (byte) tzMinute;
    }

    /**
     * Skips the range checks; within this class only fromDate calls it, with a date-time that
     * already carries its fields.
     */
    private TimeValue(DateTimeValue dateTime)
    {
	this.dateTime = dateTime;
    }
    
    public DateTimeValue getDateTime()
    {
	return dateTime;
    }

    public Date toDate()
    {
	return toDate(null);
    }

    public Date toDate(TimeZone defaultTimeZone)
    {
	return dateTime.toDate(defaultTimeZone);
    }

    static public TimeValue fromDate(Date date)
    {
	return fromDate(date, false, null);
    }
    
    static public TimeValue fromDate(Date date,
                                     boolean preserveTimeZone,
                                     TimeZone defaultTimeZone)
    {
	DateTimeValue dateTime =
	    DateTimeValue.fromDate(date, preserveTimeZone, defaultTimeZone);
	// Overwrites the date with the constructor's fixed date, so the result compares and hashes
	// like a value built from the same time and offset.
	dateTime.year = 1980;
	dateTime.month = 1;
	dateTime.day = 1;
	
	return new TimeValue(dateTime);
    }

    public String toString()
    {
	return format(dateTime.withNormalizedTimeZone());
    }

    public String format()
    {
	return format(dateTime);
    }
    
    static private String format(DateTimeValue dateTime)
    {
	StringBuilder sb = new StringBuilder();
	
	// Presentation Syntax:
	// time: hh:mm:ss.sssss(Z | (+ | -)HH:MM)?

	// hh
	DateTimeUtil.appendPadded(dateTime.hour, 2, sb);
	sb.append(':');
	// mm
	DateTimeUtil.appendPadded(dateTime.minute, 2, sb);
	sb.append(':');
	// ss
	DateTimeUtil.appendPadded(dateTime.second, 2, sb);

	// offset
	DateTimeUtil.appendTimeZone(dateTime.tzSign, dateTime.tzHour, dateTime.tzMinute, sb);

	return sb.toString();
    }

    //--
    
    public int hashCode()
    {
	return dateTime.hashCode();
    }

    public boolean equals(Object value)
    {
	if (value != null &&
	    value instanceof TimeValue) {
	    TimeValue tv = (TimeValue) value;
	    return dateTime.equals(tv.dateTime);
	}

	return false;
    }

    public int compareTo(Value value)
    {
	// -2 is the "not comparable" result of Value.compareTo, returned for null or any non-time
	// value, so isLT, isGE and the other checks then give false.
	int c = -2;

	if (value != null &&
	    value instanceof TimeValue) {
	    TimeValue tv = (TimeValue) value;
	    c = dateTime.compareTo(tv.dateTime);
	}

	return c;
    }
}
