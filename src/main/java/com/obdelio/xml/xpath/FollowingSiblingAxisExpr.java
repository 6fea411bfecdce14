/*
 * Evaluates the following-sibling axis through NodeUtil.getFollowingSiblings on the context node.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class FollowingSiblingAxisExpr extends AxisExpr {
    public NodeIterator eval(XNode node, ExprContext ctx) {
        return NodeUtil.getFollowingSiblings(node);
    }

    ///////////////////////////////////////////////////////////////////

    int getOptimizeFlags() {
        return 2;
    }
}
