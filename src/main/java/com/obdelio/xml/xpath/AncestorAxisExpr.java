/*
 * Walks parent links lazily, starting from the node itself or from its parent, and returns null
 * once the walk passes the top.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * The ancestor and ancestor-or-self axes, from the nearest ancestor to the
 * document node.
 */
class AncestorAxisExpr extends ReverseAxisExpr
{
    private boolean orSelf;

    AncestorAxisExpr(boolean orSelf)
    {
        this.orSelf = orSelf;
    }

    public NodeIterator eval(final XNode node, ExprContext ctx)
    {
        return new SafeNodeIterator() {
            // orSelf decides whether the first node returned is the context node itself.
            private XNode next = orSelf ? node : node.parent();

            public XNode next()
            {
                XNode n = next;
                // Once next is null it stays null, so later calls keep returning null.
                if (n != null) {
                    next = n.parent();
                }
                return n;
            }
        };
    }
}
