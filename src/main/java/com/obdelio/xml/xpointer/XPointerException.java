package com.obdelio.xml.xpointer;

/**
 * Reports an XPointer which cannot be parsed or evaluated.
 */
public final class XPointerException extends Exception
{
    /**
     * A checked exception: callers of parse and findNodes must handle it.
     */
    public XPointerException(String message)
    {
        super(message);
    }
}
