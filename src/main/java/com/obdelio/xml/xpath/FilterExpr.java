/*
 * Applies a predicate to the node set of an inner expression. Evaluation builds a
 * FilterNodeIterator over the inner result, which keeps only the nodes passing the predicate as
 * they are pulled.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class FilterExpr extends ConvertibleNodeSetExpr {

    private ConvertibleNodeSetExpr expr;

    private BooleanExpr predicate;

    FilterExpr(
        ConvertibleNodeSetExpr expr, BooleanExpr predicate) {

        this.expr      = expr;
        this.predicate = predicate;
    }

    public NodeIterator eval(XNode node, ExprContext ctx)
        throws EvalException {

        return new FilterNodeIterator(
                     expr.eval(node, ctx), ctx, predicate);
    }

    ///////////////////////////////////////////////////////////////////

    int getOptimizeFlags() {
        return expr.getOptimizeFlags();
    }
}
