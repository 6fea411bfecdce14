package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.Iterator;

/**
 * Iterates over the attributes of a node. Nodes other than elements have
 * none.
 */
class AttributeNodeIterator implements SafeNodeIterator
{
    private Iterator<XNode> attributes;

    public AttributeNodeIterator(XNode node)
    {
        // A null node gives an empty iteration rather than an exception.
        attributes = (node == null) ? null : node.attributes();
    }

    public XNode next()
    {
        // Keeps returning null once exhausted.
        if (attributes == null || !attributes.hasNext()) {
            return null;
        }

        return attributes.next();
    }
}
