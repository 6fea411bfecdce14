package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;

/**
 * A NameClass represents a set of element or attribute names.
 */
public interface NameClass {
    /**
     * Returns true if a specified element or attribute name is contained
     * in this name class. Returns false if a specified element or attribute
     * name is not contained in this name class.
     */
    public boolean containsName(Name name);

    /**
     * Returns true if and only if this name class represents any possible
     * element or attribute name.
     */
    public boolean containsAnyName();
}
