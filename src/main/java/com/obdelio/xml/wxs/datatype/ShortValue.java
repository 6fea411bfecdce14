package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

/**
 * A short value.
 */
public class ShortValue extends NumericValue
{
  // Static ---------------------------------------------------------

  public static ShortValue parseShort(String literal)
    throws InvalidDataException
  {
    // Strip a leading '+' sign before parsing.
    if (literal.length() > 0 && literal.charAt(0) == '+') {
      // Short.parseShort accepts a leading '+' itself, so stripping it keeps "+" and "++5"
      // rejected only by the parser.
      literal = literal.substring(1);
    }

    short n;
    try {
      // Values outside -32768..32767 make the parser throw, for example "40000", and the error is
      // reported as bad syntax.
      n = Short.parseShort(literal);
    } catch (Exception e) {
      throw new InvalidDataException("cvc-datatype-valid.1.2.1",
        Msg.msg("shortSyntax", literal));
    }

    return new ShortValue(n);
  }

  // Instance -------------------------------------------------------

  private final short number;

  public ShortValue(short number)
  {
    super();
    this.number = number;
  }

  // Public ---------------------------------------------------------

  public short getShort() {
    return number;
  }

  public BigDecimal toBigDecimal() {
    // The BigDecimal is built from the decimal text, so the value is exact.
    return new BigDecimal(Short.toString(number));
  }

  public String toString() {
    return Short.toString(number);
  }

  public int hashCode() {
    return number;
  }

  public int compareTo(Value value)
  {
    // -2 means that the values are not comparable.
    if (value == null || !(value instanceof NumericValue)) {
      // -2 tells callers the values are not comparable; no exception is thrown.
      return -2;
    }

    if (value instanceof ShortValue) {
      short n = ((ShortValue) value).number;

      return (number < n) ? -1 : ((number > n) ? 1 : 0);
    } else {
      // When the other value is a different numeric type, the comparison is made through
      // BigDecimal, so 5 equals 5.0.
      return toBigDecimal().compareTo(((NumericValue) value).toBigDecimal());
    }
  }

  // NumericValue ---------------------------------------------------

  public int totalDigits() {
    // The count excludes a minus sign, so -123 gives 3.
    return Integer.toString(Math.abs((int) number)).length();
  }

  public int fractionDigits()
  {
    // short is an integer type without fractional part.
    return 0;
  }
}
