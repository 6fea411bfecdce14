/*
 * Enumerates the XHTML variants an output document can target and maps each one to a text form and
 * to DOCTYPE identifiers. fromString parses a name without regard to case and accepts a few
 * aliases. toString gives a spelling that fromString accepts back for every constant. getPublicId
 * and getSystemId give identifiers for the four DTD-based variants and null for V5_0.
 */
package com.obdelio.w2x.docx.toxhtml;

public enum XHTMLVersion
{
    /**
     * Preserve downward compatibility with HTML 4.01.
     */
    V1_0_Transitional,

    /**
     * Purify XHTML 1.0 by eliminating all such deprecated presentation
     * elements and attributes.
     */
    V1_0_Strict,

    /**
     * Frameset DTD is like the Transitional DTD except that &lt;body&gt;
     * is replaced by &lt;frameset&gt;.
     */
    V1_0_Frameset,

    V1_1,

    V5_0;

    // ---------------------------------------------------------------------
    // static methods
    // ---------------------------------------------------------------------

    public static XHTMLVersion fromString(String s)
    {
        // Matching ignores case, so "1.0_STRICT" and "1.0_strict" both give V1_0_Strict.
        // "1.0_loose" and "1" are aliases for V1_0_Transitional, and "5" is an alias for V5_0. A
        // null or unrecognized string returns null instead of throwing, so callers must check the
        // result.
        if ("1.0_transitional".equalsIgnoreCase(s)
            || "1.0_loose".equalsIgnoreCase(s)
            || "1".equalsIgnoreCase(s)) {
            return V1_0_Transitional;
        } else if ("1.0_strict".equalsIgnoreCase(s)) {
            return V1_0_Strict;
        } else if ("1.0_frameset".equalsIgnoreCase(s)) {
            return V1_0_Frameset;
        } else if ("1.1".equalsIgnoreCase(s)) {
            return V1_1;
        } else if ("5.0".equalsIgnoreCase(s) || "5".equalsIgnoreCase(s)) {
            return V5_0;
        } else {
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // methods
    // ---------------------------------------------------------------------

    @Override
    public String toString()
    {
        switch (this) {
        case V1_0_Transitional:
            return "1.0_Transitional";
        case V1_0_Strict:
            return "1.0_Strict";
        case V1_0_Frameset:
            return "1.0_Frameset";
        case V1_1:
            return "1.1";
        case V5_0:
            return "5.0";
        // Every constant has a case above, so this branch is only reached if a constant is added
        // without a matching case here.
        default:
            return "???";
        }
    }

    /**
     * Returns the public identifier used in the DOCTYPE. V5_0 falls to the default and gets null,
     * so a caller writing a DOCTYPE has to handle that variant on its own.
     */
    public String getPublicId()
    {
        switch (this) {
        case V1_0_Transitional:
            return "-//W3C//DTD XHTML 1.0 Transitional//EN";
        case V1_0_Strict:
            return "-//W3C//DTD XHTML 1.0 Strict//EN";
        case V1_0_Frameset:
            return "-//W3C//DTD XHTML 1.0 Frameset//EN";
        case V1_1:
            return "-//W3C//DTD XHTML 1.1//EN";
        default:
            return null;
        }
    }

    /**
     * Covers the same four variants as getPublicId and also returns null for V5_0, so the two
     * identifiers are either both present or both absent.
     */
    public String getSystemId()
    {
        switch (this) {
        case V1_0_Transitional:
            return "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";
        case V1_0_Strict:
            return "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd";
        case V1_0_Frameset:
            return "http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd";
        case V1_1:
            return "http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd";
        default:
            return null;
        }
    }
}
