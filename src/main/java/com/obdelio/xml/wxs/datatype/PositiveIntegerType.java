/*
 * Defines positiveInteger by raising nonNegativeInteger's lower bound from 0 to 1.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class PositiveIntegerType extends NonNegativeIntegerType {
    public static final PositiveIntegerType BASE = new PositiveIntegerType();

    protected PositiveIntegerType() {
		facets |= 0x200;
		// This runs after the parent constructor, so 1 replaces the 0 set there. A value of 0 then
		// falls below minInclusive.
		minInclusive = new IntegerValue(new BigInteger("1"));
    }

    /**
     * Deserializing the built-in type yields BASE. Derived instances, which have a baseType, are
     * kept.
     */
    private Object readResolve() throws ObjectStreamException {
        return baseType == null ? BASE : this;
    }

    // DataTypeLabelProvider
    // ------------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
		return "positiveInteger";
    }
}
