package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.XNode;

/**
 * Iterates in document order over the descendants of a node (not its
 * attributes), skipping the DOCTYPE declaration.
 */
class DescendantNodeIterator implements SafeNodeIterator
{
    private XNode root;
    private XNode node; // Last node returned; null when done.
    private boolean selfPending;

    DescendantNodeIterator(XNode root, boolean orSelf)
    {
        this.root        = root;
        this.node        = root;
        this.selfPending = orSelf;
    }

    public XNode next()
    {
        if (node == null) {
            return null;
        }

        // With orSelf, root is returned once, before its descendants.
        if (selfPending) {
            selfPending = false;
            return node;
        }

        while (true) {
            // Depth first: children come before following siblings, which gives document order.
            XNode next = node.firstChild();

            if (next == null) {
                // Go up until a node having a following sibling is found.
                XNode n = node;
                while (true) {
                    // Never climbs above root, so the siblings of root and their subtrees are not
                    // visited.
                    if (n == root) {
                        node = null;
                        return null;
                    }

                    next = n.following();
                    if (next != null) {
                        break;
                    }
                    n = n.parent();
                }
            }

            node = next;
            // A DOCTYPE is not returned, and the walk goes on from it.
            if (!(node instanceof DocumentTypeDeclaration)) {
                return node;
            }
        }
    }
}
