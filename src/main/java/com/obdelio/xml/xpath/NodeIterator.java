package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Iterates over a node-set.
 * <p>
 */
public interface NodeIterator
{
    /**
     * Returns the next node in the node-set.
     * <p>
     * @return <code>null</code>, if there are no more nodes in the node-set.
     * @exception EvalException
     */
    public XNode next()
        throws EvalException;
}
