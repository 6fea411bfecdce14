// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a choice of two name classes.
package com.thaiopensource.relaxng.impl;

public class ChoiceNameClass extends NameClass
{
    private final NameClass nc1;
    private final NameClass nc2;

    ChoiceNameClass(NameClass nc1, NameClass nc2)
    {
        this.nc1 = nc1;
        this.nc2 = nc2;
    }

    public NameClass getOperand1()
    {
        return nc1;
    }

    public NameClass getOperand2()
    {
        return nc2;
    }
}
