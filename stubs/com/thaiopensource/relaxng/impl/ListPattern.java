// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a list pattern.
package com.thaiopensource.relaxng.impl;

public class ListPattern extends Pattern
{
    private final Pattern p;

    ListPattern(Pattern p)
    {
        this.p = p;
    }

    public Pattern getOperand()
    {
        return p;
    }
}
