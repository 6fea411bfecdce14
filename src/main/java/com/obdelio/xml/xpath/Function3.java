/*
 * Base for functions taking exactly three arguments: any other count is a ParseException at parse
 * time. Otherwise the three arguments go, in order, to the subclass's makeCallExpr, and prefixToNS
 * is ignored.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

abstract class Function3 implements Function {

    abstract ConvertibleExpr makeCallExpr(ConvertibleExpr arg0, ConvertibleExpr arg1, ConvertibleExpr arg2)
        throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace prefixToNS)
        throws ParseException {

        if (args.length != 3) {
            throw new ParseException("expected three arguments");
        }

        return makeCallExpr(args[0], args[1], args[2]);
    }
}
