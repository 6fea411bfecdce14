/*
 * Base for functions with an optional argument: more than one argument is a ParseException. When
 * the argument is omitted, a SelfAxisExpr stands in, so the call applies to the context node.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

abstract class FunctionOpt1 implements Function {

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace prefixToNS)
        throws ParseException {

        if (args.length > 1) {
            throw new ParseException("expected zero or one argument");
        }

        return makeCallExpr((args.length == 0) ? new SelfAxisExpr() : args[0]);
    }
}
