/*
 * Implements XPath translate(). All three arguments become string expressions that are evaluated
 * afresh on each call. Each character of s is then mapped, by its position in from, to the
 * character at that position in to.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// string translate(string s, string from, string to)
class TranslateFunction extends Function3
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg0, ConvertibleExpr arg1,
                                 ConvertibleExpr arg2)
    {
        final ConvertibleStringExpr expr = arg0.makeStringExpr();
        final ConvertibleStringExpr fromExpr = arg1.makeStringExpr();
        final ConvertibleStringExpr toExpr = arg2.makeStringExpr();

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                String s = expr.eval(node, ctx);
                String from = fromExpr.eval(node, ctx);
                String to = toExpr.eval(node, ctx);

                // A character of from having no counterpart in to is
                // removed; only its first occurrence in from counts.
                StringBuilder sb = new StringBuilder();
                // Example: translate("cab-", "abc-", "AB") gives "AB". The c is at 2 and the - is
                // at 3, both past the end of to, so they are dropped. The a and b map to A and B.
                int count = s.length();
                // Characters are UTF-16 code units from charAt, so a supplementary character is
                // looked up as two separate halves.
                for (int i = 0; i < count; ++i) {
                    char c = s.charAt(i);
                    int j = from.indexOf(c);
                    if (j < 0) {
                        sb.append(c);
                    } else if (j < to.length()) {
                        sb.append(to.charAt(j));
                    }
                }
                return sb.toString();
            }
        };
    }
}
