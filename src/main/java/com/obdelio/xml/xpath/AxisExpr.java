package com.obdelio.xml.xpath;

/**
 * The nodes of an axis, from the context node. Forward axes yield them in
 * document order, reverse axes ({@link ReverseAxisExpr}) in reverse
 * document order, which is the order of the positions in a predicate.
 */
abstract class AxisExpr extends ConvertibleNodeSetExpr
{
    /**
     * Returns an expression yielding the nodes of <code>expr</code>, a step
     * along this axis, in document order.
     */
    ConvertibleNodeSetExpr makeDocumentOrderExpr(ConvertibleNodeSetExpr expr)
    {
        // Forward axes already yield document order, so the expression is returned unchanged.
        return expr;
    }
}
