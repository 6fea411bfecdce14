/*
 * Implements the delete-key script command: it reads a key name and a key value from the parsed
 * arguments and asks the expression context to delete that key. It only has an effect when the
 * expression context is a ScriptingSupport.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;

final class DeleteKeyCmd extends Command
{
    public DeleteKeyCmd()
    {
    }

    ///////////////////////////////////////////////////////////////////////
    // Command

    public void executeCommand(
        Object[] args, XNode contextNode,
        ExprContext exprContext,
        Script script, Console extension)
        throws IllegalArgumentException
    {
        args = parseArguments(
            args, ARG_SPEC, "delete-key", contextNode, exprContext, script);

        Name keyName =  (Name) args[0];
        String keyValue = (String) args[1];

        // With any other ExprContext the command does nothing and raises no error.
        if (exprContext instanceof ScriptingSupport) {
            ScriptingSupport xed = (ScriptingSupport) exprContext;
            xed.deleteKey(keyName, keyValue);
        }
    }

    /**
     * Triples of argument name, type and default text, read by parseArguments; the key value falls
     * back to the "(null value)" default.
     */
    private static final String[] ARG_SPEC = {
        "key_name", "Name", null,
        "key_value", "String", "(null value)",
    };
}
