package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Computes a number.
 * <p>
 */
public interface NumberExpr
{
    /**
     * Returns the result number.
     * <p>
     */
    public double eval(XNode node, ExprContext exprContext)
        throws EvalException;
}
