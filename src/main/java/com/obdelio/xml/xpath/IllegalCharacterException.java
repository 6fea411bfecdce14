package com.obdelio.xml.xpath;

/**
 * Thrown by {@link ExprParser} when it finds a character which cannot
 * start any XPath token.
 */
public class IllegalCharacterException extends ParseException
{
    /**
     * Only the message is kept; no position is stored.
     */
    public IllegalCharacterException(String message)
    {
        super(message);
    }
}
