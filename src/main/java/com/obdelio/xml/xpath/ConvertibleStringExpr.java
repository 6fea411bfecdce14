/*
 * Base for expressions whose static type is string. Each conversion wraps this expression and
 * converts its result on every evaluation; a node-set conversion throws ParseException at parse
 * time.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

abstract class ConvertibleStringExpr extends ConvertibleExpr
    implements StringExpr
{
    public abstract String eval(XNode node, ExprContext ctx)
        throws EvalException;

    /**
     * Not a constant; {@link LiteralExpr} overrides this.
     */
    public String constantValue()
    {
        // Returning null marks the value as unknown until evaluation.
        return null;
    }

    // -----------------------------------------------------------------------

    ConvertibleStringExpr makeStringExpr()
    {
        return this;
    }

    ConvertibleNumberExpr makeNumberExpr()
    {
        final ConvertibleStringExpr expr = this;

        return new ConvertibleNumberExpr() {
            public double eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Parses with Converter.toNumber, so " 12 " gives 12.0, while "1e3", "+1" and ""
                // all give NaN.
                return Converter.toNumber(expr.eval(node, ctx));
            }
        };
    }

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        final ConvertibleStringExpr expr = this;

        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Only the empty string is false; "false" and "0" are non-empty and so are true.
                return (expr.eval(node, ctx).length() > 0);
            }
        };
    }

    ConvertibleNodeSetExpr makeNodeSetExpr()
        throws ParseException
    {
        throw new ParseException("cannot convert a string to a node-set");
    }

    ConvertibleVariantExpr makeVariantExpr()
    {
        final ConvertibleStringExpr expr = this;

        return new ConvertibleVariantExpr() {
            public Variant eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Each evaluation builds a new StringVariant around the computed string.
                return new StringVariant(expr.eval(node, ctx));
            }
        };
    }
}
