// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the empty pattern.
package com.thaiopensource.relaxng.impl;

public class EmptyPattern extends Pattern
{
    EmptyPattern()
    {
    }
}
