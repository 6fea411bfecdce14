/*
 * Defines unsignedShort on top of IntType with IntValue bounds 0 and 65535, because 65535 exceeds
 * the range of short; readResolve restores the BASE singleton on deserialization.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class UnsignedShortType extends IntType
{
    static public final UnsignedShortType BASE =
	new UnsignedShortType();

    protected UnsignedShortType()
    {
	facets |= 0x200;
	minInclusive = new IntValue(0);

	facets |= 0x40;
	maxInclusive = new IntValue(65535);
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    //--

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefix)
    {
        return "unsignedShort";
    }
}
