// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a single name.
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.xml.util.Name;

public class SimpleNameClass extends NameClass
{
    private final Name name;

    SimpleNameClass(Name name)
    {
        this.name = name;
    }

    public Name getName()
    {
        return name;
    }
}
