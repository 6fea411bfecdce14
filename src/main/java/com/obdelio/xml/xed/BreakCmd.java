/*
 * Implements break by always throwing ForEachException with true, where the continue command
 * passes false.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class BreakCmd extends Command
{
    public void executeCommand(Object[] args, XNode parent, ExprContext ctx,
                               Script script, Console console)
        throws ForEachException
    {
        throw new ForEachException(true);
    }
}
