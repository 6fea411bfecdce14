/*
 * Builds contains(): both arguments become string expressions, and the result is true when the
 * second string occurs in the first.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// boolean contains(string s1, string s2)
class ContainsFunction extends Function2
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, ConvertibleExpr arg2)
    {
        final ConvertibleStringExpr expr1 = arg1.makeStringExpr();
        final ConvertibleStringExpr expr2 = arg2.makeStringExpr();

        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // An empty second string is contained in any string, so contains('abc', '') yields
                // true.
                return expr1.eval(node, ctx).contains(expr2.eval(node, ctx));
            }
        };
    }
}
