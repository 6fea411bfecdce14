/*
 * Holds an xs:dateTime as separate year, month, day, hour, minute, fractional second and a
 * time-zone triple of sign, hours and minutes, parsing it from its lexical form and formatting it
 * back. The public constructor range-checks every field, while package code and the factory
 * methods fill fields directly through the empty constructor. add works field by field with
 * carries from seconds up to years, and withTimeZone uses it to shift a value to UTC. Comparison,
 * equality and hashing go through that normalization, and a zoned value compared with an unzoned
 * one may have no defined order. Conversion to and from java.util.Date goes through Calendar.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Immutable representation of the value of a xs:dateTime.
 */
public class DateTimeValue extends Value
{
    // CALENDAR --------------------------------------------------------------
    
    /**
     * Parses its argument according to the lexical representation of
     * the xs:dateTime type.
     */
    public static DateTimeValue parseDateTime(String value)
        throws InvalidDataException
    {
        // [-]CCYY-MM-DDThh:mm:ss[Z|+|-hh:mm]

        int[] tmpTZ = new int[3];

        // An empty string is rejected here, before charAt(0) below is read.
        int strLen = value.length();
        if (strLen == 0) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateTimeSyntax", value));
        }

        int p = 0;
        int q;

        boolean negative = false;

        // A leading '-' marks a negative year; p skips it so the digits parse as a positive number
        // that is then negated.
        if (value.charAt(p) == '-') {
            negative = true;
            ++p;
        }

        q = value.indexOf('-', p);
        // At least four characters must precede the next '-', which also rejects indexOf returning
        // -1; "2024-…" gives q=4 and passes, "24-…" gives q=2 and fails.
        if (q < p+4) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateTimeSyntax", value));
        }
        int year = DateTimeUtil.parseInt(value, p, q);
        if (negative) {
            year = -year;
        }

        p = q + 1;

        // The month must be exactly two characters followed by '-'; testing p + 2 < strLen first
        // keeps charAt in range.
        if (p + 2 < strLen && value.charAt(p + 2) == '-') {
            q = p + 2;
        } else {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateTimeSyntax", value));
        }
        int month = DateTimeUtil.parseInt(value, p, q);

        p = q + 1;

        // The day must be two characters followed by the 'T' separator.
        if (p + 2 < strLen && value.charAt(p + 2) == 'T') {
            q = p + 2;
        } else {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateTimeSyntax", value));
        }
        int day = DateTimeUtil.parseInt(value, p, q);

        p = q + 1;

        // The hour must be two characters followed by ':'.
        if (p + 2 < strLen && value.charAt(p + 2) == ':') {
            q = p + 2;
        } else {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateTimeSyntax", value));
        }
        int hour = DateTimeUtil.parseInt(value, p, q);

        p = q + 1;

        // The minute must be two characters followed by ':'.
        if (p + 2 < strLen && value.charAt(p + 2) == ':') {
            q = p + 2;
        } else {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateTimeSyntax", value));
        }
        int minute = DateTimeUtil.parseInt(value, p, q);

        p = q + 1;

        // parseTimeZone fills tmpTZ with sign, hour and minute of any trailing zone, and its
        // return value is used as the end of the seconds text.
        q = DateTimeUtil.parseTimeZone(value, p, tmpTZ);
        
        // The seconds must span at least two characters, such as "05" or "05.25".
        if (q < p+2) {
            // missing second
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateTimeSyntax", value));
        }
        double second = DateTimeUtil.parseDouble(value, p, q);
        
        // Range errors from the constructor, such as month 13 or February 30, are reported with
        // the same syntax error as lexical failures.
        try {
            return new DateTimeValue(year, month, day, 
                                     hour, minute, second, 
                                     tmpTZ[0], tmpTZ[1], tmpTZ[2]);
        } catch (IllegalArgumentException e) {
            // msg from e not interesting.
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                                           Msg.msg("dateTimeSyntax", value));
        }
    }
    
    // ------------------------------------------------------------------------
    
    DateTimeValue()
    {
        // Intentionally left empty.
    }
    
    /**
     * @exception IllegalArgumentException if some argument is invalid.
     * Year 0000 is not allowed.
     */
    public DateTimeValue(int year, int month, int day, 
                         int hour, int minute, double second,
                         int tzSign, int tzHour, int tzMinute)
    {
        // Only year zero is rejected; negative years are accepted.
        if (year == 0) {
            throw new IllegalArgumentException("no year 0000");
        }

        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("invalid month");
        }

        // The upper bound depends on both month and year through lastDayOfMonth, so February 29
        // passes only where that reports 29 days.
        if (day < 1 || day > DateTimeUtil.lastDayOfMonth(month, year)) {
            throw new IllegalArgumentException("invalid day");
        }
            
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("invalid hour");
        }

        if (minute < 0 || minute > 59) {
            throw new IllegalArgumentException("invalid minute");
        }

        // Up to 60 inclusive, so a leap second 60 is accepted but 60.5 is not.
        if (second < 0 || second > 60) {
            throw new IllegalArgumentException("invalid second");
        }

        // Even with sign 0, meaning no zone, the hour and minute must still be in range.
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

        // A "-00:00" zone is stored as "+00:00", so a zero offset has a single representation in
        // the fields.
        if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
            tzSign = +1;
        }

        // Each byte cast keeps its value because every field was range-checked above.
        this.year = year;
        this.month = (byte) month;
        this.day = (byte) day;
        this.hour = (byte) hour;
        this.minute = (byte) minute;
        this.second = second;
        this.tzSign = (byte) tzSign;
        this.tzHour = (byte) tzHour;
        this.tzMinute = (byte) tzMinute;
    }
    
    public int getYear() {
        return year;
    }

    /**
     * January = 1, February = 2, ...
     */
    public int getMonth() {
        return (int) month;
    }

    public int getDay() {
        return (int) day;
    }

    public int getHour() {
        return (int) hour;
    }

    public int getMinute() {
        return (int) minute;
    }

    /**
     * Returns the number of seconds (possibly fractional).
     */
    public double getSecond() {
        return second;
    }

    /**
     * Returns -1, 0 or +1.
     * 0 means local time line i.e. no time zone information.
     * +1 or -1 means remote time line.
     */
    public int getTimeZoneSign() {
        return (int) tzSign;
    }

    public int getTimeZoneHour() {
        return (int) tzHour;
    }

    public int getTimeZoneMinute() {
        return (int) tzMinute;
    }
    
    /**
     * If this date has no timezone information, the value 
     * returned is interpreted relative to the default timezone 
     * (of the default locale).
     */
    public Date toDate()
    {
        // Passing null selects the default zone in the overload.
        return toDate(null);
    }
    
    /**
     * If this date has no timezone information, the value 
     * returned is interpreted relative to the timeZone or, if
     * it is null, to the default timezone (of the default locale).
     */
    public Date toDate(TimeZone tz)
    {
        DateTimeValue dt; // never null.
        Calendar cal;
        
        // An unzoned value is read in tz or the default zone; a zoned value is first shifted to
        // UTC and read in a UTC calendar.
        if (tzSign == 0) {
            dt = this;
            
            if (tz == null) {
                tz = TimeZone.getDefault();
            }
            cal = Calendar.getInstance(tz);
        } else {
            // Normalized to UTC.
            dt = withNormalizedTimeZone();
            cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        
        // rint rounds to the nearest whole second, and ms is the signed remainder: 12.7 gives sd
        // 13 and ms -300, and the lenient default Calendar rolls 13 s minus 300 ms back to 12.700.
        double sd = Math.rint(dt.second);
        
        int ms = (int) Math.round(1000 * (dt.second - sd));
        int s = (int) sd;

        // Calendar months are zero-based, hence month - 1.
        cal.set(dt.year, dt.month - 1, dt.day,
                dt.hour, dt.minute, s);
        cal.set(Calendar.MILLISECOND, ms);

        return cal.getTime();
    }
    
    public static DateTimeValue fromDate(Date date)
    {
        return fromDate(date, false, null);
    }
    
    /**
     * Returns a DateTimeValue of date.
     * 
     * @param preferLocal if true, then the value returned has no 
     * timezone information i.e. it is "local" (using the conventional 
     * meaning of "local").
     * If preferLocal==false and preferTimeZone==null, then
     * the UTC timezone (GMT+00:00, not Z) is used.
     * @param preferTimeZone if not null, then this timezone is used.
     */
    public static DateTimeValue fromDate(Date date, boolean preferLocal, 
                                         TimeZone preferTimeZone)
    {
        // The zone is preferTimeZone if given, otherwise the default zone when preferLocal,
        // otherwise UTC.
        TimeZone tz = preferTimeZone;
        if (tz == null) {
            if (preferLocal) {
                tz = TimeZone.getDefault();
            } else {
                tz = TimeZone.getTimeZone("UTC");
            }
        }

        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(date);
        
        DateTimeValue dt = new DateTimeValue();

        dt.year = cal.get(Calendar.YEAR);
        dt.month =  (byte) (1 + cal.get(Calendar.MONTH)); // incompatible values
        dt.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
        dt.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        dt.minute = (byte) cal.get(Calendar.MINUTE);
        // Only millisecond precision survives from the Calendar.
        dt.second = cal.get(Calendar.SECOND) +
            (cal.get(Calendar.MILLISECOND) / 1000.0d);

        // With preferLocal the zone is dropped even when preferTimeZone was given, though the
        // fields were read in that zone.
        if (preferLocal) {
            dt.tzSign = 0;
            dt.tzHour = 0;
            dt.tzMinute = 0;
        } else {
            // The offset at that instant includes daylight saving; -18000000 ms gives sign -1, 5
            // hours, 0 minutes, and a zero offset gets sign +1 as the constructor would store it.
            int tzOffset = tz.getOffset(date.getTime());
            dt.tzSign = (byte) (tzOffset >= 0 ? +1 : -1);
            // The sign is kept in tzSign; hour and minute are magnitudes.
            int absOffset = Math.abs(tzOffset);
            dt.tzHour = (byte) (absOffset / 3600000);
            dt.tzMinute = (byte) ((absOffset % 3600000) / 60000);
        }
        
        return dt;
    }

    // TIME MANIPULATION -----------------------------------------------------
    
    /**
     * Returns this value if it has no timezone or is already in UTC;
     * otherwise returns this value converted to UTC.
     * 
     * This method allows to define an order between DateTimeValues of different
     * timelines.
     */
    public DateTimeValue withNormalizedTimeZone()
    {
        // No zone, or a zero offset, returns this unchanged; any other offset is converted by
        // withTimeZone.
        if (tzSign == 0 || (tzHour == 0 && tzMinute == 0)) {
            return this;
        } else {
            return withTimeZone(tzSign, tzHour, tzMinute);
        }
    }

    /**
     * Returns this value, taken as being in the given timezone,
     * converted to UTC.
     * @exception IllegalArgumentException if tzHour, tzMinute or tzSign 
     * invalid.
     */
    public DateTimeValue withTimeZone(int tzSign, int tzHour, int tzMinute)
    {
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
        
        // The offset becomes a duration that is negated for positive zones, since UTC equals local
        // time minus the offset: 10:00 at +02:00 adds -2 hours to give 08:00.
        DurationValue tzOffset = new DurationValue(0, 0, 0, 
                                                   tzHour, tzMinute,
                                                   0.0d);
        tzOffset.setNegative(tzSign == +1);
        
        // add returns a fresh object, so setting its zone fields below leaves this value
        // untouched.
        DateTimeValue dt = add(tzOffset);
        // The result is always marked +00:00.
        dt.tzSign = (byte) +1;
        dt.tzHour = (byte) 0;
        dt.tzMinute = (byte) 0;
        
        return dt;
    }

    /**
     * Returns a new DateTimeValue which is this value plus the given 
     * duration. This value is not modified.
     */
    public DateTimeValue add(DurationValue dv)
    {
        // The duration's single sign applies to every one of its components.
        int sign;
        if (dv.isNegative()) {
            sign = -1;
        } else {
            sign = +1;
        }

        DateTimeValue result = new DateTimeValue();

        int tmpMonth, tmpYear, resultMonth;
        // Months are wrapped into 1..12 with the year carried: month 11 plus 3 gives 14, so
        // resultMonth 2 and one extra year.
        tmpMonth = month + sign * dv.getMonth();
        resultMonth = modulo(tmpMonth, 1, 13);
        tmpYear = year + sign * dv.getYear() + quotient(tmpMonth, 1, 13);
    
        result.tzSign = tzSign;
        result.tzHour = tzHour;
        result.tzMinute = tzMinute;
    
        double d_tmpSeconds;
        int i_carry;
        // Floor division carries seconds: 50 + 15 = 65 gives carry 1 and second 5, while -5 gives
        // carry -1 and second 55.
        d_tmpSeconds = second + sign * dv.getSecond();
        i_carry = (int) fquotient(d_tmpSeconds, 60);
        result.second = d_tmpSeconds - (i_carry * 60);
    
        int tmpMinutes;
        tmpMinutes = minute + sign * dv.getMinute() + i_carry;
        // Minutes and hours carry the same way, with integer floor division.
        i_carry = quotient(tmpMinutes, 60);
        result.minute = (byte) (tmpMinutes - (i_carry * 60));
    
        int tmpHours;
        tmpHours = hour + sign * dv.getHour() + i_carry; 
        i_carry = quotient(tmpHours, 24);
        result.hour = (byte) (tmpHours - (i_carry * 24));
            
        // The start day is clamped to the target month before days are added, so January 31 plus
        // one month starts from February's last day.
        int maxDaysInMonth = maxDayInMonth(tmpYear, resultMonth);
        int dayTmp;
        if (day > maxDaysInMonth) {
            dayTmp = maxDaysInMonth;
        } else if (day < 1)  {
            dayTmp = 1;
        } else {
            dayTmp = day;
        }
        int tmpDays = dayTmp + (sign * dv.getDay()) + i_carry;
        
        // Add days
        while (true) {
            if (tmpDays < 1) {
                // resultMonth - 1 may be 0, which maxDayInMonth reads as December of the previous
                // year; March 0 becomes February 28 or 29.
                tmpDays += maxDayInMonth(tmpYear, resultMonth - 1);
                i_carry = -1;
            }
            else if (tmpDays <= (maxDaysInMonth = maxDayInMonth(tmpYear, resultMonth))) {
                result.day = (byte) tmpDays;
                break;
            }
            else {
                tmpDays -= maxDaysInMonth;
                i_carry = +1;
            }
        
            tmpMonth = resultMonth + i_carry;
            resultMonth = modulo(tmpMonth, 1, 13);
            tmpYear = tmpYear + quotient(tmpMonth, 1, 13);
        }
    
        result.month = (byte) resultMonth;
        result.year = tmpYear;
            
        return result;
    }
    
    /**
     * Floor division on doubles, so -5 / 60 gives -1 rather than 0.
     */
    private static final double fquotient(double a, double b) {
        return Math.floor(a/b);
    }
    
    private static final double fmodulo(double a, double b) {
        return a - Math.floor(a/b)*b;
    }
    
    // Integer division rounded towards negative infinity.
    private static final int quotient(int a, int n) {
        if (a < 0) {
            if (n < 0) {
                return (-a / -n);
            } else {
                // For negative a the dividend is pushed away from zero before dividing:
                // quotient(-1, 12) is -((1 + 11) / 12) = -1.
                return -((-a + n - 1) / n);
            }
        } else {
            if (n < 0) {
                return -((a + -n - 1) / -n);
            } else {
                return a / n;
            }
        }
    }

    private static final int modulo(int a, int n) {
        return a - quotient(a, n) * n;
    }

    /**
     * Shifts the range [min, max) to start at zero; quotient(0, 1, 13) is quotient(-1, 12) = -1.
     */
    private static final int quotient(int a, int min, int max) {
        return quotient (a - min, max - min);
    }

    /**
     * modulo(0, 1, 13) is modulo(-1, 12) + 1 = 11 + 1 = 12, which is December.
     */
    private static final int modulo(int a, int min, int max) {
        return modulo(a - min, max - min)+min;
    }
    
    // Month may be out of range; it is wrapped into [1, 12] and the year
    // adjusted accordingly.
    private static final int maxDayInMonth(int year, int month) {
        // Month 0 of 2021, for example, is read as December 2020.
        return DateTimeUtil.lastDayOfMonth(modulo(month, 1, 13),
                                           year + quotient(month, 1, 13));
    }

    // HIGHER-LEVEL COMPONENTS -----------------------------------------------
    
    public String toString()
    {
        // Prints the UTC-normalized form, so 10:00 at +02:00 prints as 08:00 with a zero offset,
        // while format prints the fields as stored.
        return withNormalizedTimeZone().format();
    }
    
    public String format()
    {
        StringBuilder sb = new StringBuilder();
        
        // The minus sign is written separately so the padding applies to the year's magnitude.
        if (year < 0) {
            sb.append('-');
            DateTimeUtil.appendPadded(-year, 4, sb);
        } else {
            DateTimeUtil.appendPadded(year, 4, sb);
        }
        sb.append('-');
        DateTimeUtil.appendPadded(month, 2, sb);
        sb.append('-');
        DateTimeUtil.appendPadded(day, 2, sb);
        sb.append('T');
        
        DateTimeUtil.appendPadded(hour, 2, sb);
        sb.append(':');
        DateTimeUtil.appendPadded(minute, 2, sb);
        sb.append(':');
        DateTimeUtil.appendPadded(second, 2, sb);
        
        DateTimeUtil.appendTimeZone(tzSign, tzHour, tzMinute, sb);
        
        return sb.toString();
    }
    
    public int hashCode()
    {
        // The hash uses the normalized fields, ignores the zone and truncates fractional seconds,
        // so values that compare equal across zones hash alike.
        DateTimeValue dt = withNormalizedTimeZone();
        
        return 0 ^ dt.year ^ dt.month ^ dt.day ^ dt.hour ^ 
            dt.minute ^ ((int) dt.second);
    }
    
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof DateTimeValue)) {
            return false;
        }
        
        DateTimeValue dt = (DateTimeValue) obj;
        
        // Equality means compareTo returned 0, so an indeterminate order (-2) is not equal.
        return compareTo(dt) == 0;
    }
    
    // Compare: -1, 0 or 1; or -2 if not defined.
    public int compareTo(Value v)
    {
        if (v == null || !(v instanceof DateTimeValue)) {
            return -2;
        }
        
        DateTimeValue dt = (DateTimeValue) v;
        
        // Identical zone fields put both values on the same timeline, so their raw fields compare
        // directly.
        if (tzSign == dt.tzSign && 
            tzHour == dt.tzHour && tzMinute == dt.tzMinute) {
            
            // Same timeline.
            return doCompare(this, dt);
        }
        
        DateTimeValue dt1 = withNormalizedTimeZone();
        DateTimeValue dt2 = dt.withNormalizedTimeZone();
        
        // After normalization, both unzoned or both UTC can be compared field by field.
        if ((dt1.tzSign == 0 && dt2.tzSign == 0) ||
            (dt1.tzSign != 0 && dt2.tzSign != 0)) {
            // same timeline after normalized timezone.
            return doCompare(dt1, dt2);
        }
        
        // The local value could be at any offset from -14:00 to +14:00; an order is returned only
        // when the UTC value lies outside that whole range: UTC 00:00 against local 20:00 on the
        // same day gives an earliest reading of 06:00, so -1.
        if (dt1.tzSign != 0 && dt2.tzSign == 0) {
            // UTC and local => the local value may be anywhere
            // from +14:00 to -14:00.
            if (doCompare(dt1, dt2.withTimeZone(+1, 14, 0)) == -1) {
                return -1;
            }
            // Local time plus 14 hours is the latest possible UTC reading of the local value.
            if (doCompare(dt1, dt2.withTimeZone(-1, 14, 0)) == +1) {
                return 1;
            }
        } else {
            // local and UTC => the local value may be anywhere
            // from -14:00 to +14:00.
            if (doCompare(dt1.withTimeZone(-1, 14, 0), dt2) == -1) {
                return -1;
            }
            if (doCompare(dt1.withTimeZone(+1, 14, 0), dt2) == +1) {
                return 1;
            }
        }
        
        // Indeterminate order.
        return -2;
    }
    
    /**
     * A plain field-by-field comparison that ignores the zone fields, so it is only meaningful for
     * two values on the same timeline.
     */
    private static final int doCompare(DateTimeValue dt1, DateTimeValue dt2)
    {
        if (dt1.year < dt2.year) { return -1; }
        if (dt1.year > dt2.year) { return +1; }
    
        if (dt1.month < dt2.month) { return -1; }
        if (dt1.month > dt2.month) { return +1; }

        if (dt1.day < dt2.day) { return -1; }
        if (dt1.day > dt2.day) { return +1; }

        if (dt1.hour < dt2.hour) { return -1; }
        if (dt1.hour > dt2.hour) { return +1; }

        if (dt1.minute < dt2.minute) { return -1; }
        if (dt1.minute > dt2.minute) { return +1; }

        if (dt1.second < dt2.second) { return -1; }
        if (dt1.second > dt2.second) { return +1; }
        
        return 0;
    }
    
    // CHARS -----------------------------------------------------------------
    
    int   year;    // !0
    byte  month;   // 1-12
    byte  day;     // 1-31

    byte  hour;    // 0-23
    byte  minute;  // 0-59
    double second; // 0-60
    
    byte tzSign; // 0 (no time zone), -1 or +1
    /**
     * Offset magnitudes, with the direction held in tzSign, so +05:30 is stored as 1, 5, 30.
     */
    byte tzHour;
    byte tzMinute;
}
