/*
 * Implements insert-into: it adds the given nodes as children of an element or document, either at
 * the start or, by default, at the end. Any other target node type is rejected with an
 * IllegalArgumentException naming the expected Element|Document.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class InsertIntoCmd extends Command
{
    public InsertIntoCmd()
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
            args, ARG_SPEC, "insert-into", contextNode, exprContext, script);

        Node[] inserted = (Node[]) args[0];
        // Unboxed from the parsed Boolean; the "false" default applies when the argument is
        // omitted.
        boolean first = (Boolean) args[1];
        Node into = (Node) args[2];

        Tree tree = null;

        switch (into.getType()) {
        case DOCUMENT: // Fall through.
        case ELEMENT:
            tree = (Tree) into;
            break;
        default:
            break;
        }

        if (tree == null) {
            throw new IllegalArgumentException(
                Msg.msg("cannotEvaluateArgAs", 
                        "insert-into", "into", "Element|Document"));
        }

        // With first the reference is the current first child; otherwise it is null. For an empty
        // target the first child is also null, so both settings behave the same there.
        NodeUtil.insertBefore(
            tree, (first) ? tree.getFirstChild() : null, 
            NodeUtil.getNodes(inserted));
    }

    private static final String[] ARG_SPEC = {
        "inserted", "Node*", null,
        "first", "Boolean", "false",
        "into", "Node", "(context node)"
    };
}
