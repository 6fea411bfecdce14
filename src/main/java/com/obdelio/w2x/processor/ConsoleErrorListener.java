package com.obdelio.w2x.processor;

import com.obdelio.util.Console;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Reports the warnings and errors of an XSLT engine on a console. Fatal errors are not reported:
 * they are thrown.
 */
public final class ConsoleErrorListener implements ErrorListener
{
    private final Console console;

    public ConsoleErrorListener(Console console)
    {
        this.console = console;
    }

    @Override
    public void warning(TransformerException te)
        throws TransformerException
    {
        console.showMessage(te.getMessageAndLocation(), Console.MessageType.WARNING);
    }

    @Override
    public void error(TransformerException te)
        throws TransformerException
    {
        // Returning instead of throwing lets the engine go on after a recoverable error.
        console.showMessage(te.getMessageAndLocation(), Console.MessageType.ERROR);
    }

    @Override
    public void fatalError(TransformerException te)
        throws TransformerException
    {
        // Rethrowing stops the transformation and hands the exception to the caller instead of
        // only showing it.
        throw te;
    }
}
