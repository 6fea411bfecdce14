/*
 * Implements XPath system-property(). When the call is parsed, it checks for exactly one argument
 * and makes it a string expression. When the call is evaluated, that string is resolved as a
 * qualified name with the prefix bindings captured at parse time, and only xsl:version yields a
 * value.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

// object system-property(string qname)
class SystemPropertyFunction implements Function
{
    private static final String XSLT_NAMESPACE =
        "http://www.w3.org/1999/XSL/Transform";

    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], final PrefixToNamespace prefixToNS)
        throws ParseException
    {
        // The raw argument array is received here, so the argument count is checked by hand.
        if (args.length != 1) {
            throw new ParseException("expected one argument");
        }

        final ConvertibleStringExpr expr = args[0].makeStringExpr();

        return new ConvertibleVariantExpr() {
            public Variant eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Prefixes are resolved against the bindings in scope where the call was parsed,
                // not against anything in the evaluation context.
                Name name = KeyFunction.parseName(expr.eval(node, ctx),
                                                  prefixToNS);

                // Only xsl:version is known: this is an XPath 1.0 engine.
                if (XSLT_NAMESPACE.equals(name.namespace.uri) &&
                    "version".equals(name.localPart)) {
                    return new NumberVariant(1.0);
                }
                // Any other name, including one outside the XSLT namespace, gives the empty
                // string.
                return new StringVariant("");
            }
        };
    }
}
