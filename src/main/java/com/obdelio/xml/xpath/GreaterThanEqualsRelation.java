package com.obdelio.xml.xpath;

class GreaterThanEqualsRelation extends NumericRelation {

    /**
     * Any comparison involving NaN is false, as for Java doubles.
     */
    boolean relate(double f0, double f1) {
        return (f0 >= f1);
    }
}
