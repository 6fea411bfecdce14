/*
 * Compiles the XPath normalize-space() function: the argument is converted to a string expression
 * at parse time, and each evaluation passes the resulting string to XMLText.collapseWhiteSpace.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;

// string normalize-space(string s?)
class NormalizeSpaceFunction extends FunctionOpt1
{
    NormalizeSpaceFunction()
    {}

    ConvertibleExpr makeCallExpr(final ConvertibleExpr cexpr)
        throws ParseException
    {
        // The conversion happens once here, so the per-node eval only runs the expression already
        // built.
        final ConvertibleStringExpr se = cexpr.makeStringExpr();

        ConvertibleStringExpr sexpr = new ConvertibleStringExpr()
            {
                public String eval(XNode node, ExprContext exprContext)
                    throws EvalException
                {
                    String s = se.eval(node, exprContext);
                    return XMLText.collapseWhiteSpace(s);
                }
            };

        return sexpr;
    }
}
