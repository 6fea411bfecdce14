// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a oneOrMore pattern (zeroOrMore and optional are choices with empty).
package com.thaiopensource.relaxng.impl;

public class OneOrMorePattern extends Pattern
{
    private final Pattern p;

    OneOrMorePattern(Pattern p)
    {
        this.p = p;
    }

    public Pattern getOperand()
    {
        return p;
    }
}
