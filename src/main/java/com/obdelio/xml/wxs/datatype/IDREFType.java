/*
 * Defines IDREF as an NCName-based type with a shared BASE instance and the fixed label IDREF.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * The IDREF datatype.
 */
public class IDREFType extends NCNameType
{
    public static final IDREFType BASE = new IDREFType();

    protected IDREFType()
    {}

    private Object readResolve()
        throws ObjectStreamException
    {
        // The built-in type, which has no baseType, deserializes back to the shared BASE instance.
        return baseType == null ? BASE : this;
    }

    // -----------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) 
    {
        return "IDREF";
    }
}
