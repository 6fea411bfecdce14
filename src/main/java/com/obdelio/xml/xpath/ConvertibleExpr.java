package com.obdelio.xml.xpath;

/**
 * An expression which can be converted to an expression of any of the
 * XPath types. The conversions follow the XPath 1.0 rules.
 */
abstract class ConvertibleExpr
{
    /**
     * Each conversion wraps this expression, and the one matching its own type returns this.
     */
    abstract ConvertibleStringExpr makeStringExpr();

    abstract ConvertibleNumberExpr makeNumberExpr();

    abstract ConvertibleBooleanExpr makeBooleanExpr();

    /**
     * Only node-set and variant expressions can be converted to node-set
     * expressions.
     */
    abstract ConvertibleNodeSetExpr makeNodeSetExpr()
        throws ParseException;

    /**
     * Always possible: the value keeps its type and is converted only when it is used.
     */
    abstract ConvertibleVariantExpr makeVariantExpr();
}
