/*
 * Parses decimal literals made of an optional sign, digits and at most one point into a
 * BigDecimal-backed NumericValue, and prints them in a canonical form that always has a point and
 * at least one fraction digit. parseDecimal runs checkString before BigDecimal, so forms
 * BigDecimal would accept, such as exponents, are rejected. totalDigits and fractionDigits count
 * characters of that canonical string rather than reading the BigDecimal's scale. Comparison is
 * numeric against any NumericValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

public class DecimalValue extends NumericValue {

  public static DecimalValue parseDecimal(String s)
    throws InvalidDataException {

    // d stays null when checkString rejects the text or anything inside the try throws, including
    // a null string failing inside checkString; both cases reach the InvalidDataException below.
    BigDecimal d = null;
    try {
      if (checkString(s)) {
	d = new BigDecimal(s);
      }
    } catch (Exception ignored) {
    }
    
    if (d != null) {
      return new DecimalValue(d);
    } else {
      throw new InvalidDataException(
	"cvc-datatype-valid.1.2.1",
	Msg.msg("decimalSyntax", s));
    }
  }

  /**
   * Walks the string once: an optional sign, an optional leading point, then digits or points with
   * at most one point overall. It accepts "+.5" and "5.", and rejects "", "-", "-.", "1.2.3" and
   * "1e5".
   */
  private final static boolean checkString(String s) {
    int len = s.length();
    if (len == 0) {
      return false;
    }

    int i = 0;
    // Sign.
    switch (s.charAt(i)) {
    case '-':
    case '+':
      // A sign with nothing after it is not a number.
      if (++i == len) {
	return false;
      }
      break;

    default:
      break;
    }

    // Leading decimal point.
    boolean point_seen = false;
    if (s.charAt(i) == '.') {
      point_seen = true;
      if (++i == len) {
	return false;
      }
    }

    // Digits with at most one decimal point.
    for (;;) {
      switch (s.charAt(i)) {
      case '.':
	if (point_seen) {
	  return false;
	}
	point_seen = true;
	break;

      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
	break;

      default:
	return false;
      }

      if (++i == len) {
	break;
      }
    }
    
    return true;
  }

  // ---

  private final BigDecimal decimal;

  public DecimalValue(BigDecimal d) {
    this.decimal = d;
  }

  public BigDecimal getBigDecimal() {
    return decimal;
  }

  // ---
  
  public BigDecimal toBigDecimal() {
    return decimal;
  }

  /**
   * Trims trailing fraction zeros but keeps one, and appends ".0" when there is no point. For
   * example, "12.500" gives "12.5", "3.00" gives "3.0" and "100" gives "100.0".
   */
  public String toString() {
    String s = decimal.toPlainString();
    // Must contain at least 1 decimal point and 1 digit to the right.
    int len = s.length();
    // nzeros counts the trailing '0' characters, and ndigits ends up as the number of characters
    // after the point.
    int nzeros = 0;
    int ndigits = 0;
    int i = len-1;
    for (; i >= 0; --i) {
      if (s.charAt(i) == '0') {
	++nzeros;
	++ndigits;
      } else {
	break;
      }
    }

    boolean has_dot = false;
    for (; i >= 0; --i) {
      if (s.charAt(i) == '.') {
	has_dot = true;
	break;
      }
      ++ndigits;
    }

    // Without a point, the trailing zeros belong to the integer part and are kept.
    if (!has_dot) {
      return s + ".0";
    }

    if (nzeros == ndigits) {
      // At least one zero must be left after the decimal point.
      --nzeros;
    }

    if (nzeros > 0) {
      return s.substring(0, len-nzeros);
    }

    return s;
  }

  /**
   * intValue truncates, so values that differ only after the point, such as 1.2 and 1.5, share the
   * hash 1.
   */
  public int hashCode() {
    return decimal.intValue();
  }
  
  public int compareTo(Value v) {
    if (v == null || !(v instanceof NumericValue)) {
      return -2;
    }

    // BigDecimal.compareTo ignores scale, so 2.50 and 2.5 compare as 0.
    return decimal.compareTo(((NumericValue) v).toBigDecimal());
  }

  public int totalDigits() {
    // Counts characters minus sign, point and a lone leading zero, e.g. "-12.5" gives 3.
    String s = toString();
    int nchars = s.length();
    if (s.charAt(0) == '-') {
      --nchars;
    }

    // The canonical "100.0" made from 100 drops the point and its zero: 5 - 2 = 3.
    if (s.endsWith(".0")) {
      // Decimal point and trailing "0".
      nchars -= 2;
    } else {
      // A decimal point.
      --nchars;
      if (s.startsWith("0.") || s.startsWith("-0.")) {
	// Leading zero of the integer part.
	--nchars;
      }
    }

    return nchars;
  }

  /**
   * Relies on toString always containing a point, so the backward scan always stops there; "12.5"
   * gives 1.
   */
  public int fractionDigits() {
    String s = toString();
    if (s.endsWith(".0")) {
      // No fractional part.
      return 0;
    }

    int ndigits = 0;
    for (int i = s.length()-1; i >= 0; --i) {
      if (s.charAt(i) == '.') {
	break;
      }
      ++ndigits;
    }
    
    return ndigits;
  }
}
