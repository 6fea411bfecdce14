package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.XNode;

// Iterates over preceding nodes. I.e. nodes which appear before the
// initial node in a document order, excluding any ancestor nodes (!)
// and DOCUMENT_TYPE.
class PrecedingNodeIterator implements NodeIterator
{
    private XNode initial;
    private XNode current;

    public PrecedingNodeIterator(XNode node)
    {
        // An attribute is replaced by its owner element, so the walk starts there.
        if (node.type() == XNode.Type.ATTRIBUTE) {
            node = node.parent();
        }

        this.current = node;
        this.initial = node;
    }

//--NodeIterator interface-----------------------------------------

    public XNode next()
        throws EvalException
    {
        // Moving to the parent when no preceding node exists lets the walk reach ancestors; the
        // test below filters them out.
        if (current != null) {
            XNode n = current.preceding();
            if (n == null) {
                current = current.parent();
            } else {
                // Descend to the deepest last child of the preceding node.
                while (true) {
                    XNode lastChild = n.lastChild();
                    if (lastChild == null) {
                        break;
                    }

                    n = lastChild;
                }

                current = n;
            }
        }

        // Skipped nodes recurse, so this can recurse once per skipped ancestor. At the end current
        // is null and null is returned.
        return (current instanceof DocumentTypeDeclaration ||
                isAncestorOf(current, initial)) ? next() : current;
    }

    /**
     * True when node is n or one of n's ancestors; a null node never matches.
     */
    private static final boolean isAncestorOf(XNode node, XNode n)
    {
        while (n != null) {
            if (n == node) {
                return true;
            }

            n = n.parent();
        }

        return false;
    }
}
