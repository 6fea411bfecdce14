// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the base of the name classes.
package com.thaiopensource.relaxng.impl;

public abstract class NameClass
{
    NameClass()
    {
    }
}
