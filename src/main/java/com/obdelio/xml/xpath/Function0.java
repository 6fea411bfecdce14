/*
 * Base for functions taking no arguments: any argument is a ParseException at parse time.
 * Otherwise the call goes to the subclass's no-argument makeCallExpr, and prefixToNS is ignored.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

abstract class Function0 implements Function {

    abstract ConvertibleExpr makeCallExpr()
        throws ParseException;

    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace prefixToNS)
        throws ParseException {

        if (args.length != 0) {
            throw new ParseException("expected zero arguments");
        }

        return makeCallExpr();
    }
}
