// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: nsName.
package com.thaiopensource.relaxng.impl;

public class NsNameClass extends NameClass
{
    private final String namespace;

    NsNameClass(String namespace)
    {
        this.namespace = namespace;
    }

    public String getNamespace()
    {
        return namespace;
    }
}
