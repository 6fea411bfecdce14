package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * Parser for the xs:dateTime primitive data type.
 */
public class DateTimeType extends NonStringType
{
    /**
     * Canonical instance of the xs:dateTime type.
     */
    public static final DateTimeType BASE = new DateTimeType();
    
    protected DateTimeType()
    {
        // Intentionally left empty.
    }
    
    /**
     * An instance with no baseType is replaced by BASE, and others are returned as read.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        // Keeps BASE the only root instance after deserialization, which the identity test in
        // sameRootType depends on.
        return (baseType == null) ? BASE : this;
    }
    
    public int getSupportedFacets()
    {
        // 1016 is 0x3F8: pattern, enumeration, whiteSpace and the four bounds (8 + 16 + 32 + 64 +
        // 128 + 256 + 512); no length or digits facets.
        return 1016;
    }

    protected Value doParse(String trimmed, PrefixToNamespace context,
                            UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        return DateTimeValue.parseDateTime(trimmed);
    }
    
    public String getDataTypeLabel(NamespaceToPrefixes context) {
        return "dateTime";
    }
}
