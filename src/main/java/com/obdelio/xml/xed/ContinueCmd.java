/*
 * Implements continue by always throwing ForEachException with false, where the break command
 * passes true.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class ContinueCmd extends Command
{
    public void executeCommand(Object[] args, XNode parent, ExprContext ctx,
                               Script script, Console console)
        throws ForEachException
    {
        throw new ForEachException(false);
    }
}
