/*
 * Implements insert-after: it takes the nodes to insert and a reference node, which defaults to
 * the context node, and hands them to NodeUtil.insert with the flag set to false, where
 * insert-before sets it to true.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class InsertAfterCmd extends Command
{
    public InsertAfterCmd()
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
            args, ARG_SPEC, "insert-after", contextNode, exprContext, script);

        Node[] inserted = (Node[]) args[0];
        Node after = (Node) args[1];

        NodeUtil.insert(false, after, NodeUtil.getNodes(inserted));
    }

    /**
     * The nodes to insert have no default; the reference node falls back to the context node when
     * omitted.
     */
    private static final String[] ARG_SPEC = {
        "inserted", "Node*", null,
        "after", "Node", "(context node)"
    };
}
