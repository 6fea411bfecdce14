/*
 * Pairs a VariantExpr with a string form in public final fields, and toString returns that string
 * form.
 */
package com.obdelio.xml.xed;

import com.obdelio.xml.xpath.VariantExpr;

/**
 * @exclude 
 */
final class XPathExpr
{
    public final VariantExpr expr;
    public final String stringForm;

    public XPathExpr(VariantExpr expr, String stringForm)
    {
        this.expr = expr;
        this.stringForm = stringForm;
    }

    public String toString()
    {
        return stringForm;
    }
}
