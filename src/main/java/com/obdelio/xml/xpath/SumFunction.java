/*
 * Builds the XPath sum() call. The argument becomes a node-set expression when the call is parsed,
 * and each evaluation adds up the numbers converted from the string-values of its nodes.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// number sum(node-set nodes)
class SumFunction extends Function1
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException
    {
        // The conversion is done once, when the call is built, so eval only iterates the nodes.
        final ConvertibleNodeSetExpr expr = arg.makeNodeSetExpr();

        return new ConvertibleNumberExpr() {
            public double eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                NodeIterator iter = expr.eval(node, ctx);
                // The sum starts at 0, so an empty node-set sums to 0.
                double sum = 0;
                XNode n;
                while ((n = iter.next()) != null) {
                    sum += Converter.toNumber(Converter.toString(n));
                }
                return sum;
            }
        };
    }
}
