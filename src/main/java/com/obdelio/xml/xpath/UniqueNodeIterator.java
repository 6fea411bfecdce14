package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Drops the nodes equal to the node just before them. Applied to a sorted
 * node-set, it drops all the duplicates.
 */
class UniqueNodeIterator implements NodeIterator
{
    private NodeIterator iter;
    /**
     * The node returned last. It is null until the first node is returned.
     */
    private XNode last;

    UniqueNodeIterator(NodeIterator iter)
    {
        this.iter = iter;
    }

    public XNode next()
        throws EvalException
    {
        XNode node;
        do {
            node = iter.next();
        } while (node != null && node.equals(last));

        if (node != null) {
            last = node;
        }
        return node;
    }
}
