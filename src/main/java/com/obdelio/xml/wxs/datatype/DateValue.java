package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * Immutable representation of the value of a xs:date.
 */
public class DateValue extends Value
{
    // CALENDAR --------------------------------------------------------------
    
    /**
     * Parses its argument according to the lexical representation of
     * the xs:date type.
     */
    public static DateValue parseDate(String value)
        throws InvalidDataException
    {
        // [-]CCYY-MM-DD[Z|+|-hh:mm]
        //
        // One which does not fulfill the above leads to
        // cvc-datatype-valid 1.2.1.

        int[] tmpTimeZone = new int[3];

        // Empty input is rejected before charAt(0) is read.
        int strLen = value.length();
        if (strLen == 0) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateSyntax", value));
        }

        int p = 0;
        int q; 

        boolean negative = false;
        if (value.charAt(p) == '-') {
            negative = true;
            ++p;
        }

        // The year needs at least four characters up to the first '-'. A missing '-' gives -1 and
        // fails too.
        q = value.indexOf('-', p);
        if (q < p+4) {
            // missing year
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateSyntax", value));
        }
        int year = DateTimeUtil.parseInt(value, p, q);
        if (negative) {
            year = -year;
        }
        
        p = q + 1;

        if (p + 2 < strLen && value.charAt(p + 2) == '-') {
            q = p + 2;
        } else {
            // missing month
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateSyntax", value));
        }
        int month = DateTimeUtil.parseInt(value, p, q);

        p = q + 1;
    
        // q marks where the time zone begins, and the day must be exactly two characters before
        // it.
        q = DateTimeUtil.parseTimeZone(value, p, tmpTimeZone);
        if (q != p+2) {
            // missing day
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateSyntax", value));
        }
        int day = DateTimeUtil.parseInt(value, p, q);
        
        // Range errors from the constructor are reported with the same syntax message.
        try {            
            return new DateValue(year, month, day, 
                                 tmpTimeZone[0], tmpTimeZone[1], tmpTimeZone[2]);
        } catch (IllegalArgumentException e) {
            // msg from e not interesting.
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateSyntax", value));
        }
    }
    
    // ------------------------------------------------------------------------
    
    /**
     * @exception IllegalArgumentException if some argument is invalid.
     * Year 0000 is not allowed.
     */
    public DateValue(int year, int month, int day,
                     int tzSign, int tzHour, int tzMinute)
    {
        // The wrapped value is built with the unchecked constructor, so this constructor must do
        // all validation itself. The time fields stay at zero.
        dateTime = new DateTimeValue();

        // Zero (0) all the other fields
        dateTime.hour = 0;
        dateTime.minute = 0;
        dateTime.second = 0;

        if (year == 0) {
            throw new IllegalArgumentException("no year 0000");
        }
            
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("invalid month");
        }

        if (day < 1 || day > DateTimeUtil.lastDayOfMonth(month, year)) {
            throw new IllegalArgumentException("invalid day");
        }

        switch (tzSign) {
        case +1:
        case -1:
        case 0:
            if (tzHour < 0 || tzHour > 23) {
                throw new IllegalArgumentException("invalid tzHour");
            }
            if (tzMinute < 0 || tzMinute > 59) {
                throw new IllegalArgumentException("invalid tzMinute");
            }
            break;
        default:
            throw new IllegalArgumentException("invalid tzSign");
        }

        // -00:00 is stored as +00:00, as in DateTimeValue, so equal offsets compare on the same
        // timeline.
        if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
            tzSign = +1;
        }

        dateTime.year = year;
        dateTime.month = (byte) month;
        dateTime.day = (byte) day;

        dateTime.tzSign = (byte) tzSign;
        dateTime.tzHour = (byte) tzHour;
        dateTime.tzMinute = (byte) tzMinute;
    }
    
    /**
     * The date (and only the date) in dt is used to create the new
     * DateValue.
     */
    private DateValue(DateTimeValue dt)
    {
        // dt is kept, not copied. The caller passes a fresh instance whose time fields it has
        // zeroed.
        dateTime = dt;
    }

    /**
     * Returns the underlying DateTimeValue, whose hour, minute and second
     * are zero (0).
     */
    public DateTimeValue getDateTime()
    {
        // The wrapped instance itself is returned, not a copy.
        return dateTime;
    }
    
    /**
     * If this date has no timezone information, the value 
     * returned is interpreted relative to the default timezone 
     * (of the default locale).
     */
    public Date toDate()
    {
        return toDate(null);
    }
    
    /**
     * If this date has no timezone information, the value 
     * returned is interpreted relative to the timeZone or, if
     * it is null, to the default timezone (of the default locale).
     */
    public Date toDate(TimeZone tz)
    {
        // Converts midnight at the start of this day. A value with no zone is read in tz;
        // otherwise its own zone is used.
        return dateTime.toDate(tz);
    }
    
    /**
     * Returns a DateValue of date.
     */
    public static DateValue fromDate(Date date)
    {
        return fromDate(date, false, null);
    }
    
    /**
     * Returns a DateValue of date.
     * 
     * @param preferLocal if true, then the value returned has no 
     * timezone information i.e. it is "local" (using the conventional 
     * meaning of "local").
     * If preferLocal==false and preferTimeZone==null, then
     * the UTC timezone (GMT+00:00, not Z) is used.
     * @param preferTimeZone if not null, then this timezone is used.
     */
    public static DateValue fromDate(Date date, boolean preferLocal, 
                                     TimeZone preferTimeZone)
    {
        // The day is taken in the chosen zone before the time is dropped. An instant at 23:30 UTC
        // falls on the next day when preferTimeZone is two hours ahead.
        DateTimeValue dt = DateTimeValue.fromDate(
                                date, preferLocal, preferTimeZone);
        
        // The instance from DateTimeValue.fromDate is new and not shared, so it can be changed
        // here.
        dt.hour = 0;
        dt.minute = 0;
        dt.second = 0.0;
        
        return new DateValue(dt);
    }
    
    // HIGHER-LEVEL COMPONENT ------------------------------------------------
    
    public String toString()
    {
        // Unlike DateTimeValue.toString, the stored zone is kept rather than shifted to UTC.
        return format();
    }
    
    public String format()
    {
        StringBuilder sb = new StringBuilder();

        if (dateTime.year < 0) {
            sb.append('-');
            DateTimeUtil.appendPadded(-dateTime.year, 4, sb);
        } else {
            DateTimeUtil.appendPadded(dateTime.year, 4, sb);
        }
        sb.append('-');
        DateTimeUtil.appendPadded(dateTime.month, 2, sb);
        sb.append('-');
        DateTimeUtil.appendPadded(dateTime.day, 2, sb);
        
        DateTimeUtil.appendTimeZone(dateTime.tzSign, dateTime.tzHour, dateTime.tzMinute, sb);
        
        return sb.toString();
    }

    public int hashCode()
    {
        return dateTime.hashCode();
    }
    
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof DateValue)) {
            return false;
        }
        
        DateValue dv = (DateValue) obj;
        // Dates compare as midnight instants, so two dates in different zones may be equal. A date
        // without a zone, compared with one that has a zone, may be neither equal nor ordered.
        return dateTime.equals(dv.dateTime);
    }
    
    // Compare: -1, 0 or 1; or -2 if not defined.
    public int compareTo(Value v)
    {
        // A DateTimeValue argument is not a DateValue and gives -2.
        if (v == null || !(v instanceof DateValue)) {
            return -2;
        }
        
        DateValue dv = (DateValue) v;
        return dateTime.compareTo(dv.dateTime);
    }
    
    // CHARS -----------------------------------------------------------------
    
    private final DateTimeValue dateTime;
}
