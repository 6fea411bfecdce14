/*
 * Defines IDREFS as the built-in list type whose items are IDREFType.BASE, restricted to lists
 * with at least one item. The label is always IDREFS.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * The IDREFS datatype.
 */
public class IDREFSType extends ListType
{
    public static final IDREFSType BASE = new IDREFSType();

    protected IDREFSType()
    {
        super(IDREFType.BASE);

        // Enable the minLength facet.
        facets |= 2;
        // For a list type, minLength counts items, so an empty IDREFS list is invalid.
        minLength = 1;
    }

    private Object readResolve()
        throws ObjectStreamException
    {
        // The built-in type has no baseType and resolves to the shared BASE instance on
        // deserialization.
        return baseType == null ? BASE : this;
    }

    // -----------------------------------------------------------------------

    public String getDataTypeLabel(NamespaceToPrefixes n2p) 
    {
        return "IDREFS";
    }
}
