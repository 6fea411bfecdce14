/*
 * Inequality relation for strings, booleans and numbers; each overload returns the negation of
 * equality for its type.
 */
package com.obdelio.xml.xpath;

class NotEqualsRelation extends Relation
{
    boolean relate(String s1, String s2)
    {
        return !s1.equals(s2);
    }

    boolean relate(boolean b1, boolean b2)
    {
        return (b1 != b2);
    }

    boolean relate(double n1, double n2)
    {
        // With doubles, NaN != NaN is true, so any comparison involving NaN reports not equal.
        return (n1 != n2);
    }
}
