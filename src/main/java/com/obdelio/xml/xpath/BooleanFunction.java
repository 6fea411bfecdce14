/*
 * Implements boolean() by converting its argument expression into a boolean expression.
 */
package com.obdelio.xml.xpath;

// boolean boolean(object arg)
class BooleanFunction extends Function1
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
    {
        return arg.makeBooleanExpr();
    }
}
