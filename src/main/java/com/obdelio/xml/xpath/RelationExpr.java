package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Compares the values of two expressions: <code>= != &lt; &lt;= &gt;
 * &gt;=</code> (the less-than relations are built by swapping the operands of
 * the greater-than ones).
 */
class RelationExpr extends ConvertibleBooleanExpr
{
    private Relation relation;
    private VariantExpr expr1, expr2;

    RelationExpr(Relation relation, VariantExpr expr1, VariantExpr expr2)
    {
        this.relation = relation;
        this.expr1    = expr1;
        this.expr2    = expr2;
    }

    public boolean eval(XNode node, ExprContext ctx)
        throws EvalException
    {
        // Both operands are always evaluated, the first before the second, and passed unconverted.
        return relation.relate(expr1.eval(node, ctx), expr2.eval(node, ctx));
    }
}
