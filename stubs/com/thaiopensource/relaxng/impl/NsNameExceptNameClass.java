// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: nsName with except.
package com.thaiopensource.relaxng.impl;

public class NsNameExceptNameClass extends NameClass
{
    private final String namespace;
    private final NameClass except;

    NsNameExceptNameClass(String namespace, NameClass except)
    {
        this.namespace = namespace;
        this.except = except;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public NameClass getExcept()
    {
        return except;
    }
}
