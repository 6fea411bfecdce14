/*
 * Compiles XPath position(): each evaluation asks the expression context for the current position
 * and returns it as a number.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class PositionFunction extends Function0
{
    PositionFunction()
    {}

    ConvertibleExpr makeCallExpr()
    {
        ConvertibleNumberExpr nexpr = new ConvertibleNumberExpr()
            {
                public double eval(XNode node, ExprContext exprContext)
                    throws EvalException
                {
                    // The node is ignored and the position comes only from the context;
                    // OutermostExprContext, for example, always reports 1.
                    return exprContext.getPosition();
                }
            };

        return nexpr;
    }
}
