/*
 * Defines the built-in gMonthDay datatype as one shared BASE instance. Lexical text is handed to
 * GMonthDayValue.parseGMonthDay, the supported facets are reported as a fixed bit set, and the
 * label is always gMonthDay, whatever prefix mapping is passed.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * The gMonthDay datatype.
 */
public class GMonthDayType extends NonStringType
{
    public static final GMonthDayType BASE = new GMonthDayType();

    protected GMonthDayType()
    {}

    private Object readResolve()
        throws ObjectStreamException
    {
        // The built-in type has no baseType, so on deserialization it is replaced by the shared
        // BASE instance. Derived types, which have a baseType, are kept as read.
        return baseType == null ? BASE : this;
    }

    // -----------------------------------------------------------------------

    public int getSupportedFacets()
    {
        // Bit set of the supported facets.
        return 1016;
    }

    protected Value doParse(String data, PrefixToNamespace p2n,
                            UnparsedEntities ue)
        throws InvalidDataException
    {
        return GMonthDayValue.parseGMonthDay(data);
    }

    // -----------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
        return "gMonthDay";
    }
}
