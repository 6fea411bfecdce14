// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a data pattern with except. It does not extend DataPattern, because the code tests
// DataPattern first.
package com.thaiopensource.relaxng.impl;

import org.relaxng.datatype.Datatype;

public class DataExceptPattern extends Pattern
{
    private final Datatype datatype;
    private final Pattern except;

    DataExceptPattern(Datatype datatype, Pattern except)
    {
        this.datatype = datatype;
        this.except = except;
    }

    public Datatype getDatatype()
    {
        return datatype;
    }

    public Pattern getExcept()
    {
        return except;
    }
}
