package com.obdelio.xml.wxs.datatype;

/**
 * The value of a string-derived data type.
 */
public final class StringValue extends Value
{
    private final String string;

    public StringValue(String string)
    {
        this.string = string;
    }

    /**
     * Returns the number of characters (not UTF-16 units) of this string.
     */
    public int length()
    {
        // A supplementary character counts once, though it takes two chars; the length facets use
        // this count.
        return string.codePointCount(0, string.length());
    }

    public String toString()
    {
        return string;
    }

    public int hashCode()
    {
        return string.hashCode();
    }

    public boolean equals(Object other)
    {
        // Equal only to another StringValue, never to a value of a different class holding the
        // same text.
        return (other instanceof StringValue) &&
            string.equals(((StringValue) other).string);
    }
}
