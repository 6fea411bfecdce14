/*
 * Implements local-name(). The argument becomes a node-set expression, and the result is the local
 * part of the name of the first node it yields.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

// string local-name(node-set nodes?)
class LocalNameFunction extends FunctionOpt1
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException
    {
        final ConvertibleNodeSetExpr expr = arg.makeNodeSetExpr();

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Only the first node from the iterator is read; the rest are left unread.
                XNode n = expr.eval(node, ctx).next();
                if (n != null) {
                    Name name = n.name();
                    if (name != null) {
                        return name.localPart;
                    }
                }
                // Used for an empty node-set, or when the first node's name() is null.
                return "";
            }
        };
    }
}
