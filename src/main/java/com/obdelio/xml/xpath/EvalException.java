package com.obdelio.xml.xpath;

/**
 * Thrown when an XPath expression cannot be evaluated.
 */
public class EvalException extends Exception
{
    public EvalException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause of this one.
     */
    public EvalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
