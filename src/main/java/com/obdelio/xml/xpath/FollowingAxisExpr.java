/*
 * Evaluates the following axis by returning a FollowingNodeIterator for the context node.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class FollowingAxisExpr extends AxisExpr {
    public NodeIterator eval(XNode node, ExprContext ctx) {
        return new FollowingNodeIterator(node);
    }
}
