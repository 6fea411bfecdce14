package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.XNode;

class FollowingSiblingNodeIterator implements SafeNodeIterator {

    private XNode node;

    public FollowingSiblingNodeIterator(XNode node) {
        this.node = node;
    }

    /**
     * Document type declarations are skipped by calling next() again. Once node is null, every
     * later call returns null.
     */
    public XNode next() { // no exception thrown!
        if (node != null) {
            node = node.following();
        }

        // node is null or the next sibling of its previous value.

        if (node instanceof DocumentTypeDeclaration) {
            return next();
        }

        return node;
    }
}
