/*
 * Defines negativeInteger by narrowing nonPositiveInteger's upper bound from 0 to -1. Parsing
 * stays with the integer type.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class NegativeIntegerType extends NonPositiveIntegerType {
    public static final NegativeIntegerType BASE = new NegativeIntegerType();

    protected NegativeIntegerType() {
        facets |= 0x40;
        // This runs after the NonPositiveIntegerType constructor, so -1 replaces the 0 set there.
        // A value of 0 is then above maxInclusive.
        maxInclusive = new IntegerValue(new BigInteger("-1"));
    }

    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

    // DataTypeLabelProvider
    // ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
		return "negativeInteger";
    }
}
