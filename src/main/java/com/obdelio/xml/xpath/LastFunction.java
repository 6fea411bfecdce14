/*
 * Implements last(), a zero-argument function that returns the context size ExprContext holds for
 * the current evaluation.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// number last()
class LastFunction extends Function0
{
    ConvertibleExpr makeCallExpr()
    {
        return new ConvertibleNumberExpr() {
            public double eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                return ctx.getLastPosition();
            }
        };
    }
}
