/*
 * Defines XML Schema unsignedByte as ShortType restricted to 0 through 255, with the bounds stored
 * as ShortValue; readResolve replaces a deserialized instance that has no base type with the
 * shared BASE.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class UnsignedByteType extends ShortType
{
    static public final UnsignedByteType BASE =
	new UnsignedByteType();

    protected UnsignedByteType()
    {
	facets |= 0x200;
	minInclusive = new ShortValue((short) 0);

	facets |= 0x40;
	maxInclusive = new ShortValue((short) 255);
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    //--

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefix)
    {
        return "unsignedByte";
    }
}
