package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// The "following" axis contains all nodes in the same *tree* as the context
// node, that follow that context node, that are not descendants of the
// context node, than are not attribute or namespace nodes.
// For that matter, the "following" axis is different from the "following"
// accessor.

class FollowingNodeIterator implements NodeIterator {

    private NodeIterator iter;

    private XNode parent;

    public FollowingNodeIterator(XNode node) {
        // For an attribute, traversal starts from its owner element.
        if (node.type() == XNode.Type.ATTRIBUTE) {
            node = node.parent();
        }

        parent = node.parent();
        // Only the document node has no parent. Using itself stops the climb in next() right away.
        if (parent == null) {
            // Document node.
            parent = node;
        }

        iter = NodeUtil.getFollowingSiblings(node);
    }

    public XNode next()
        throws EvalException {

        while (true) {
            XNode node = iter.next();

            if (node != null) {
                // A node is returned before its children, and its children before its following
                // siblings. This gives depth-first document order.
                parent = node;
                // Starting with the first child of a node, access all the
                // nodes in depth first order.
                iter = NodeUtil.getChildren(node);

                return node;
            }

            // Once a subtree is done, traversal goes on with the siblings after it and climbs one
            // level. It ends when the climb reaches a node without a parent.
            iter = NodeUtil.getFollowingSiblings(parent);
            XNode p = parent.parent();

            if (p == null) {
                return null;
            }

            parent = p;
        }
    }
}
