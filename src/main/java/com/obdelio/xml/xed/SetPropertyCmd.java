/*
 * Implements set-property, which stores a string value as a named property on a node that defaults
 * to the context node. parseArguments checks and types the arguments, and the node's putProperty
 * does the work.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;

final class SetPropertyCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "name",  "Name",    null,
        "value", "String",  null,
        "node",  "Node",    "(context node)",
    };

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext evalCtx, Script scriptCtx, 
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(args, ARG_SPEC, 
            "set-property", contextNode, evalCtx, scriptCtx);

        // The casts follow ARG_SPEC order: name, value, node.
        Name name = (Name) arguments[0];
        String value = (String) arguments[1];
        Node node = (Node) arguments[2];

        node.putProperty(name, value);
    }
}
