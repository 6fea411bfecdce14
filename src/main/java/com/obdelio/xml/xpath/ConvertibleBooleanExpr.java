/*
 * Base for expressions whose static type is boolean. It supplies the XPath 1.0 conversions by
 * wrapping itself in an expression that evaluates it and maps the result. Converting to a node-set
 * fails at parse time.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

abstract class ConvertibleBooleanExpr extends ConvertibleExpr
    implements BooleanExpr
{
    public abstract boolean eval(XNode node, ExprContext ctx)
        throws EvalException;

    // -----------------------------------------------------------------------

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        // Already boolean, so no wrapper is built.
        return this;
    }

    ConvertibleNumberExpr makeNumberExpr()
    {
        final ConvertibleBooleanExpr expr = this;

        return new ConvertibleNumberExpr() {
            public double eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // true maps to 1.0 and false to 0.0, so number(true()) is 1.
                return expr.eval(node, ctx) ? 1.0 : 0.0;
            }
        };
    }

    ConvertibleStringExpr makeStringExpr()
    {
        final ConvertibleBooleanExpr expr = this;

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // The words are lowercase, so string(1 = 1) gives "true".
                return expr.eval(node, ctx) ? "true" : "false";
            }
        };
    }

    ConvertibleNodeSetExpr makeNodeSetExpr()
        throws ParseException
    {
        throw new ParseException("cannot convert a boolean to a node-set");
    }

    ConvertibleVariantExpr makeVariantExpr()
    {
        final ConvertibleBooleanExpr expr = this;

        return new ConvertibleVariantExpr() {
            public Variant eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Returns the Variant.TRUE or Variant.FALSE constant rather than building a new
                // variant for each evaluation.
                return expr.eval(node, ctx) ? Variant.TRUE : Variant.FALSE;
            }
        };
    }
}
