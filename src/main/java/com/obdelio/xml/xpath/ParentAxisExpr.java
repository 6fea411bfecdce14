/*
 * Parent axis: yields the context node's parent as a one-node set, wrapped in a
 * SingleNodeIterator.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class ParentAxisExpr extends AxisExpr
{
    ParentAxisExpr()
    {}

    public NodeIterator eval(XNode node, ExprContext exprContext)
    {
        return new SingleNodeIterator(node.parent());
    }

    int getOptimizeFlags()
    {
        return 2;
    }
}
