package com.obdelio.xml.validate;

/**
 * The type of an attribute.
 */
public interface AttributeType
{
    /**
     * The DataType to which values of this attribute must conform.
     */
    public DataType getAttributeDataType();

    /**
     * The default value of this attribute, or null if a value is not
     * defined.
     */
    public Data getAttributeDefaultValue();

    /**
     * The fixed value of this attribute, or null if a value is not defined.
     */
    public Data getAttributeFixedValue();
}
