/*
 * Orders nodes for sorting by delegating to XNode.compareTo, which gives the document order the
 * node-set sorts rely on.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.Comparator;

/**
 * Compares nodes in document order.
 */
class DocumentOrderComparator implements Comparator<XNode>
{
    public int compare(XNode node1, XNode node2)
    {
        return node1.compareTo(node2);
    }
}
