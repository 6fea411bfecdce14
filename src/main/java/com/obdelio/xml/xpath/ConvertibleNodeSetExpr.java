package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * A node-set expression. Its string and number conversions look only at the first node, and its
 * boolean conversion only at whether a node exists.
 */
abstract class ConvertibleNodeSetExpr extends ConvertibleExpr
    implements NodeSetExpr
{
    // Bits of getOptimizeFlags(). They let compose() skip sorting the
    // result of a path in document order.

    /**
     * Yields the context node or nothing.
     */
    static final int SELF = 1;

    /**
     * Yields, for one context node, nodes in document order none of which
     * is an ancestor of another.
     */
    static final int LOCAL = 2;

    /**
     * Applied in turn to nodes in document order none of which is an
     * ancestor of another, yields nodes in document order, without
     * duplicates, none of which is an ancestor of another (the child and
     * attribute axes).
     */
    static final int DOWNWARD = 4;

    public abstract NodeIterator eval(XNode node, ExprContext ctx)
        throws EvalException;

    // -----------------------------------------------------------------------

    /**
     * Returns the SELF, LOCAL and DOWNWARD bits which apply to this
     * expression; none by default.
     */
    int getOptimizeFlags()
    {
        return 0;
    }

    /**
     * Returns the expression <i>this</i><code>/</code><i>next</i>. Its
     * nodes are sorted in document order, without duplicates, unless the
     * flags tell that they already are.
     */
    ConvertibleNodeSetExpr compose(ConvertibleNodeSetExpr next)
    {
        // Built in both cases: the unsorted path is returned as is or wrapped by sort.
        ConvertibleNodeSetExpr expr = new SequenceComposeExpr(this, next);

        // A LOCAL step followed by a SELF or DOWNWARD step already yields nodes in document order
        // without duplicates, so the sort is skipped. Any other pair is sorted.
        if ((getOptimizeFlags() & LOCAL) != 0 &&
            (next.getOptimizeFlags() & (SELF | DOWNWARD)) != 0) {
            return expr;
        }

        return sort(expr);
    }

    /**
     * Returns an expression which sorts the nodes of <code>expr</code> in
     * document order and drops duplicates.
     */
    static ConvertibleNodeSetExpr sort(final ConvertibleNodeSetExpr expr)
    {
        return new ConvertibleNodeSetExpr() {
            public NodeIterator eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // The sort puts equal nodes side by side before UniqueNodeIterator sees them.
                return new UniqueNodeIterator(
                    NodeListSorter.sort(expr.eval(node, ctx),
                                        new DocumentOrderComparator()));
            }
        };
    }

    // -----------------------------------------------------------------------

    ConvertibleNodeSetExpr makeNodeSetExpr()
    {
        return this;
    }

    /**
     * The string-value of the first node, "" for an empty node-set.
     */
    ConvertibleStringExpr makeStringExpr()
    {
        final ConvertibleNodeSetExpr expr = this;

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Only the first node is read, in the order the expression yields them, and the
                // rest is left unread.
                XNode first = expr.eval(node, ctx).next();
                return (first == null) ? "" : Converter.toString(first);
            }
        };
    }

    ConvertibleNumberExpr makeNumberExpr()
    {
        // Goes through the string-value, so an empty node-set gives "" and then NaN.
        return makeStringExpr().makeNumberExpr();
    }

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        final ConvertibleNodeSetExpr expr = this;

        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // True as soon as one node exists; no more nodes are read.
                return (expr.eval(node, ctx).next() != null);
            }
        };
    }

    ConvertibleVariantExpr makeVariantExpr()
    {
        final ConvertibleNodeSetExpr expr = this;

        return new ConvertibleVariantExpr() {
            public Variant eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                return new NodeSetVariant(expr.eval(node, ctx));
            }
        };
    }
}
