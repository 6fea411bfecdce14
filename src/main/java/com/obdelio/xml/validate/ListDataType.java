package com.obdelio.xml.validate;

/**
 * A component that represents a list data type.
 */
public interface ListDataType extends DataType
{
    /**
     * Marks a list length with no bound.
     */
    public static final int LENGTH_UNBOUNDED = -1;

    /**
     * Gets the data type of the items of this list data type.
     */ 
    public DataType getItemDataType();

    public int getListMinLength();

    public int getListMaxLength();
}
