/*
 * Implements substring-before(). It returns the part of the first string before the first
 * occurrence of the second, evaluating both argument expressions on each call.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// string substring-before(string s1, string s2)
class SubstringBeforeFunction extends Function2
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, ConvertibleExpr arg2)
    {
        final ConvertibleStringExpr expr1 = arg1.makeStringExpr();
        final ConvertibleStringExpr expr2 = arg2.makeStringExpr();

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                String s1 = expr1.eval(node, ctx);
                int i = s1.indexOf(expr2.eval(node, ctx));
                // For "a=b=c" and "=", i is 1, giving "a"; an empty second string gives i 0 and so
                // ""; no match also gives "".
                return (i < 0) ? "" : s1.substring(0, i);
            }
        };
    }
}
