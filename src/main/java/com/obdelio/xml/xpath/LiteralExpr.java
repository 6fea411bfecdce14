/*
 * Holds a string literal from an expression; eval and constantValue both return it unchanged,
 * ignoring the node and the context.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class LiteralExpr extends ConvertibleStringExpr
{
    private String literal;

    LiteralExpr(String literal)
    {
        this.literal = literal;
    }

    public String eval(XNode node, ExprContext ctx)
    {
        return literal;
    }

    public String constantValue()
    {
        return literal;
    }
}
