/*
 * Pairs an attribute name with whether the attribute is required. Instances order by name, so
 * sorted collections of uses follow attribute name order.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.io.Serializable;

/**
 * @exclude
 */
public final class AttributeUse
    implements Serializable, Comparable<AttributeUse>
{
    public final Name name;

    public final boolean isRequired;

    public AttributeUse(Name name, boolean isRequired)
    {
        this.name = name;
        this.isRequired = isRequired;
    }

    @Override
    public int compareTo(AttributeUse other)
    {
        return name.compareTo(other.name);
    }
}
