/*
 * Implements update-key, which records a key value for a node (the context node by default)
 * through the evaluation context's key support.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;

final class UpdateKeyCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "key_name", "Name", null,
        "key_value", "String", null,
        "keyed_node", "XNode", "(context node)",
    };

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext evalCtx, Script scriptCtx, 
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(args, ARG_SPEC, 
            "update-key", contextNode, evalCtx, scriptCtx);

        Name keyName = (Name) arguments[0];
        String keyValue = (String) arguments[1];
        XNode keyedNode = (XNode) arguments[2];

        // When the evaluation context is not a ScriptingSupport, the arguments are still parsed
        // but the command has no effect.
        if (evalCtx instanceof ScriptingSupport) {
            ScriptingSupport ctx = 
                (ScriptingSupport) evalCtx;
            ctx.updateKey(keyName, keyValue, keyedNode);
        }
    }
}
