package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

/**
 * Represents the value of a numeric W3C schema data type.
 */
public abstract class NumericValue extends Value {
    public abstract BigDecimal toBigDecimal();

    // Object
    // ------------------------------------------------------------------------

    public boolean equals(Object obj) {
        // Equality goes through compareTo, so numbers of different classes are equal when their
        // values match. -2 for non-numeric never counts as equal. Subclass hashCodes must
        // therefore agree for equal numbers.
        return (obj != null && (obj instanceof NumericValue)) ?
            (compareTo((NumericValue) obj) == 0) : false;
    }
}
