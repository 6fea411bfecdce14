/*
 * The attribute axis, taken from NodeUtil.getAttributes and flagged as local and downward.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class AttributeAxisExpr extends AxisExpr
{
    public NodeIterator eval(XNode node, ExprContext ctx)
    {
        return NodeUtil.getAttributes(node);
    }

    int getOptimizeFlags()
    {
        return LOCAL | DOWNWARD;
    }
}
