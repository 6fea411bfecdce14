/*
 * Compiles XPath not(): the single argument is converted to a boolean expression once, and each
 * evaluation returns the inverse of that boolean for the current node and context.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// boolean not(boolean arg)
class NotFunction extends Function1
{
    NotFunction()
    {}

    ConvertibleExpr makeCallExpr(final ConvertibleExpr cexpr)
    {
        final ConvertibleBooleanExpr be = cexpr.makeBooleanExpr();

        ConvertibleBooleanExpr bexpr = new ConvertibleBooleanExpr()
            {
                public boolean eval(XNode node, ExprContext exprContext)
                    throws EvalException
                {
                    return !be.eval(node, exprContext);
                }
            };

        return bexpr;
    }
}
