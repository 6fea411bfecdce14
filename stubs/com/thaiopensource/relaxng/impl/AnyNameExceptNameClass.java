// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: anyName with except.
package com.thaiopensource.relaxng.impl;

public class AnyNameExceptNameClass extends NameClass
{
    private final NameClass except;

    AnyNameExceptNameClass(NameClass except)
    {
        this.except = except;
    }

    public NameClass getExcept()
    {
        return except;
    }
}
