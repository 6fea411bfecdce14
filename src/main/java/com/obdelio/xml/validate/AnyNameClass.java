package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;

/**
 * NameClass that matches any name.
 */
public class AnyNameClass implements NameClass
{
    /**
     * The single instance of this class.
     */
    public static final AnyNameClass INSTANCE = new AnyNameClass();

    // NameClass impl.

    /**
     * Always true.
     */
    public boolean containsName(Name name)
    {
        // No name is ever rejected.
        return true;
    }

    /**
     * Always true.
     */
    public boolean containsAnyName()
    {
        return true;
    }
}
