// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a data pattern without except.
package com.thaiopensource.relaxng.impl;

import org.relaxng.datatype.Datatype;

public class DataPattern extends Pattern
{
    private final Datatype datatype;

    DataPattern(Datatype datatype)
    {
        this.datatype = datatype;
    }

    public Datatype getDatatype()
    {
        return datatype;
    }
}
