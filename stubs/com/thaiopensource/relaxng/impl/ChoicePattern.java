// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a binary choice pattern.
package com.thaiopensource.relaxng.impl;

public class ChoicePattern extends BinaryPattern
{
    ChoicePattern(Pattern p1, Pattern p2)
    {
        super(p1, p2);
    }
}
