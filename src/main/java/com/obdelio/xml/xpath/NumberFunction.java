/*
 * Compiles XPath number(): the call is just the argument's own number conversion, with no extra
 * wrapper expression.
 */
package com.obdelio.xml.xpath;

// number number(string s?)
class NumberFunction extends FunctionOpt1
{
    NumberFunction()
    {}

    ConvertibleExpr makeCallExpr(ConvertibleExpr cexpr)
        throws ParseException
    {
        return cexpr.makeNumberExpr();
    }
}
