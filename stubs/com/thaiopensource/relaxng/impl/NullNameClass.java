// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the null name class.
package com.thaiopensource.relaxng.impl;

public class NullNameClass extends NameClass
{
    NullNameClass()
    {
    }
}
