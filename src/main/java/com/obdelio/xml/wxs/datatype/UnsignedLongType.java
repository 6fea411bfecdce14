/*
 * Defines unsignedLong by adding an upper bound of 2^64 - 1 to NonNegativeIntegerType, held as a
 * BigInteger because it exceeds the range of long; readResolve maps a deserialized instance with
 * no base type back to BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public class UnsignedLongType extends NonNegativeIntegerType
{
    static public final UnsignedLongType BASE =
	new UnsignedLongType();

    protected UnsignedLongType()
    {
	facets |= 0x40;
	maxInclusive = new IntegerValue(new BigInteger("18446744073709551615"));
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    //--

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefix)
    {
        return "unsignedLong";
    }
}
