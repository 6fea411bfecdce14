/*
 * Wraps a double as an XPath number value; string and boolean conversions are delegated to
 * Converter, and toString gives the same text as convertToString.
 */
package com.obdelio.xml.xpath;

public class NumberVariant extends VariantBase
{
    private double value;

    public NumberVariant(double value)
    {
        this.value = value;
    }

    public boolean isNumber()
    {
        return true;
    }

    public String convertToString()
    {
        return Converter.toString(value);
    }

    public double convertToNumber()
    {
        return value;
    }

    public boolean convertToBoolean()
    {
        return Converter.toBoolean(value);
    }

    public Object convertToObject()
    {
        // Boxed as a Double, which is the form a Java extension function receives through
        // convertToObject.
        return Double.valueOf(value);
    }

    public String toString()
    {
        return Converter.toString(value);
    }
}
