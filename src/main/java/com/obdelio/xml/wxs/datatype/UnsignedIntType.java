/*
 * Defines unsignedInt on top of LongType, because its upper bound 4294967295 (2^32 - 1) does not
 * fit an int; readResolve keeps the BASE singleton after deserialization.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class UnsignedIntType extends LongType
{
    static public final UnsignedIntType BASE =
	new UnsignedIntType();

    protected UnsignedIntType()
    {
	facets |= 0x200;
	minInclusive = new LongValue(0L);

	facets |= 0x40;
	maxInclusive = new LongValue(4294967295L);
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    //--

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefix)
    {
        return "unsignedInt";
    }
}
