/*
 * Implements insert-before: it takes the nodes to insert and a reference node, which defaults to
 * the context node, and hands them to NodeUtil.insert with the flag set to true, where
 * insert-after sets it to false.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class InsertBeforeCmd extends Command
{
    public InsertBeforeCmd()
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
            args, ARG_SPEC, "insert-before", contextNode, exprContext, script);

        Node[] inserted = (Node[]) args[0];
        Node before = (Node) args[1];

        NodeUtil.insert(true, before, NodeUtil.getNodes(inserted));
    }

    /**
     * The nodes to insert have no default; the reference node falls back to the context node when
     * omitted.
     */
    private static final String[] ARG_SPEC = {
        "inserted", "Node*", null,
        "before", "Node", "(context node)"
    };
}
