/*
 * Base for functions taking exactly one argument: any other count is a ParseException at parse
 * time. Otherwise the single argument goes to the subclass's makeCallExpr, and prefixToNS is
 * ignored.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

abstract class Function1 implements Function {

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace prefixToNS)
        throws ParseException {

        if (args.length != 1) {
            throw new ParseException("expected one argument");
        }

        return makeCallExpr(args[0]);
    }
}
