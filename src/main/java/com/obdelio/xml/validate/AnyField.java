package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * Special Field that matches any name.
 */
public final class AnyField implements Field
{
    /**
     * The single instance of this class.
     */
    public static final AnyField INSTANCE = new AnyField();

    // Field impl.

    /**
     * Always returns null.
     */
    public Name getFieldName()
    {
        // No single name applies; getFieldNameClass describes what matches.
        return null;
    }

    /**
     * Always returns AnyNameClass.INSTANCE.
     */
    public NameClass getFieldNameClass()
    {
        return AnyNameClass.INSTANCE;
    }

    /**
     * Always returns "*".
     */
    public String getFieldLabel(boolean showReferences,
                                NamespaceToPrefixes namespace)
    {
        // Same label whatever the arguments.
        return "*";
    }
}
