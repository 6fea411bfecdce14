/*
 * Implements XPath true(), a zero-argument call whose expression ignores the context node and the
 * context and always yields true.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

// boolean true()
class TrueFunction extends Function0
{
    ConvertibleExpr makeCallExpr()
    {
        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode node, ExprContext ctx)
            {
                return true;
            }
        };
    }
}
