/*
 * Defines the xs:decimal type: doParse hands the already-trimmed text to
 * DecimalValue.parseDecimal, getDataTypeLabel names it "decimal", and BASE is the shared canonical
 * instance.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * Parser for the xs:decimal primitive data type.
 */
public class DecimalType extends NonStringType
{
    /**
     * Canonical instance of the xs:decimal type.
     */
    public static final DecimalType BASE = new DecimalType();
    
    protected DecimalType()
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
        return 4088;
    }

    protected Value doParse(String trimmed, PrefixToNamespace context,
                            UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        return DecimalValue.parseDecimal(trimmed);
    }
    
    public String getDataTypeLabel(NamespaceToPrefixes context) {
        return "decimal";
    }
}
