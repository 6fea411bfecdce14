/*
 * The child axis, taken from NodeUtil.getChildren and flagged as local and downward.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class ChildAxisExpr extends AxisExpr
{
    public NodeIterator eval(XNode node, ExprContext ctx)
    {
        return NodeUtil.getChildren(node);
    }

    int getOptimizeFlags()
    {
        return LOCAL | DOWNWARD;
    }
}
