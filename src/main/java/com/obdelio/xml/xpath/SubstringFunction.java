/*
 * Implements substring() with two or three arguments. The start and the optional length are
 * rounded, and each character whose 1-based position lies in the range from start up to but not
 * including start plus length is copied. Without a length the range has no upper end.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

// string substring(string s, number start, number length?)
class SubstringFunction implements Function
{
    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace prefixToNS)
        throws ParseException
    {
        // The argument count is checked when the call is parsed, not at evaluation.
        if (args.length < 2 || args.length > 3) {
            throw new ParseException("expected two or three arguments");
        }

        final ConvertibleStringExpr stringExpr = args[0].makeStringExpr();
        final ConvertibleNumberExpr startExpr = args[1].makeNumberExpr();
        // A null lengthExpr marks the two-argument form, which later gives an infinite end.
        final ConvertibleNumberExpr lengthExpr =
            (args.length == 3) ? args[2].makeNumberExpr() : null;

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                String s = stringExpr.eval(node, ctx);
                double start = round(startExpr.eval(node, ctx));
                double end = (lengthExpr == null) ?
                    Double.POSITIVE_INFINITY :
                    start + round(lengthExpr.eval(node, ctx));

                // The characters are numbered from 1. Comparisons with NaN
                // are false, so a NaN bound selects nothing.
                StringBuilder sb = new StringBuilder();
                int count = s.length();
                for (int i = 0; i < count; ++i) {
                    double position = i + 1;
                    // For "12345" with start 1.5 and length 2.6, start rounds to 2 and end to
                    // 2+3=5, so positions 2 to 4 are kept, giving "234".
                    if (position >= start && position < end) {
                        sb.append(s.charAt(i));
                    }
                }
                return sb.toString();
            }
        };
    }

    /**
     * Rounds half up by flooring n + 0.5, so 2.5 gives 3 and -2.5 gives -2; NaN and the infinities
     * pass through unchanged.
     */
    private static double round(double n)
    {
        return Math.floor(n + 0.5);
    }
}
