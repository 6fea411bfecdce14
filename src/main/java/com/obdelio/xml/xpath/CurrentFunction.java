/*
 * Builds current(): evaluation yields a one-node set holding whatever the context reports as
 * current for the node being evaluated.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// node-set current()
class CurrentFunction extends Function0
{
    ConvertibleExpr makeCallExpr()
    {
        return new ConvertibleNodeSetExpr() {
            public NodeIterator eval(XNode node, ExprContext ctx)
            {
                return new SingleNodeIterator(ctx.getCurrent(node));
            }
        };
    }
}
