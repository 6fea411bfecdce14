/*
 * Wraps a Java string as an XPath string value; it converts to a boolean by emptiness, and to an
 * Object as the string itself.
 */
package com.obdelio.xml.xpath;

public class StringVariant extends VariantBase
{
    private String value;

    public StringVariant(String value)
    {
        this.value = value;
    }

    public boolean isString()
    {
        return true;
    }

    public String convertToString()
    {
        return value;
    }

    public boolean convertToBoolean()
    {
        // Only the empty string is false, so "0" and "false" are both true.
        return (value.length() > 0);
    }

    public Object convertToObject()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }
}
