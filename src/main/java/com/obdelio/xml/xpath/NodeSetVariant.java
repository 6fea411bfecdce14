package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * A node-set read lazily from an iterator. It can be converted only once;
 * use {@link #makePermanent} to get a value which can be read again.
 */
public class NodeSetVariant extends VariantBase
{
    private NodeIterator iter;

    public NodeSetVariant(NodeIterator iter)
    {
        this.iter = iter;
    }

    public boolean isNodeSet()
    {
        return true;
    }

    public NodeIterator convertToNodeSet()
    {
        // This is the same iterator, so reading it consumes this value.
        return iter;
    }

    /**
     * The string-value of the first node, "" for an empty node-set.
     */
    public String convertToString()
        throws EvalException
    {
        XNode node = iter.next();
        return (node == null) ? "" : Converter.toString(node);
    }

    public boolean convertToBoolean()
        throws EvalException
    {
        // Only one node is read, and it is consumed.
        return (iter.next() != null);
    }

    public Object convertToObject()
    {
        // This is the same iterator as convertToNodeSet.
        return iter;
    }

    public Variant makePermanent()
        throws EvalException
    {
        // Call this before any other conversion, or the nodes already read are lost.
        return new PermanentNodeSetVariant(iter);
    }
}
