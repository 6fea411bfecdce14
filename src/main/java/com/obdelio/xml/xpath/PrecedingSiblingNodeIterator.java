package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.XNode;

// Iterates over preceding sibling nodes. I.e. nodes which appear
// before the initial node in a document order, sharing the same parent
// (!), and excluding DOCUMENT_TYPE.
class PrecedingSiblingNodeIterator implements SafeNodeIterator
{
    private XNode node;

    // node != null.

    public PrecedingSiblingNodeIterator(XNode node)
    {
        this.node = node;
    }

//--SafeNodeIterator interface-------------------------------------

    public XNode next()
    {
        // Once node is null it stays null, so later calls keep returning null.
        if (node != null) {
            node = node.preceding();
        }

        // A DOCUMENT_TYPE sibling is skipped by advancing once more.
        return (node instanceof DocumentTypeDeclaration) ? next() : node;
    }
}
