/*
 * Defines the xs:date type: doParse hands the already-trimmed text to DateValue.parseDate,
 * getDataTypeLabel names it "date", and BASE is the shared canonical instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * Parser for the xs:date primitive data type.
 */
public class DateType extends NonStringType
{
    /**
     * Canonical instance of the xs:date type.
     */
    public static final DateType BASE = new DateType();
    
    protected DateType()
    {
        // Intentionally left empty.
    }
    
    private Object readResolve()
        throws ObjectStreamException
    {
        // On deserialization an instance without a base type is replaced by BASE, which keeps one
        // canonical instance; derived instances stay as read.
        if (baseType == null) {
            // Canonical instance.
            return BASE;
        } else {
            return this;
        }
    }
    
    public int getSupportedFacets()
    {
        return 1016;
    }

    protected Value doParse(String trimmed, PrefixToNamespace context,
                            UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        return DateValue.parseDate(trimmed);
    }
    
    public String getDataTypeLabel(NamespaceToPrefixes context) {
        return "date";
    }
}
