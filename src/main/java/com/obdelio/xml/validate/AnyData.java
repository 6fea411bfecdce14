package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * Data holding a plain String value.
 */
public final class AnyData implements Data
{
    public AnyData(String string)
    {
        this.string = string;
    }

    public String getString()
    {
        return string;
    }

    // Data impl.

    public String formatData(NamespaceToPrefixes namespace)
    {
        // The namespace map is ignored and the constructor's string is returned unchanged.
        return string;
    }

    /**
     * The String value specified to the constructor.
     */
    private String string;
}
