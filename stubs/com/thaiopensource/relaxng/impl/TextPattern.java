// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the text pattern.
package com.thaiopensource.relaxng.impl;

public class TextPattern extends Pattern
{
    TextPattern()
    {
    }
}
