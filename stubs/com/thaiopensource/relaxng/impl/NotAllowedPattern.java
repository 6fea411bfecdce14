// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the notAllowed pattern.
package com.thaiopensource.relaxng.impl;

public class NotAllowedPattern extends Pattern
{
    NotAllowedPattern()
    {
    }
}
