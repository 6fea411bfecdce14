/*
 * Wraps a float parsed from text, with shared NaN and infinity constants. Infinities print as INF
 * and -INF, so toString output parses back through parseFloat.
 */
package com.obdelio.xml.wxs.datatype;

public class FloatValue extends Value {

  public static final FloatValue NaN = new FloatValue(Float.NaN);  

  public static final FloatValue POSITIVE_INFINITY =
    new FloatValue(Float.POSITIVE_INFINITY);

  public static final FloatValue NEGATIVE_INFINITY =
    new FloatValue(Float.NEGATIVE_INFINITY);
  
  public static FloatValue parseFloat(String s)
    throws InvalidDataException {

    float f = 0;
    try {
      // Text that Java's float parser accepts is used directly; INF and -INF are recognized only
      // after it throws.
      f = Float.parseFloat(s);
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
	Msg.msg("floatSyntax", s));
    }

    return new FloatValue(f);
  }

  // ---

  private final float number;

  public FloatValue(float f) {
    this.number = f;
  }

  public float getFloat() {
    return number;
  }

  // ---

  public String toString() {
    if (number == Float.POSITIVE_INFINITY) {
      return "INF";
    } else if (number == Float.NEGATIVE_INFINITY) {
      return "-INF";
    }
    
    return Float.toString(number);
  }

  public int hashCode() {
    // Truncates toward zero, so 2.3 and 2.8 share a hash.
    return (int) number;
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof FloatValue)) {
      return false;
    }

    FloatValue v = (FloatValue) obj;
    // == makes NaN unequal to every value, itself included, and 0.0 equal to -0.0.
    return (number == v.number);
  }
  
  public int compareTo(Value v) {
    // Any other Value type gives -2, meaning the pair cannot be ordered.
    if (v == null || !(v instanceof FloatValue)) {
      return -2;
    }

    FloatValue flt = (FloatValue) v;
    // A NaN on either side makes both tests false and gives 0.
    return (number < flt.number) ? -1 :
      ((number > flt.number) ? 1 : 0);
  }
}
