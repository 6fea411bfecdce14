package com.obdelio.xml.xpath;

/**
 * Thrown by {@link ExprParser} when it finds a token which is not allowed
 * at this place of the expression.
 */
public class UnexpectedTokenException extends ParseException
{
    /**
     * A subclass of ParseException, so handlers of ParseException also catch it.
     */
    public UnexpectedTokenException(String message)
    {
        super(message);
    }
}
