package com.obdelio.xml.save;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.CharEntities;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;

// A helper class for converting a Java Unicode string to a text or data string
// (which is XML markup sensitive) in a convenient form (either an ASCII string
// where all non-ASCII characters of the Java string are replaced by character
// references, i.e. &#...; and &#x...; strings, or a Unicode string).
final class TextHelper
{
    // -------------------------------------------------------------------------
    // Fields and constructor
    // -------------------------------------------------------------------------

    // Essential state =========================================================    

    public TextHelper()
    {
    }

    // Encoding ================================================================    

    // Lower-cased once set by setEncoding.
    // Never null.
    private String encoding = "UTF-8";

    // Set as follows:
    // if encoding == "utf-8", any Java String (always Unicode) is representable
    //   in this encoding => charMax == 0xffff  and encoder == null.
    // if encoding == "utf-16", any Java String (always Unicode) is representable
    //   in this encoding => charMax == 0xffff  and encoder == null.
    // Similarly for "utf-16be", "utf-16le".
    // if encoding == "iso-8859-1", only characters up to 0xff are
    //   representable in this encoding => charMax == 0xff  and
    //   encoder == null.    
    // if encoding == "us-ascii", only characters up to 0x7f are
    //   representable in this encoding => charMax == 0x7f  and encoder == null.
    // otherwise charMax == -1 and encoder != null.  
    private int charMax = 0xffff;
    /**
     * Set only for encodings outside the fixed list below, and in that case charMax is -1.
     * escapeXML relies on exactly one of charMax > 0 or encoder != null being true.
     */
    private CharsetEncoder encoder;

    // Initial value is "UTF-8".
    // Throws UnsupportedEncodingException when enc is not an encoding supported
    // by the Java platform.
    public void setEncoding(String enc)
        throws UnsupportedEncodingException
    {
        if (enc == null) {
            enc = "UTF-8";
        }

        // The fixed names below are compared with case-sensitive equals, so lower-casing lets
        // "UTF-8" or "Utf-8" match "utf-8".
        enc = enc.toLowerCase();
        this.encoding = enc;

        // Reset both fields first so nothing from the previous encoding survives. Each branch then
        // sets only the one it needs.
        this.charMax = -1;
        this.encoder = null;

        if ("utf-8".equals(enc) ||
            "utf-16".equals(enc) ||
            "utf-16be".equals(enc) ||
            "utf-16le".equals(enc)) {
            this.charMax = 0xffff;
        }
        else if ("iso-8859-1".equals(enc)) {
            this.charMax = 0xff;
        }
        else if ("us-ascii".equals(enc)) {
            this.charMax = 0x7f;
        }
        else {
            // Any other name takes this path, including aliases such as "utf8" or "latin1". Those
            // are then checked per character with canEncode instead of by charMax.
            try {
                Charset cs = Charset.forName(this.encoding);
                encoder = cs.newEncoder();
            }
            catch (Exception ex) {
                // Charset lookup failures, such as an illegal name or an unsupported charset, are
                // reported as the checked UnsupportedEncodingException declared by this method.
                throw new UnsupportedEncodingException(
                    ThrowableUtil.reason(ex));
            }
        }
    }

    // Not null.
    public String getEncoding()
    {
        return encoding;
    }

    // Character entities ======================================================

    // Optional. May be null.
    // Used when a Unicode character needs to be saved as an entity reference.    
    private CharEntities charEntities;

    // Optional.    
    public void setCharEntities(CharEntities charEntities)
    {
        this.charEntities = charEntities;
    }

    // May return null.    
    public CharEntities getCharEntities()
    {
        return charEntities;                
    }    

    // Characters saved as entity refs =========================================

    // Optional. May be null.
    // Set of additional Unicode characters that a caller wants to be saved as
    // entity refs (&name; or &#...; strings).
    private CharRange[] charsSavedAsEntityRefs;

    // Optional.    
    public void setCharsSavedAsEntityRefs(CharRange[] charRanges)
    {
        if (charRanges != null) {
            // An empty array is stored as null, so escapeXML needs to test only for null.
            if (charRanges.length == 0) {
                charRanges = null;
            }
            else {
                // The array is sorted in place and kept by reference, so the caller's array is
                // reordered and must not be changed afterwards.
                if (charRanges.length > 1) {
                    // Sort the ranges.
                    Arrays.sort(charRanges);
                }
            }
        }

        this.charsSavedAsEntityRefs = charRanges;
    }
    
    // May return null.
    public CharRange[] getCharsSavedAsEntityRefs()
    {
        return charsSavedAsEntityRefs;
    }

    // Preferred char refs =====================================================
    
    // True when hexadecimal character refs (&#x...; strings) are preferred to
    // decimal character refs (&#...; strings).
    // Default value is false.    
    private boolean preferHexaCharRefs;
    
    // Optional.    
    public void setPrefHexaCharRefs(boolean b)
    {
        preferHexaCharRefs = b;
    }
    
    public boolean getPrefHexaCharRefs()
    {
        return preferHexaCharRefs;
    }
    
    // -------------------------------------------------------------------------
    // Misc
    // -------------------------------------------------------------------------

    // Generate an XML string representing chars[start, start+len[ chars.
    // Escapes characters which are sensitive to XML markup, i.e. '<', '>', '&',
    // '"' (when escapeQuote is true). (This is required for attribute values
    // and better safe than sorry for data and text.)
    // Moreover, store char refs (&name; or &#...; strings) for all characters
    // which are not representable in the encoding.
    // Knows about character entities (see CharEntities) and prefers entity
    // references to numeric character references (when such an entity exists).
    public void escapeXML(boolean escapeQuote, char[] chars,
                          int start, int len, StringBuilder buffer)
    {
        // No bounds check is done here: start and len must lie inside chars. Each char is tested
        // alone, but a surrogate pair the encoding cannot hold is written as one reference.
        int end = start + len;

        for (int i = start; i < end; ++i) {
            char c = chars[i];

            switch (c) {
            case '<' :
                buffer.append("&lt;");
                break;
                
            case '>' :
                buffer.append("&gt;");
                break;
                
            case '&' :
                buffer.append("&amp;");
                break;

            case '"' :
                // The double quote is escaped only on request, and the apostrophe never is.
                // Attribute values built with escapeQuote must therefore be quoted with double
                // quotes.
                if (escapeQuote) {
                    buffer.append("&quot;");
                }
                else {
                    buffer.append(c);
                }
                break;

            default :
                boolean ok;

                // For example, with "iso-8859-1", 'é' (0xE9) is written as is, while '€' (0x20AC)
                // becomes a reference.
                if (charMax > 0) {
                    ok = (c <= charMax);
                }
                else { // encoder != null
                    ok = encoder.canEncode(c);
                }

                if (ok) {
                    // A representable character is still written as a reference when the caller
                    // listed it. A named entity wins over a numeric reference.
                    if (charsSavedAsEntityRefs != null &&
                        CharRange.contains(charsSavedAsEntityRefs, c)) {
                        String name;
                        
                        if (charEntities != null &&
                            (name = charEntities.getName(c)) != null) {
                            buffer.append('&');
                            buffer.append(name);
                            buffer.append(';');
                        }
                        else if (preferHexaCharRefs) {
                            buffer.append("&#x");
                            // The hexadecimal form is lower-case, e.g. 0xE9 gives "&#xe9;". The
                            // decimal form gives "&#233;".
                            buffer.append(Integer.toHexString(c));
                            buffer.append(';');                            
                        }
                        else {
                            buffer.append("&#");
                            buffer.append(Integer.toString(c));
                            buffer.append(';');
                        }
                    }
                    else {                    
                        buffer.append(c);
                    }
                }
                else {
                    // A character the encoding cannot hold is always written as a reference, so
                    // the output stays encodable.
                    String name;
                    int cp = c;
                    if (Character.isHighSurrogate(c) && i + 1 < end &&
                        Character.isLowSurrogate(chars[i + 1])) {
                        cp = Character.toCodePoint(c, chars[++i]);
                    }

                    if (charEntities != null &&
                        (name = charEntities.getName(c)) != null) {
                        buffer.append('&');
                        buffer.append(name);
                        buffer.append(';');                        
                    }
                    else if (preferHexaCharRefs) {
                        buffer.append("&#x");
                        buffer.append(Integer.toHexString(cp));
                        buffer.append(';');
                    }
                    else {                    
                        buffer.append("&#");
                        buffer.append(Integer.toString(cp));
                        buffer.append(';');
                    }
                }
                break;                
            }
        }
    }
}
