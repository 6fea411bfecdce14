/*
 * Checked exception carrying only a message, declared by the makeCallExpr methods that compile
 * function calls.
 */
package com.obdelio.xml.xpath;

public class ParseException extends Exception
{
    public ParseException(String message)
    {
        super(message);
    }
}
