/*
 * Implements format-number() with a number and a DecimalFormat pattern. US symbols are used, so
 * the decimal separator is '.' whatever the default locale.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class FormatNumberFunction extends Function2 {

    ConvertibleExpr makeCallExpr(ConvertibleExpr arg0, ConvertibleExpr arg1) {
        final ConvertibleNumberExpr expr = arg0.makeNumberExpr();
        final ConvertibleStringExpr format = arg1.makeStringExpr();

        return new ConvertibleStringExpr() {

            public String eval(XNode node, ExprContext ctx)
                throws EvalException {

                try {
                    // The pattern is parsed on every evaluation because its string may vary per
                    // node; a malformed pattern's IllegalArgumentException becomes an
                    // EvalException.
                    DecimalFormat df = new DecimalFormat(format.eval(node, ctx),
                        new DecimalFormatSymbols(Locale.US));
                    return df.format(expr.eval(node, ctx));
                } catch (IllegalArgumentException e) {
                    throw new EvalException("invalid format pattern");
                }
            }
        };
    }
}
