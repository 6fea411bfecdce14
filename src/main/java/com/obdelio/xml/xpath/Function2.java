/*
 * Base for functions taking exactly two arguments: any other count is a ParseException at parse
 * time. Otherwise both arguments go, in order, to the subclass's makeCallExpr, and prefixToNS is
 * ignored.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

abstract class Function2 implements Function {

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr arg0, ConvertibleExpr arg1)
        throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace prefixToNS)
        throws ParseException {

        if (args.length != 2) {
            throw new ParseException("expected two arguments");
        }

        return makeCallExpr(args[0], args[1]);
    }
}
