/*
 * Builds the compiled XPath namespace-uri() function: the argument becomes a node-set expression
 * at parse time, and each evaluation returns the namespace URI of the first node in that set.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

// string namespace-uri(node-set nodes?)
class NamespaceUriFunction extends FunctionOpt1
{
    NamespaceUriFunction()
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
                    // Only the first node is looked at; the rest of the set is ignored.
                    XNode n = iter.next();
                    if (n != null) {
                        Name name = n.name();
                        if (name != null) {
                            String uri = name.namespace.uri;
                            // A null URI falls through to the empty string, as do an empty
                            // node-set and an unnamed node.
                            if (uri != null) {
                                return uri;
                            }
                        }
                    }

                    return "";
                }
            };

        return sexpr;
    }
}
