/*
 * Implements function-available() by reading the argument's string value and parsing it as a
 * possibly prefixed name. The name is then checked against the functions ExprParser knows.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

class FunctionAvailableFunction implements Function {

    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], final PrefixToNamespace prefixToNS)
        throws ParseException {

        if (args.length != 1) {
            throw new ParseException("expected one argument");
        }

        final ConvertibleStringExpr stringExpr = args[0].makeStringExpr();

        return new ConvertibleBooleanExpr() {

            public boolean eval(XNode node, ExprContext ctx)
                throws EvalException {

                String name = stringExpr.eval(node, ctx);

                // The name is resolved on each evaluation, using the prefix mappings captured when
                // the call was parsed.
                return ExprParser.isFunctionAvailable(
                    KeyFunction.parseName(name, prefixToNS));
            }
        };
    }
}
