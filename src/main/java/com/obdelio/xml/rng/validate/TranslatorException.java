/*
 * Checked exception that carries a message, or none through the protected constructor.
 */
package com.obdelio.xml.rng.validate;

class TranslatorException extends Exception
{
    public TranslatorException(String message)
    {
        super(message);
    }

    protected TranslatorException()
    {
        super();
    }
}
