/*
 * Deletes the nodes given as its one optional argument, or the context node when none is given.
 * Ordinary nodes and attributes are handled differently, and documents and other kinds are
 * skipped.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class DeleteCmd extends Command
{
    // [xnodes='.']
    private static final String[] ARG_SPEC = {
        "xnodes", "XNode*", CONTEXT_NODE
    };

    public void executeCommand(Object[] args, XNode parent, ExprContext ctx,
                               Script script, Console console)
        throws IllegalArgumentException
    {
        Object[] o = parseArguments(args, ARG_SPEC, "delete", parent, ctx, script);

        XNode[] xnodes = (XNode[]) o[0];

        for (XNode xnode : xnodes) {
            switch (xnode.type()) {
            case COMMENT:
            case PROCESSING_INSTRUCTION:
            case TEXT:
            case ELEMENT:
            case DOCUMENT_TYPE_DECLARATION:
                NodeUtil.delete((Node) xnode); // not Node.delete()
                break;
            case ATTRIBUTE:
                {
                    Attribute attr = (Attribute) xnode;
                    // Attributes go through their owning element's removeAttribute by name rather
                    // than NodeUtil.delete.
                    attr.element.removeAttribute(attr.name);
                }
                break;
            default:
                // Document, etc.
                break;
            }
        }
    }
}
