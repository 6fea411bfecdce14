// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: an attribute pattern, with the value of its a:defaultValue annotation.
package com.thaiopensource.relaxng.impl;

import org.xml.sax.Locator;

public class AttributePattern extends Pattern
{
    private final NameClass nameClass;
    private final Pattern content;
    private final Locator locator;
    private final String defaultValue;

    AttributePattern(NameClass nameClass, Pattern content, Locator locator,
        String defaultValue)
    {
        this.nameClass = nameClass;
        this.content = content;
        this.locator = locator;
        this.defaultValue = defaultValue;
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

    /** Null when the attribute has no a:defaultValue annotation. */
    public String getDefaultValue()
    {
        return defaultValue;
    }
}
