/*
 * Turns a call's parsed argument expressions into an evaluable expression; prefixToNS resolves
 * prefixes.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.PrefixToNamespace;

interface Function {

    ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace prefixToNS)
        throws ParseException;
}
