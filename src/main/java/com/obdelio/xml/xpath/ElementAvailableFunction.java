package com.obdelio.xml.xpath;

// boolean element-available(string qname)
class ElementAvailableFunction extends Function1
{
    /**
     * There are no instruction elements outside XSLT, so no element is
     * available.
     */
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
    {
        // Always false; the argument is neither converted nor evaluated.
        return new FalseExpr();
    }
}
