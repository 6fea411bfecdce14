/*
 * Wraps an XPath boolean. It converts to the string "true" or "false", the number 1.0 or 0.0, or a
 * Boolean object.
 */
package com.obdelio.xml.xpath;

public class BooleanVariant extends VariantBase
{
    private boolean value;

    public BooleanVariant(boolean value)
    {
        this.value = value;
    }

    public boolean isBoolean()
    {
        return true;
    }

    public String convertToString()
    {
        return value ? "true" : "false";
    }

    public double convertToNumber()
    {
        return value ? 1.0 : 0.0;
    }

    public boolean convertToBoolean()
    {
        return value;
    }

    public Object convertToObject()
    {
        return Boolean.valueOf(value);
    }

    public String toString()
    {
        return convertToString();
    }
}
