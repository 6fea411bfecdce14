/*
 * Implements string-length(). The argument becomes a string expression, and the result is its
 * length as a double.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// number string-length(string s?)
class StringLengthFunction extends FunctionOpt1
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
    {
        final ConvertibleStringExpr expr = arg.makeStringExpr();

        return new ConvertibleNumberExpr() {
            public double eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // String.length counts UTF-16 units, so a character outside the Basic Multilingual
                // Plane counts as 2.
                return expr.eval(node, ctx).length();
            }
        };
    }
}
