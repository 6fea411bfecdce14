/*
 * Defines nonPositiveInteger as an integer with maxInclusive 0 and its own label.
 * NegativeIntegerType narrows it further.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class NonPositiveIntegerType extends IntegerType {
    public static final NonPositiveIntegerType BASE = new NonPositiveIntegerType();

    protected NonPositiveIntegerType() {
		facets |= 0x40;
		// The bound is an IntegerValue, so comparing it with parsed IntegerValues takes the direct
		// BigInteger path in compareTo.
		maxInclusive = new IntegerValue(new BigInteger("0"));
    }

    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

    // DataTypeLabelProvider
    // ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
		return "nonPositiveInteger";
    }
}
