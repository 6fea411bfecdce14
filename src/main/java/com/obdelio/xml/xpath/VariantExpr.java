package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Computes a value of any type.
 * <p>
 */
public interface VariantExpr
{
    /**
     * Returns the result value.
     * <p>
     * @return never null.
     */
    public Variant eval(XNode node, ExprContext exprContext)
        throws EvalException;
}
