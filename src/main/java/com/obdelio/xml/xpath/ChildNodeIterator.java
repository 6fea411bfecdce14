/*
 * Steps from a parent's first child along the following links and returns null at the end.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.XNode;

/**
 * Iterates over the children of a node, skipping the DOCTYPE declaration.
 */
class ChildNodeIterator implements SafeNodeIterator
{
    private XNode node;

    public ChildNodeIterator(XNode parent)
    {
        // A null parent gives an iterator that is empty from the start.
        node = (parent == null) ? null : parent.firstChild();
    }

    public XNode next()
    {
        XNode saved = node;

        if (node != null) {
            node = node.following();
        }

        // Recursing skips a DOCTYPE declaration. At the end saved is null, which fails instanceof,
        // so null is returned.
        if (saved instanceof DocumentTypeDeclaration) {
            return next();
        }

        return saved;
    }
}
