package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Computes a boolean.
 * <p>
 */
public interface BooleanExpr
{
    /**
     * Returns the result boolean.
     * <p>
     */
    public boolean eval(XNode node, ExprContext exprContext)
        throws EvalException;
}
