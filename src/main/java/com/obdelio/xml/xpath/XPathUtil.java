package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;

/**
 * Helpers for the users of the XPath API.
 */
public final class XPathUtil
{
    /**
     * Only static helpers.
     */
    private XPathUtil() {} // never instantiated

    /**
     * Returns the first node of a node-set if it is an element, otherwise
     * (also on an evaluation error) <code>null</code>.
     */
    public static Element toElement(NodeIterator iter)
    {
        XNode node;
        try {
            // Only the first node is read, so the iterator is advanced by one node. An empty
            // node-set gives null.
            node = iter.next();
        } catch (EvalException e) {
            // The evaluation error is dropped and reported as null.
            return null;
        }

        return (node instanceof Element) ? (Element) node : null;
    }
}
