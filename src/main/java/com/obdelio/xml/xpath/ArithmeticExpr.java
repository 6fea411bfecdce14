package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * The operators <code>+ - * div mod</code>.
 */
class ArithmeticExpr extends ConvertibleNumberExpr
{
    static final int ADD      = 0;
    static final int SUBTRACT = 1;
    static final int MULTIPLY = 2;
    static final int DIVIDE   = 3;
    static final int MODULO   = 4;

    /**
     * One of the constants above. Any other value acts as MODULO.
     */
    private int operator;
    private NumberExpr expr1, expr2;

    ArithmeticExpr(int operator, NumberExpr expr1, NumberExpr expr2)
    {
        this.operator = operator;
        this.expr1    = expr1;
        this.expr2    = expr2;
    }

    /**
     * Java double arithmetic, which is IEEE 754 as XPath wants; mod is
     * Java's <code>%</code>, which truncates like XPath's mod.
     */
    public double eval(XNode node, ExprContext ctx)
        throws EvalException
    {
        double n1 = expr1.eval(node, ctx);
        // Both operands are always evaluated, left first.
        double n2 = expr2.eval(node, ctx);

        switch (operator) {
        case ADD:
            return n1 + n2;
        case SUBTRACT:
            return n1 - n2;
        case MULTIPLY:
            return n1 * n2;
        case DIVIDE:
            // Division by zero gives Infinity, -Infinity or NaN, never an exception.
            return n1 / n2;
        default:
            // The sign follows the dividend: 5 mod -2 = 1 and -5 mod 2 = -1.
            return n1 % n2;
        }
    }
}
