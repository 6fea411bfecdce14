/*
 * Literal number expression: it ignores the node and context and returns the value fixed at
 * construction.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class NumberConstantExpr extends ConvertibleNumberExpr
{
    private double number;

    NumberConstantExpr(double number)
    {
        this.number = number;
    }

    public double eval(XNode node, ExprContext exprContext)
    {
        return number;
    }
}
