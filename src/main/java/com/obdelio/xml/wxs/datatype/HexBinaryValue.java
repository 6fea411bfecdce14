/*
 * Holds hexBinary bytes. Parsing and printing go through Base16, and equality compares bytes only
 * against another HexBinaryValue.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.Base16;

/**
 * Value corresponding to the hexBinary datatype.
 */
public class HexBinaryValue extends BinaryValue
{
    public static HexBinaryValue parseHexBinary(String s)
        throws InvalidDataException
    {
        byte[] bytes = Base16.decode(s);

        // A null result from Base16.decode is treated as undecodable text and reported as a syntax
        // error.
        if(bytes == null) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("hexBinarySyntax", s));
        }

        return new HexBinaryValue(bytes);
    }

    public HexBinaryValue(byte[] bytes)
    {
        super(bytes);
    }

    public String toString()
    {
        return Base16.encode(bytes);
    }

    public boolean equals(Object other)
    {
        if(other == null || !(other instanceof HexBinaryValue)) {
            return false;
        }

        // Byte content is compared through sameBytes, once the type check above has passed.
        return sameBytes((HexBinaryValue) other);
    }
}
