/*
 * Defines nonNegativeInteger as an integer with minInclusive 0 and its own label.
 * PositiveIntegerType narrows it further.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class NonNegativeIntegerType extends IntegerType {
    public static final NonNegativeIntegerType BASE = new NonNegativeIntegerType();

    protected NonNegativeIntegerType() {
		facets |= 0x200;
		// The bound is an IntegerValue, so comparing it with parsed IntegerValues takes the direct
		// BigInteger path in compareTo.
		minInclusive = new IntegerValue(new BigInteger("0"));
    }

    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

    // DataTypeLabelProvider
    // ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
		return "nonNegativeInteger";
    }
}
