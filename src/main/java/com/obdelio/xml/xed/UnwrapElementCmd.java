/*
 * Implements unwrap-element, which replaces an element with its own children in their original
 * order. An element without a parent is left untouched.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class UnwrapElementCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "element", "Element", "(context node)",
    };

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext evalCtx, Script scriptCtx, 
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(args, ARG_SPEC, 
            "unwrap-element", contextNode, evalCtx, scriptCtx);

        Element element = (Element) arguments[0];
        if (element.getParent() != null) {
            // The children are detached in order into an array sized by getChildCount and then
            // handed to NodeUtil.replace in place of the element.
            Node[] children = new Node[element.getChildCount()];

            Node child = element.getFirstChild();
            int index = 0;

            while (child != null) {
                // next is read before removeChild so the walk does not depend on the removed
                // child's sibling link.
                Node next = child.getNextSibling();

                element.removeChild(child);
                children[index++] = child;

                child = next;
            }

            NodeUtil.replace(element, children);
        }
    }
}
