/*
 * Reads a node iterator to its end at construction and keeps the nodes in an array. Each
 * conversion then builds a fresh ArrayNodeIterator or reads the array directly, so the value can
 * be read any number of times.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.ArrayList;

/**
 * A node-set kept in an array. Each conversion reads it from its start.
 */
public class PermanentNodeSetVariant extends VariantBase
{
    private XNode[] nodes;

    public PermanentNodeSetVariant(NodeIterator iter)
        throws EvalException
    {
        // The source iterator is exhausted here, so the caller must not read it again.
        ArrayList<XNode> list = new ArrayList<XNode>();
        XNode node;
        while ((node = iter.next()) != null) {
            list.add(node);
        }

        nodes = list.toArray(new XNode[list.size()]);
    }

    public boolean isNodeSet()
    {
        return true;
    }

    public NodeIterator convertToNodeSet()
    {
        return new ArrayNodeIterator(nodes);
    }

    public String convertToString()
    {
        // The first element gives the node-set's string-value, and an empty array gives "".
        return (nodes.length == 0) ? "" : Converter.toString(nodes[0]);
    }

    public boolean convertToBoolean()
    {
        return (nodes.length > 0);
    }

    public Object convertToObject()
    {
        return new ArrayNodeIterator(nodes);
    }
}
