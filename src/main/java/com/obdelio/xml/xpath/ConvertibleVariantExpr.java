/*
 * Base for expressions whose type is known only at evaluation. Each conversion wraps this
 * expression and, on every evaluation, asks the resulting Variant to convert itself. Unlike the
 * other convertible bases, it converts to a node-set without a parse error, leaving any type
 * mismatch to the variant at run time.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An expression whose type is known only at run time: a variable
 * reference or an extension function call. Its conversions are done at
 * run time.
 */
abstract class ConvertibleVariantExpr extends ConvertibleExpr
    implements VariantExpr
{
    public abstract Variant eval(XNode node, ExprContext ctx)
        throws EvalException;

    // -----------------------------------------------------------------------

    ConvertibleVariantExpr makeVariantExpr()
    {
        // Already a variant expression, so no wrapper is built.
        return this;
    }

    ConvertibleStringExpr makeStringExpr()
    {
        final ConvertibleVariantExpr expr = this;

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // The conversion follows the runtime type of the variant, so one wrapper serves
                // string, number, boolean and node-set values alike.
                return expr.eval(node, ctx).convertToString();
            }
        };
    }

    ConvertibleNumberExpr makeNumberExpr()
    {
        final ConvertibleVariantExpr expr = this;

        return new ConvertibleNumberExpr() {
            public double eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Per-evaluation conversion: the same expression may yield a number in one call
                // and a node-set in the next.
                return expr.eval(node, ctx).convertToNumber();
            }
        };
    }

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        final ConvertibleVariantExpr expr = this;

        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                return expr.eval(node, ctx).convertToBoolean();
            }
        };
    }

    /**
     * Declares no ParseException, since the type cannot be checked before evaluation.
     */
    ConvertibleNodeSetExpr makeNodeSetExpr()
    {
        final ConvertibleVariantExpr expr = this;

        return new ConvertibleNodeSetExpr() {
            public NodeIterator eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // A value that is not a node-set is left to the variant's convertToNodeSet at
                // evaluation time.
                return expr.eval(node, ctx).convertToNodeSet();
            }
        };
    }
}
