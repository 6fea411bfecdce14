// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: an element pattern.
package com.thaiopensource.relaxng.impl;

import org.xml.sax.Locator;

public class ElementPattern extends Pattern
{
    private final NameClass nameClass;
    Pattern content;
    private final Locator locator;

    /** The content is set once the element is made, for a recursive content to refer to it. */
    ElementPattern(NameClass nameClass, Locator locator)
    {
        this.nameClass = nameClass;
        this.locator = locator;
    }

    public NameClass getNameClass()
    {
        return nameClass;
    }

    public Pattern getContent()
    {
        return content;
    }

    public Locator getLocator()
    {
        return locator;
    }
}
