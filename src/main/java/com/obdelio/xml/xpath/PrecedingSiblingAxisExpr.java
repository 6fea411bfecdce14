/*
 * Preceding-sibling axis: delegates to NodeUtil, whose iterator steps back through earlier
 * siblings with preceding() and skips document type declarations.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class PrecedingSiblingAxisExpr extends ReverseAxisExpr
{
    PrecedingSiblingAxisExpr()
    {}

    public NodeIterator eval(XNode node, ExprContext exprContext)
    {
        return NodeUtil.getPrecedingSiblings(node);
    }

    int getOptimizeFlags()
    {
        return 2;
    }
}
