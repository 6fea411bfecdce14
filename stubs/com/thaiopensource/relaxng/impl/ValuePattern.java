// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a value pattern; the value is the one its datatype
// made from the schema text.
package com.thaiopensource.relaxng.impl;

import org.relaxng.datatype.Datatype;

public class ValuePattern extends Pattern
{
    private final Datatype datatype;
    private final Object value;

    ValuePattern(Datatype datatype, Object value)
    {
        this.datatype = datatype;
        this.value = value;
    }

    public Datatype getDatatype()
    {
        return datatype;
    }

    public Object getValue()
    {
        return value;
    }
}
