/*
 * Implements id() by choosing, at parse time, how its argument is evaluated, based on the argument
 * expression's class. A node-set argument's nodes go to ValueIdIterator, a variant argument is
 * checked when evaluated, and anything else is converted to a string of IDs. Either way, the found
 * nodes are sorted into document order and duplicates removed.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class IdFunction extends Function1 {

    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException {

        // A node-set argument is kept as nodes instead of being converted to a single string.
        if (arg instanceof NodeSetExpr) {
            final NodeSetExpr nodeSetExpr = (NodeSetExpr) arg;

            return new ConvertibleNodeSetExpr() {
                public NodeIterator eval(XNode node, ExprContext ctx)
                    throws EvalException {

                    return id(node, nodeSetExpr.eval(node, ctx), ctx);
                }
            };
        } else if (arg instanceof VariantExpr) {
            final VariantExpr variantExpr = (VariantExpr) arg;

            return new ConvertibleNodeSetExpr() {
                public NodeIterator eval(XNode node, ExprContext ctx)
                    throws EvalException {

                    // A variant's actual type is known only when evaluated, so the node-set check
                    // happens on each call; any non-node-set variant is used as a string.
                    Variant variant = variantExpr.eval(node, ctx);

                    if (variant.isNodeSet()) {
                        return id(node, variant.convertToNodeSet(), ctx);
                    }

                    return id(node, variant.convertToString(), ctx);
                }
            };
        } else {
            final ConvertibleStringExpr stringExpr = arg.makeStringExpr();

            return new ConvertibleNodeSetExpr() {
                public NodeIterator eval(XNode node, ExprContext ctx)
                    throws EvalException {

                    return id(node, stringExpr.eval(node, ctx), ctx);
                }
            };
        }
    }

    private static final NodeIterator id(XNode node, NodeIterator iter, ExprContext ctx)
        throws EvalException {

        // The found elements are returned in document order, without
        // duplicates.

        iter = new ValueIdIterator(node, iter, ctx);
        // Sorting into document order comes before UniqueNodeIterator, so the result is ordered
        // and free of duplicates.
        iter = NodeListSorter.sort(iter, new DocumentOrderComparator());
        iter = new UniqueNodeIterator(iter);
        return iter;
    }

    private static final NodeIterator id(XNode node, String S, ExprContext ctx)
        throws EvalException {

        // The whole string S goes to ValueIdIterator.Iterator, then through the same sort and
        // deduplication as the node-set form.
        return new UniqueNodeIterator(
                       NodeListSorter.sort(
                           new ValueIdIterator.Iterator(node, S, ctx),
                           new DocumentOrderComparator()));
    }
}
