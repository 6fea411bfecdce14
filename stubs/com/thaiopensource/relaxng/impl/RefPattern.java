// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a reference to a definition. The stand-in readers never make one, because the graph
// they give is expanded; the type is here because the code looks for it.
package com.thaiopensource.relaxng.impl;

public abstract class RefPattern extends Pattern
{
    RefPattern()
    {
    }

    public abstract Pattern getPattern();
}
