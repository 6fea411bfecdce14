/*
 * Base for expressions whose static type is number. Each conversion wraps this expression and
 * applies the matching Converter method on every evaluation. Asking for a node-set throws
 * ParseException while the expression is being built.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

abstract class ConvertibleNumberExpr extends ConvertibleExpr
    implements NumberExpr
{
    public abstract double eval(XNode node, ExprContext ctx)
        throws EvalException;

    // -----------------------------------------------------------------------

    ConvertibleNumberExpr makeNumberExpr()
    {
        return this;
    }

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        final ConvertibleNumberExpr expr = this;

        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // 0 and NaN become false; anything else is true, including negative numbers and
                // infinities.
                return Converter.toBoolean(expr.eval(node, ctx));
            }
        };
    }

    ConvertibleStringExpr makeStringExpr()
    {
        final ConvertibleNumberExpr expr = this;

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Formats with Converter.toString(double): 3.0 gives "3", 0.5 gives "0.5" and NaN
                // gives "NaN".
                return Converter.toString(expr.eval(node, ctx));
            }
        };
    }

    ConvertibleNodeSetExpr makeNodeSetExpr()
        throws ParseException
    {
        throw new ParseException("cannot convert a number to a node-set");
    }

    ConvertibleVariantExpr makeVariantExpr()
    {
        final ConvertibleNumberExpr expr = this;

        return new ConvertibleVariantExpr() {
            public Variant eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Each evaluation builds a new NumberVariant holding the computed value.
                return new NumberVariant(expr.eval(node, ctx));
            }
        };
    }
}
