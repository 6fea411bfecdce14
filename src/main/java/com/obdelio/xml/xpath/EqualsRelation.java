package com.obdelio.xml.xpath;

class EqualsRelation extends Relation
{
    boolean relate(String s1, String s2)
    {
        // Exact, case-sensitive comparison, with no white space trimmed.
        return s1.equals(s2);
    }

    boolean relate(boolean b1, boolean b2)
    {
        return (b1 == b2);
    }

    boolean relate(double n1, double n2)
    {
        // NaN is equal to nothing, not even to NaN.
        return (n1 == n2);
    }
}
