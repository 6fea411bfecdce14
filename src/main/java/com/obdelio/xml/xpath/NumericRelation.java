/*
 * Base for relations that compare numerically: atomic values, strings and booleans are all turned
 * into doubles and passed to the subclass's relate(double, double).
 */
package com.obdelio.xml.xpath;

abstract class NumericRelation extends Relation
{
    boolean relateAtomic(Variant v1, Variant v2)
        throws EvalException
    {
        return relate(v1.convertToNumber(), v2.convertToNumber());
    }

    boolean relate(String s1, String s2)
    {
        return relate(Converter.toNumber(s1), Converter.toNumber(s2));
    }

    boolean relate(boolean b1, boolean b2)
    {
        // true maps to 1.0 and false to 0.0, so comparing true with false compares 1.0 with 0.0.
        return relate(b1 ? 1.0 : 0.0, b2 ? 1.0 : 0.0);
    }
}
