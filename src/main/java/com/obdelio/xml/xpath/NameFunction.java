/*
 * Builds the compiled XPath name() function: the argument is converted to a node-set expression
 * once, at parse time, and each evaluation formats the qualified name of the first node that set
 * yields.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

// string name(node-set nodes?)
class NameFunction extends FunctionOpt1
{
    NameFunction()
    {}

    ConvertibleExpr makeCallExpr(final ConvertibleExpr cexpr)
        throws ParseException
    {
        final ConvertibleNodeSetExpr nse = cexpr.makeNodeSetExpr();

        ConvertibleStringExpr sexpr = new ConvertibleStringExpr()
            {
                public String eval(XNode node, ExprContext exprContext)
                    throws EvalException
                {
                    NodeIterator iter = nse.eval(node, exprContext);
                    // Only the first node from the iterator is used; any later nodes are never
                    // read.
                    XNode n = iter.next();
                    if (n != null) {
                        Name name = n.name();
                        if (name != null) {
                            return name.format(true, n.namespacePrefixMap());
                        }
                    }

                    // An empty node-set or a node without a name gives the empty string.
                    return "";
                }
            };

        return sexpr;
    }
}
