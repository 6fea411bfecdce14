/*
 * Variant wrapping any Java object, which may be null; it converts to a string through toString
 * and to a boolean by a null test.
 */
package com.obdelio.xml.xpath;

public class ObjectVariant extends VariantBase
{
    protected Object obj;

    public ObjectVariant(Object obj)
    {
        this.obj = obj;
    }

    public Object convertToObject()
    {
        return obj;
    }

    public String convertToString()
    {
        // A null object converts to the empty string.
        if (obj == null) {
            return "";
        }

        return obj.toString();
    }

    public boolean convertToBoolean()
    {
        // Any non-null object is true, even one whose string form is empty.
        return (obj != null);
    }

    /**
     * Debug form: the literal null, or the class name followed by the object's string in brackets,
     * such as java.lang.Integer[5].
     */
    public String toString()
    {
        if (obj == null) {
            return "null";

        } else {
            StringBuilder buf = new StringBuilder();
            buf.append(obj.getClass().getName());
            buf.append('[');
            buf.append(obj.toString());
            buf.append(']');
            return buf.toString();
        }
    }
}
