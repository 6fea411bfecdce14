/*
 * Holds an integer of any size as a BigInteger. It parses text, converts to BigDecimal with scale
 * 0, and compares directly against other IntegerValues and through BigDecimal against other
 * numeric kinds.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;
import java.math.BigInteger;

public class IntegerValue extends NumericValue {
    private final BigInteger number;

    public static IntegerValue parseInteger(String s) throws InvalidDataException {
        // A leading "+" is removed first, so "+7" parses as 7.
        if (s.length() > 0 && s.charAt(0) == '+')
            s = s.substring(1);

        BigInteger number;
        try {
            number = new BigInteger(s);
        } catch(Exception e) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("integerSyntax", s));
        }
        return new IntegerValue(number);
    }

    public IntegerValue(BigInteger number) {
        this.number = number;
    }

    public BigInteger getBigInteger() {
        return number;
    }

    // NumericValue
    // ------------------------------------------------------------------------

    public BigDecimal toBigDecimal() {
        // Scale 0 keeps the value an exact whole number, so 12 becomes 12, not 12.0.
        return new BigDecimal(number, 0);
    }

    // Value
    // ------------------------------------------------------------------------

    public String toString() {
        return number.toString();
    }

    public int hashCode() {
        // intValue keeps the low 32 bits, so values in the int range hash the same as the equal
        // IntValue or LongValue.
        return number.intValue();
    }

    // Comparable
    // ------------------------------------------------------------------------

    public int compareTo(Value value) {
        // -2 means incomparable.
        if (value == null || !(value instanceof NumericValue))
            return -2;

        if (value instanceof IntegerValue) {
            BigInteger number2 = ((IntegerValue) value).number;
            return this.number.compareTo(number2);
        }
        // Other numeric kinds compare exactly as BigDecimals, where 3 and 3.00 compare as equal.
        return this.toBigDecimal().compareTo(((NumericValue) value).toBigDecimal());
    }

    // NumericValue
    // ------------------------------------------------------------------------

    public int totalDigits() {
        // Taking abs first drops the sign, so -120 becomes "120", which is 3 digits.
        return number.abs().toString().length();
    }

    public int fractionDigits() {
        return 0;
    }
}
