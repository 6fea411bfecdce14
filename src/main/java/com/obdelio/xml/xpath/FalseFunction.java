/*
 * Zero-argument function whose call compiles to a constant-false FalseExpr.
 */
package com.obdelio.xml.xpath;

class FalseFunction extends Function0 {

    ConvertibleExpr makeCallExpr() {
        return new FalseExpr();
    }
}
