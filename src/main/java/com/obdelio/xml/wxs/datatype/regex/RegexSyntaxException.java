package com.obdelio.xml.wxs.datatype.regex;

/**
 * Signals that a W3C XML Schema regular expression is invalid.
 */
public class RegexSyntaxException extends Exception
{
    public RegexSyntaxException(String message)
    {
        // Carries only a message; no cause is kept.
        super(message);
    }
}
