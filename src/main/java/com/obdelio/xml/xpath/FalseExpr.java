/*
 * Boolean expression that evaluates to false for any node and context.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class FalseExpr extends ConvertibleBooleanExpr {

    public boolean eval(XNode node, ExprContext ctx) {
        return false;
    }
}
