package com.obdelio.util;

import java.util.HexFormat;

/**
 * Base16 (hexadecimal) decoding and encoding.
 */
public final class Base16
{
    private Base16()
    {
    }

    /**
     * Decodes a string of hexadecimal digit pairs, in upper or lower case.
     * Returns null on malformed input.
     */
    public static byte[] decode(String s)
    {
        try {
            // An odd length or a non-hex digit gives null. A null string is not caught and throws.
            return HexFormat.of().parseHex(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Encodes bytes as upper-case hexadecimal digit pairs.
     */
    public static String encode(byte[] bytes)
    {
        // For example, the bytes 0x0A, 0xFF give "0AFF".
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
