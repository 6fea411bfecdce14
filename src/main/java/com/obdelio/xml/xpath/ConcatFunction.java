/*
 * Builds the XPath concat() call. Every argument is converted once, at parse time, to a string
 * expression, and evaluation appends their values in argument order.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

// string concat(string s1, string s2, string s3*)
class ConcatFunction implements Function
{
    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace prefixToNS)
        throws ParseException
    {
        // Fewer than two arguments is a parse error rather than an evaluation error; there is no
        // upper limit.
        if (args.length < 2) {
            throw new ParseException("expected two or more arguments");
        }

        final StringExpr[] exprs = new StringExpr[args.length];
        for (int i = 0; i < args.length; ++i) {
            exprs[i] = args[i].makeStringExpr();
        }

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                StringBuilder sb = new StringBuilder();
                for (StringExpr expr : exprs) {
                    sb.append(expr.eval(node, ctx));
                }
                return sb.toString();
            }
        };
    }
}
