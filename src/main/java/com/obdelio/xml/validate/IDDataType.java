package com.obdelio.xml.validate;

/**
 * A data type for ID values.
 */
public interface IDDataType extends DataType
{
    /* A marker interface. */
}
