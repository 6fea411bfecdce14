/*
 * The XPath and operator, evaluated over two boolean subexpressions on the same context node.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class AndExpr extends ConvertibleBooleanExpr
{
    private BooleanExpr expr1, expr2;

    AndExpr(BooleanExpr expr1, BooleanExpr expr2)
    {
        this.expr1 = expr1;
        this.expr2 = expr2;
    }

    /**
     * Short-circuits: expr2 is not evaluated once expr1 is false.
     */
    public boolean eval(XNode node, ExprContext ctx)
        throws EvalException
    {
        return expr1.eval(node, ctx) && expr2.eval(node, ctx);
    }
}
