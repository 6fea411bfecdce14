package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * Permissive implementation of a DataType. Accepts any String.<p>
 *
 * The Data instance returned by <code>parseData</code> supports method
 * <code>getString</code>. Thus a calling application may perform further data
 * type checking if required.
 */
public final class AnyDataType implements DataType
{
    /**
     * The single instance of this class.
     */
    public static final AnyDataType INSTANCE = new AnyDataType();

    // DataType impl.

    public String normalizeWhiteSpace(String string)
    {
        // No white space normalization: leading, trailing and inner spaces are kept.
        return string;
    }

    /**
     * Always returns an AnyData instance.
     */
    public Data parseData(String string, PrefixToNamespace ignoredNamespace,
                          UnparsedEntities ignoredEntities)
        throws DataFormatException
    {
        // Never throws; the namespace and entity arguments are not used.
        return new AnyData(string);
    }

    /**
     * Always false.
     */
    public boolean isContextDependentDataType()
    {
        return false;
    }

    /**
     * Always null.
     */
    public Data[] getEnumeratedValues()
    {
        // Null means that no list of allowed values exists.
        return null;
    }

    /**
     * Always null.
     */
    public String getDataTypeLabel(NamespaceToPrefixes ignoredNamespace)
    {
        return null;
    }
}
