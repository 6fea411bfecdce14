package com.obdelio.xml.xpath;

/**
 * A node iterator which can be cloned. The clone is independent from the
 * original and starts at the node where the original is.
 */
interface CloneableNodeIterator extends NodeIterator
{
    /**
     * The copy starts where this iterator is, and the two then advance independently.
     */
    public Object clone();
}
