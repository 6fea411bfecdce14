/*
 * Compiles the two-argument pow() function: both arguments become number expressions at parse
 * time, and each evaluation raises the first to the power of the second with Math.pow.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// number pow(number n1, number n2)
class PowFunction extends Function2
{
    PowFunction()
    {}

    ConvertibleExpr makeCallExpr(final ConvertibleExpr cexpr0,
                                 final ConvertibleExpr cexpr1)
        throws ParseException
    {
        final ConvertibleNumberExpr ne0 = cexpr0.makeNumberExpr();
        final ConvertibleNumberExpr ne1 = cexpr1.makeNumberExpr();

        ConvertibleNumberExpr nexpr = new ConvertibleNumberExpr()
            {
                public double eval(XNode node, ExprContext exprContext)
                    throws EvalException
                {
                    // The base is evaluated before the exponent; 2 and 10 give 1024.0, and a power
                    // of 0 gives 1.0 for any base, even NaN.
                    return Math.pow(ne0.eval(node, exprContext),
                                    ne1.eval(node, exprContext));
                }
            };

        return nexpr;
    }
}
