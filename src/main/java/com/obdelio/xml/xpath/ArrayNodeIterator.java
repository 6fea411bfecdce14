/*
 * Returns array elements one at a time from a start index up to an end index, and null once
 * exhausted.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Iterates over the nodes of an array.
 */
public class ArrayNodeIterator implements CloneableNodeIterator
{
    private XNode[] nodes;
    private int pos;
    private int end;

    public ArrayNodeIterator(XNode[] nodes)
    {
        this(nodes, 0, nodes.length);
    }

    /**
     * Iterates over <code>nodes[start]</code> to
     * <code>nodes[end-1]</code>.
     */
    public ArrayNodeIterator(XNode[] nodes, int start, int end)
    {
        this.nodes = nodes;
        this.pos   = start;
        this.end   = end;
    }

    public XNode next()
    {
        // Null marks the end, and pos advances only while it is below end.
        return (pos < end) ? nodes[pos++] : null;
    }

    public Object clone()
    {
        // The clone shares the array but copies the position, so the two iterators advance
        // independently.
        return new ArrayNodeIterator(nodes, pos, end);
    }
}
