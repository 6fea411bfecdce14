/*
 * Implements floor() by converting its argument to a number and applying Math.floor, so -0.5 gives
 * -1.0 and NaN stays NaN.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class FloorFunction extends Function1 {

    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException {

        final ConvertibleNumberExpr expr = arg.makeNumberExpr();

        return new ConvertibleNumberExpr() {

            public double eval(XNode node, ExprContext ctx)
                throws EvalException {

                return Math.floor(expr.eval(node, ctx));
            }
        };
    }
}
