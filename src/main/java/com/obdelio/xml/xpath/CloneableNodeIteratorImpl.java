/*
 * Lets several readers walk one node iterator independently. A shared Buffer pulls nodes from the
 * source only on demand and records them, and each iterator holds only its own read position into
 * that buffer. clone() shares the buffer and copies the position, so a clone resumes where the
 * original stood. Whichever copy reads furthest is the one that advances the source.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Makes any node iterator cloneable: the nodes read from the source
 * iterator are kept in a buffer shared by the clones, so that each clone
 * can read them again.
 */
class CloneableNodeIteratorImpl implements CloneableNodeIterator
{
    private static final class Buffer
    {
        NodeIterator source;
        XNode[] nodes = new XNode[10];
        int count = 0;

        Buffer(NodeIterator source)
        {
            this.source = source;
        }

        XNode get(int index)
            throws EvalException
        {
            // Nodes already pulled by any clone are served from the array without touching the
            // source.
            if (index < count) {
                return nodes[index];
            }

            // A null source means the source already returned null once; it is not asked again,
            // and the end is reported to every later caller.
            if (source == null) {
                return null;
            }

            // Callers only ask for index == count, because each position grows by one per node
            // returned and never passes count, so one pull yields exactly the requested node.
            XNode node = source.next();
            if (node == null) {
                source = null; // Exhausted.
                return null;
            }

            // Doubles the capacity when the array is full, e.g. the 11th node grows it from 10 to
            // 20 slots.
            if (count == nodes.length) {
                XNode[] newNodes = new XNode[2 * count];
                System.arraycopy(nodes, 0, newNodes, 0, count);
                nodes = newNodes;
            }
            nodes[count++] = node;

            return node;
        }
    }

    private Buffer buffer;
    /**
     * Index of the next node this iterator reads from the buffer; it never exceeds buffer.count.
     */
    private int pos;

    CloneableNodeIteratorImpl(NodeIterator source)
    {
        this(new Buffer(source), 0);
    }

    private CloneableNodeIteratorImpl(Buffer buffer, int pos)
    {
        this.buffer = buffer;
        this.pos    = pos;
    }

    public XNode next()
        throws EvalException
    {
        XNode node = buffer.get(pos);
        // The position advances only on a non-null node, so after the end it stays put and later
        // calls keep returning null.
        if (node != null) {
            ++pos;
        }
        return node;
    }

    public Object clone()
    {
        return new CloneableNodeIteratorImpl(buffer, pos);
    }
}
