/*
 * Unary minus: evaluates the wrapped number expression for the same node and context and returns
 * its negation.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class NegateExpr extends ConvertibleNumberExpr
{
    private NumberExpr expr;

    NegateExpr(NumberExpr expr)
    {
        this.expr = expr;
    }

    public double eval(XNode node, ExprContext exprContext)
        throws EvalException
    {
        // Java negation keeps IEEE rules, so NaN stays NaN and 0.0 becomes -0.0.
        return -expr.eval(node, exprContext);
    }
}
