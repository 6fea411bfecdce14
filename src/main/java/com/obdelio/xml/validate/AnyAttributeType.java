package com.obdelio.xml.validate;

/**
 * AttributeType where AnyDataType is used for any attribute.
 */
public final class AnyAttributeType implements AttributeType
{
    /**
     * The single instance of this class.
     */
    public static final AnyAttributeType INSTANCE = new AnyAttributeType();

    // AttributeType impl.

    public DataType getAttributeDataType()
    {
        // Every attribute value parses, since AnyDataType accepts any string.
        return AnyDataType.INSTANCE;
    }

    /**
     * Always null.
     */
    public Data getAttributeDefaultValue()
    {
        return null;
    }

    /**
     * Always null.
     */
    public Data getAttributeFixedValue()
    {
        return null;
    }
}
