/*
 * Builds count(). The argument must convert to a node-set at parse time, and evaluation drains the
 * returned iterator, counting its nodes.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// number count(node-set nodes)
class CountFunction extends Function1
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException
    {
        // A string, number or boolean argument throws ParseException here, so count('a') fails at
        // parse time.
        final ConvertibleNodeSetExpr expr = arg.makeNodeSetExpr();

        return new ConvertibleNumberExpr() {
            public double eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                NodeIterator iter = expr.eval(node, ctx);
                int count = 0;
                while (iter.next() != null) {
                    ++count;
                }
                return count;
            }
        };
    }
}
