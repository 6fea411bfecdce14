// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the any name class.
package com.thaiopensource.relaxng.impl;

public class AnyNameClass extends NameClass
{
    AnyNameClass()
    {
    }
}
