/*
 * Evaluates the descendant or descendant-or-self axis by starting a fresh DescendantNodeIterator
 * at each context node; orSelf decides whether that node itself comes first.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * The descendant and descendant-or-self axes.
 */
class DescendantAxisExpr extends AxisExpr
{
    private boolean orSelf;

    DescendantAxisExpr(boolean orSelf)
    {
        this.orSelf = orSelf;
    }

    public NodeIterator eval(XNode node, ExprContext ctx)
    {
        return new DescendantNodeIterator(node, orSelf);
    }
}
