/*
 * Holds a long value. It parses text with an optional plus sign, compares directly against other
 * LongValues and through BigDecimal against other numeric kinds, and counts digits for totalDigits
 * checks.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

public class LongValue extends NumericValue {
    private final long number;

    public static LongValue parseLong(String s) throws InvalidDataException {
        // The plus sign is stripped, so "+9" gives 9.
        if (s.length() > 0 && s.charAt(0) == '+')
            s = s.substring(1);

        long number;
        try {
            number = Long.parseLong(s);
        } catch(Exception e) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("longSyntax", s));
        }
        return new LongValue(number);
    }

    public LongValue(long number) {
        this.number = number;
    }

    public long getLong() {
        return number;
    }

    // NumericValue
    // ------------------------------------------------------------------------

    public BigDecimal toBigDecimal() {
        return new BigDecimal(Long.toString(number));
    }

    // Value
    // ------------------------------------------------------------------------

    public String toString() {
        return Long.toString(number);
    }

    public int hashCode() {
        // The cast keeps the low 32 bits, so values in the int range hash the same as the equal
        // IntValue or IntegerValue.
        return (int) number;
    }

    // Comparable
    // ------------------------------------------------------------------------

    public int compareTo(Value value) {
        // -2 means incomparable.
        if (value == null || !(value instanceof NumericValue))
            return -2;

        if (value instanceof LongValue) {
            long number2 = ((LongValue) value).number;
            // Explicit less-than and greater-than tests are used rather than subtraction, which
            // could overflow for longs that are far apart.
            return (this.number < number2) ? -1 :
                ((this.number > number2) ? 1 : 0);
        } else {
            // Mixed numeric kinds compare exactly as BigDecimals.
            return this.toBigDecimal().
                compareTo(((NumericValue) value).toBigDecimal());
        }
    }

    // NumericValue
    // ------------------------------------------------------------------------

    public int totalDigits() {
        // Subtracts one character for a minus sign. So -123 gives 4 - 1 = 3, and Long.MIN_VALUE,
        // which Math.abs cannot negate, gives 20 - 1 = 19.
        return Long.toString(number).length() - (number < 0 ? 1 : 0);
    }

    public int fractionDigits() {
        return 0;
    }
}
