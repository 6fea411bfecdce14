/*
 * Represents a signed duration as non-negative year, month, day, hour and minute counts plus
 * fractional seconds, with the sign kept in its own flag. parseDuration scans left to right, finds
 * each designator letter with indexOf, moves a cursor past it and writes fields directly, while
 * the public setters enforce non-negativity for other callers. Ordering is partial: compareTo
 * reduces same-kind durations to seconds or months, and otherwise adds both durations to four
 * fixed reference date-times, returning -2 when those results disagree. equals and hashCode follow
 * compareTo, so P1D equals PT24H.
 */
package com.obdelio.xml.wxs.datatype;

public class DurationValue extends Value {

  private boolean negative;
  private int year;
  private int month;
  private int day;
  private int hour;
  private int minute;
  private double second;
  
  public static DurationValue parseDuration(String s)
    throws InvalidDataException {

    int len = s.length();
    // A string of one character or less cannot hold 'P' and a component.
    if (len <= 1) {
      throw new InvalidDataException(
	"cvc-datatype-valid.1.2.1",
	Msg.msg("durationSyntax", s));
    }

    DurationValue v = new DurationValue();

    int p = 0;
    
    // 1. Optional '-' sign.
    if (s.charAt(p) == '-') {
      v.negative = true;
      ++p;
    }

    // At least two characters must follow the 'P' after any sign, so "P1" and "-P5" fail here
    // while "P1D" passes.
    if (p+2 >= len || s.charAt(p) != 'P') {
      throw new InvalidDataException(
	"cvc-datatype-valid.1.2.1",
	Msg.msg("durationSyntax", s));
    }
    ++p;

    boolean has_date = false;
    boolean has_time = false;

    // t is searched once over the whole string and also decides which 'M' means months.
    int t = s.indexOf('T');
    int p2;

    // 2. Y component.
    p2 = s.indexOf('Y', p);
    // p2 > p requires at least one character between the cursor and the letter; a missing letter
    // gives -1 and the component is skipped.
    if (p2 > p) {
      v.year = DateTimeUtil.parseNonNegativeInt(s, p, p2);
      has_date = true;
      p = p2 + 1;
    }

    // 3. M component.
    p2 = s.indexOf('M', p);
    // In "P1Y2MT3M", the first 'M' at index 4 comes before 'T' at 5, so it sets month 2; the later
    // 'M' is read as minutes below.
    if (p2 > p) {
      // Ambiguity between 'M' of "months" and 'M' of "minutes".
      // If 'T' exists, 'M' of "months" must appear before it.
      if (t < 0 || p2 < t) {
	v.month = DateTimeUtil.parseNonNegativeInt(s, p, p2);
	has_date = true;
	p = p2 + 1;
      }
    }

    // 4. D component.
    p2 = s.indexOf('D', p);
    if (p2 > p) {
      v.day = DateTimeUtil.parseNonNegativeInt(s, p, p2);
      has_date = true;
      p = p2 + 1;
    }

    // Any 'T' must sit exactly at the cursor after the date part and be followed by at least one
    // time component; otherwise has_time stays false and parsing fails, as with "P1DT".
    if (t >= 0) {
      // 5. T.
      if (t == p) {
	++p;
	// 6. T H component.
	p2 = s.indexOf('H', p);
	if (p2 > p) {
	  v.hour = DateTimeUtil.parseNonNegativeInt(s, p, p2);
	  has_time = true;
	  p = p2 + 1;
	}
	// 7. T M component.
	p2 = s.indexOf('M', p);
	if (p2 > p) {
	  v.minute = DateTimeUtil.parseNonNegativeInt(s, p, p2);
	  has_time = true;
	  p = p2 + 1;
	}
	// 8. T S component.
	p2 = s.indexOf('S', p);
	if (p2 > p) {
	  v.second = DateTimeUtil.parseNonNegativeDouble(s, p, p2);
	  has_time = true;
	  p = p2 + 1;
	}
      }

      if (!has_time) {
	throw new InvalidDataException(
	  "cvc-datatype-valid.1.2.1",
	  Msg.msg("durationSyntax", s));
      }
    }
    
    // Nothing must follow the last component.
    if (p != len || (!has_date && !has_time)) {
      // Trailing text, as in "P1DX", leaves p short of len, and a string with no component at all
      // also ends here.
      throw new InvalidDataException(
	"cvc-datatype-valid.1.2.1",
	Msg.msg("durationSyntax", s));
    }
	
    return v;
  }

  // ---

  public DurationValue() {
  }

  /**
   * Goes through the setters, so any negative component throws IllegalArgumentException; the sign
   * starts positive and is set separately.
   */
  public DurationValue(int year, int month, int day,
		       int hour, int minute, double second) {
    setYear(year);
    setMonth(month);
    setDay(day);

    setHour(hour);
    setMinute(minute);
    setSecond(second);
  }

  public void setNegative(boolean negative) {
    this.negative = negative;
  }

  public boolean isNegative() {
    return negative;
  }

  public void setYear(int year) {
    if (year < 0) {
      throw new IllegalArgumentException("negative year component");
    }

    this.year = year;
  }
  
  public int getYear() {
    return year;
  }

  public void setMonth(int month) {
    if (month < 0) {
      throw new IllegalArgumentException("negative month component");
    }

    this.month = month;
  }
  
  public int getMonth() {
    return month;
  }

  public void setDay(int day) {
    if (day < 0) {
      throw new IllegalArgumentException("negative day component");
    }

    this.day = day;
  }
  
  public int getDay() {
    return day;
  }

  public void setHour(int hour) {
    if (hour < 0) {
      throw new IllegalArgumentException("negative hour component");
    }

    this.hour = hour;
  }
  
  public int getHour() {
    return hour;
  }

  public void setMinute(int minute) {
    if (minute < 0) {
      throw new IllegalArgumentException("negative minute component");
    }

    this.minute = minute;
  }
  
  public int getMinute() {
    return minute;
  }

  public void setSecond(double second) {
    if (second < 0) {
      throw new IllegalArgumentException("negative second component");
    }

    this.second = second;
  }
  
  public double getSecond() {
    return second;
  }

  // ---

  public String toString() {
    // A zero duration prints as PT0S whatever the sign flag holds.
    if (year == 0 && month == 0 &&
	day == 0 && hour == 0 &&
	minute == 0 && second == 0.0) {
      // Special case.
      return "PT0S";
    }
    
    StringBuilder b = new StringBuilder();

    if (negative) {
      b.append('-');
    }
    b.append('P');
    
    if (year > 0) {
      b.append(year);
      b.append('Y');
    }

    if (month > 0) {
      b.append(month);
      b.append('M');
    }

    if (day > 0) {
      b.append(day);
      b.append('D');
    }

    // 'T' is written only when a time component is non-zero, so P1D stays "P1D".
    if (hour > 0 || minute > 0 || second > 0.0) {
      b.append('T');

      if (hour > 0) {
	b.append(hour);
	b.append('H');
      }

      if (minute > 0) {
	b.append(minute);
	b.append('M');
      }

      if (second > 0.0) {
	b.append(DateTimeUtil.formatSeconds(second));
	b.append('S');
      }
    }
    
    return b.toString();
  }

  /**
   * Fixed starting date-times for mixed durations: compareTo adds both durations to each of them
   * and requires all four results to agree.
   */
  private static final DateTimeValue[] dateTimes = new DateTimeValue[] {
    new DateTimeValue(1696, 9, 1, 0, 0, 0.0, 1, 0, 0),
    new DateTimeValue(1697, 2, 1, 0, 0, 0.0, 1, 0, 0),
    new DateTimeValue(1903, 3, 1, 0, 0, 0.0, 1, 0, 0),
    new DateTimeValue(1903, 7, 1, 0, 0, 0.0, 1, 0, 0) };
  
  /**
   * Month-based durations hash to -1 minus the month total (P1Y2M gives -15), and day/time ones
   * hash to 1 plus whole seconds (PT1M gives 61), which keeps the two ranges apart. A mix of both
   * returns 0, and the sign is ignored.
   */
  public int hashCode() {
    int code = 1;
    
    if (year > 0 || month > 0) {
      if (day > 0 || hour > 0 || minute > 0 || second > 0.0) {
	// indeterminate value can't be used in hashing.
	return 0;
      }

      code = -1;
      code -= (year * 12 + month);
    } else {
      code += day * 24*3600 + hour * 3600 + minute * 60 + (int) second;
    }

    return code;
  }
  
  /**
   * Equality is compareTo == 0, so equal lengths written differently, such as P1D and PT24H, are
   * equal, while unordered pairs (-2) are not.
   */
  public boolean equals(Object obj) {
    return (obj != null &&
	    obj instanceof DurationValue &&
	    compareTo((DurationValue) obj) == 0);
  }
  
  public int compareTo(Value v) {
    if (v == null || !(v instanceof DurationValue)) {
      return -2;
    }

    int result = -2;
    DurationValue dur = (DurationValue) v;

    // When neither side has years or months, both reduce to signed seconds; P1D and PT24H both
    // give 86400.
    if (year <= 0 && month <= 0 &&
	dur.year <= 0 && dur.month <= 0) {
      double n1 = day * 24*3600 + hour * 3600 + minute * 60 + second;
      if (negative) {
	n1 = -n1;
      }
      
      double n2 = dur.day * 24*3600 + dur.hour * 3600 + dur.minute * 60 + dur.second;
      if (dur.negative) {
	n2 = -n2;
      }
      
      result = (n1 < n2) ? -1 :
	((n1 > n2) ? 1 : 0);
    } else if (day <= 0 && hour <= 0 && minute <= 0 && second <= 0.0 &&
	       dur.day <= 0 && dur.hour <= 0 && dur.minute <= 0 && dur.second <= 0.0) {
      // When both sides have only years and months, they compare as signed month totals, so P1Y
      // equals P12M.
      long n1 = year * 12 + month;
      if (negative) {
	n1 = -n1;
      }

      long n2 = dur.year * 12 + dur.month;
      if (dur.negative) {
	n2 = -n2;
      }
      
      result = (n1 < n2) ? -1 :
	((n1 > n2) ? 1 : 0);
    } else if (negative == dur.negative &&
	       year == dur.year &&
	       month == dur.month &&
	       day == dur.day &&
	       hour == dur.hour &&
	       minute == dur.minute &&
	       second == dur.second) {
      // Identical fields and sign compare equal without the reference-date test.
      result = 0;
    } else {
      // Otherwise each reference date-time plus each duration is compared; any result outside
      // -1..1, or two results that differ, leaves the pair unordered (-2).
      for (int i = 0; i < dateTimes.length; ++i) {
	DateTimeValue dateTime = dateTimes[i];
	int r = dateTime.add(this).compareTo(dateTime.add(dur));
	switch (r) {
	case -1:
	case 0:
	case 1:
	  break;

	default:
	  return -2;
	}

	// The first reference fixes the expected result, and later ones must match it.
	if (result == -2) {
	  result = r;
	} else if (r != result) {
	  return -2;
	}
      }
    }

    return result;
  }
}
