/*
 * Holds an int value as a Java int. parseInt turns lexical text into a value. Comparisons with
 * another IntValue use the ints directly, and comparisons with any other NumericValue use exact
 * BigDecimal arithmetic.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

public class IntValue extends NumericValue {
    private final int number;

    public static IntValue parseInt(String s) throws InvalidDataException {
        // A leading plus sign is dropped before Integer.parseInt, so "+42" gives 42.
        if (s.length() > 0 && s.charAt(0) == '+')
            s = s.substring(1);

        int number;
        try {
            number = Integer.parseInt(s);
        } catch(Exception e) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("intSyntax", s));
        }
        return new IntValue(number);
    }

    public IntValue(int number) {
        this.number = number;
    }

    public int getInt() {
        return number;
    }

    // NumericValue
    // ------------------------------------------------------------------------

    public BigDecimal toBigDecimal() {
        return new BigDecimal(Integer.toString(number));
    }

    // Value
    // ------------------------------------------------------------------------

    public String toString() {
        return Integer.toString(number);
    }

    public int hashCode() {
        // For values in the int range this equals the hash that IntegerValue and LongValue give
        // the same number, which matters because NumericValue.equals treats those as equal.
        return number;
    }

    // Comparable
    // ------------------------------------------------------------------------

    public int compareTo(Value value) {
        // -2 means incomparable.
        if (value == null || !(value instanceof NumericValue))
            return -2;

        if (value instanceof IntValue) {
            int number2 = ((IntValue) value).number;
            return (this.number < number2) ? -1 :
                ((this.number > number2) ? 1 : 0);
        } else {
            // Mixed kinds compare as BigDecimals. BigDecimal.compareTo ignores scale, so 5 and 5.0
            // compare as 0.
            return this.toBigDecimal().
                compareTo(((NumericValue) value).toBigDecimal());
        }
    }

    // NumericValue
    // ------------------------------------------------------------------------

    public int totalDigits() {
        // Widening to long before Math.abs matters, because Math.abs(Integer.MIN_VALUE) stays
        // negative as an int. The long path gives "2147483648", which is 10 digits.
        return Long.toString(Math.abs((long) number)).length();
    }

    public int fractionDigits() {
        return 0;
    }
}
