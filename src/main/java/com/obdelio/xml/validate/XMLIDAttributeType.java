/*
 * Attribute type whose values use IDDataTypeImpl and that has neither a default nor a fixed value;
 * INSTANCE is the shared one.
 */
package com.obdelio.xml.validate;

public final class XMLIDAttributeType implements AttributeType
{
	public static final XMLIDAttributeType INSTANCE =
		new XMLIDAttributeType();

	public XMLIDAttributeType()
	{
	}

	public DataType getAttributeDataType()
	{
		return IDDataTypeImpl.INSTANCE;
	}

	public Data getAttributeDefaultValue()
	{
		return null;
	}

	public Data getAttributeFixedValue()
	{
		return null;
	}
}
