/*
 * Represents a day of the month with zone fields by embedding it in a DateTimeValue whose year,
 * month and time are pinned to fixed values, so comparison, hashing, equality and Date conversion
 * all reuse DateTimeValue. parseGDay checks the "---" prefix, locates the zone suffix and requires
 * exactly two day characters before it. The public constructor validates the day and zone fields
 * and folds a negative zero offset into a positive one. fromDate pins the same fields, so values
 * built either way agree on them.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

public class GDayValue extends Value {

  private final DateTimeValue dateTime;
  
  public static GDayValue parseGDay(String s)
    throws InvalidDataException {

    // 1. Leading '---' (3 hypen-minus characters).
    int[] tzFields = new int[3];
    if (!s.startsWith("---")) {
      throw new InvalidDataException(
	"cvc-datatype-valid.1.2.1",
	Msg.msg("gDaySyntax", s));
    }

    // The day digits start after '---'.
    int p = 3;

    // 3. Time Zone.
    p = DateTimeUtil.parseTimeZone(s, p, tzFields);

    // 2. DD, 2 digits.
    if (p != 3+2) {
      // The position returned by parseTimeZone is taken as the end of the day digits, so exactly
      // two characters must lie between "---" and it.
      throw new InvalidDataException(
	"cvc-datatype-valid.1.2.1",
	Msg.msg("gDaySyntax", s));
    }
    // Reads the characters at positions 3 and 4; tzFields was filled by parseTimeZone above.
    int day = DateTimeUtil.parseInt(s, 3, p);

    try {
      return new GDayValue(day,
			   tzFields[0], tzFields[1], tzFields[2]);
    } catch (IllegalArgumentException e) {
      // Range errors from the constructor, such as day 00, become the same syntax error as
      // malformed text.
      throw new InvalidDataException(
	"cvc-datatype-valid.1.2.1",
	Msg.msg("gDaySyntax", s));
    }
  }

  // ---

  public GDayValue(int day, int tzSign, int tzHour, int tzMinute) {
    this.dateTime = new DateTimeValue();
    // Pinned year, month and time mean two values differ only in their day and zone fields, and
    // the day is checked against this fixed month.
    dateTime.year = 1980;
    dateTime.month = 1;
    dateTime.hour = 0;
    dateTime.minute = 0;
    dateTime.second = 0.0;

    if (day < 1 || day > DateTimeUtil.lastDayOfMonth(dateTime.month, dateTime.year)) {
      throw new IllegalArgumentException("invalid day");
    }
    switch (tzSign) {
    case -1:
    case 0:
    case 1:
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

    // A -00:00 offset is stored with sign 1, so both spellings of a zero offset produce the same
    // fields.
    if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
      tzSign = 1;
    }

    // The checks above keep tzHour and tzMinute within a byte and the day at most the fixed
    // month's last day.
    dateTime.day = (byte) day;
    dateTime.tzSign = (byte) tzSign;
    dateTime.tzHour = (byte) tzHour;
    dateTime.tzMinute = (byte) tzMinute;
  }
  
  /**
   * Wraps an already built DateTimeValue without validation; only fromDate uses it.
   */
  private GDayValue(DateTimeValue dateTime) {
    this.dateTime = dateTime;
  }

  public DateTimeValue getDateTime() {
    return dateTime;
  }

  public Date toDate() {
    return toDate(null);
  }
  
  public Date toDate(TimeZone defaultTimeZone) {
    return dateTime.toDate(defaultTimeZone);
  }
  
  public static GDayValue fromDate(Date d) {
    return fromDate(d, false, null);
  }
  
  public static GDayValue fromDate(Date date,
				   boolean useUTCTime,
				   TimeZone defaultTimeZone) {
    DateTimeValue dateTime = DateTimeValue.fromDate(date,
						    useUTCTime,
						    defaultTimeZone);
    // Overwrites the converted date and time with the same pinned values the public constructor
    // uses, keeping the day and zone fields from DateTimeValue.fromDate.
    dateTime.year = 1980;
    dateTime.month = 1;
    dateTime.hour = 0;
    dateTime.minute = 0;
    dateTime.second = 0.0;

    return new GDayValue(dateTime);
  }

  // ---

  public String toString() {
    StringBuilder b = new StringBuilder();

    b.append("---");
    // The day is padded to two digits, so 5 prints as "---05" before the zone suffix.
    DateTimeUtil.appendPadded(dateTime.day, 2, b);
    DateTimeUtil.appendTimeZone(dateTime.tzSign, dateTime.tzHour, dateTime.tzMinute,
				b);
    return b.toString();
  }

  public int hashCode() {
    return dateTime.hashCode();
  }
  
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof GDayValue)) {
      return false;
    }

    GDayValue v = (GDayValue) obj;
    return dateTime.equals(v.dateTime);
  }
  
  /**
   * Delegates to DateTimeValue; any other Value type gives -2.
   */
  public int compareTo(Value v) {
    if (v == null || !(v instanceof GDayValue)) {
      return -2;
    }

    GDayValue gDay = (GDayValue) v;
    return dateTime.compareTo(gDay.dateTime);
  }
}
