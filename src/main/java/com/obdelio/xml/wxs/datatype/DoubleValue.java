/*
 * Wraps a double parsed from text, with shared constants for NaN and both infinities. Infinities
 * print as INF and -INF, so toString output reads back through parseDouble.
 */
package com.obdelio.xml.wxs.datatype;

public class DoubleValue extends Value {

  public static final DoubleValue NaN = new DoubleValue(Double.NaN);

  public static final DoubleValue POSITIVE_INFINITY =
    new DoubleValue(Double.POSITIVE_INFINITY);

  public static final DoubleValue NEGATIVE_INFINITY =
    new DoubleValue(Double.NEGATIVE_INFINITY);
  
  public static DoubleValue parseDouble(String s)
    throws InvalidDataException {

    double d = 0;
    try {
      // Anything Java's own parser accepts is used directly; INF and -INF, which it rejects, are
      // matched only on this failure path.
      d = Double.parseDouble(s);
    } catch (Exception e) {
      if (s.equals("NaN")) {
	return NaN;
      } else if (s.equals("INF")) {
	return POSITIVE_INFINITY;
      } else if (s.equals("-INF")) {
	return NEGATIVE_INFINITY;
      }

      throw new InvalidDataException(
	"cvc-datatype-valid.1.2.1",
	Msg.msg("doubleSyntax", s));
    }

    return new DoubleValue(d);
  }

  // ---

  private final double number;

  public DoubleValue(double d) {
    this.number = d;
  }

  public double getDouble() {
    return number;
  }

  // ---

  public String toString() {
    if (number == Double.POSITIVE_INFINITY) {
      return "INF";
    } else if (number == Double.NEGATIVE_INFINITY) {
      return "-INF";
    }
    
    return Double.toString(number);
  }

  public int hashCode() {
    // Truncates toward zero, so 1.2 and 1.9 share a hash.
    return (int) number;
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof DoubleValue)) {
      return false;
    }

    DoubleValue v = (DoubleValue) obj;
    // Comparing with == means NaN never equals anything, itself included, while 0.0 and -0.0 are
    // equal.
    return (number == v.number);
  }
  
  public int compareTo(Value v) {
    // Values of any other type give -2, meaning the pair cannot be ordered.
    if (v == null || !(v instanceof DoubleValue)) {
      return -2;
    }

    DoubleValue dbl = (DoubleValue) v;
    // If either side is NaN, both tests are false and the result is 0.
    return (number < dbl.number) ? -1 :
      ((number > dbl.number) ? 1 : 0);
  }
}
