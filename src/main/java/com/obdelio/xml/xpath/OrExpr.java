/*
 * Boolean or: evaluates the two operands against the same node and context.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class OrExpr extends ConvertibleBooleanExpr
{
    private BooleanExpr expr1, expr2;

    OrExpr(BooleanExpr expr1, BooleanExpr expr2)
    {
        this.expr1 = expr1;
        this.expr2 = expr2;
    }

    public boolean eval(XNode node, ExprContext exprContext)
        throws EvalException
    {
        // The || short-circuits, so when expr1 is true, expr2 is not evaluated and cannot throw.
        return expr1.eval(node, exprContext) || expr2.eval(node, exprContext);
    }
}
