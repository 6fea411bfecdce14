package com.obdelio.xml.wxs.datatype;

import java.util.Arrays;

/**
 * Base of the values of the binary data types (hexBinary, base64Binary).
 */
public abstract class BinaryValue extends Value
{
    /**
     * The array is stored as given, not copied, so a change made to it later by the caller alters
     * this value and its hash code.
     */
    protected final byte[] bytes;

    protected BinaryValue(byte[] bytes)
    {
        this.bytes = bytes;
    }

    /**
     * Compares contents, not array identity, so two values parsed from different strings with the
     * same octets match.
     */
    protected boolean sameBytes(BinaryValue other)
    {
        return Arrays.equals(bytes, other.bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }

    /**
     * Returns the number of octets.
     */
    public int length()
    {
        return bytes.length;
    }
}
