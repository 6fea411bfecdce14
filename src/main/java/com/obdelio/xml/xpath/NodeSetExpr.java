package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Computes a node-set.
 * <p>
 */
public interface NodeSetExpr
{
    /**
     * Returns the result node-set as an iterator.
     * <p>
     * @return never null.
     * @exception EvalException
     */
    public NodeIterator eval(XNode node, ExprContext exprContext)
        throws EvalException;
}
