// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the base of group, choice and interleave.
package com.thaiopensource.relaxng.impl;

public abstract class BinaryPattern extends Pattern
{
    private final Pattern p1;
    private final Pattern p2;

    BinaryPattern(Pattern p1, Pattern p2)
    {
        this.p1 = p1;
        this.p2 = p2;
    }

    public Pattern getOperand1()
    {
        return p1;
    }

    public Pattern getOperand2()
    {
        return p2;
    }
}
