/*
 * Implements ceiling() by rounding the argument's number toward positive infinity.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// number ceiling(number n)
class CeilingFunction extends Function1
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
    {
        // The argument becomes a number expression once, when the call is built. For example, 1.2
        // evaluates to 2.0 and -1.2 to -1.0.
        final ConvertibleNumberExpr expr = arg.makeNumberExpr();

        return new ConvertibleNumberExpr() {
            public double eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                return Math.ceil(expr.eval(node, ctx));
            }
        };
    }
}
