// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the built-in "string" datatype of RELAX NG. The stand-in readers never make one,
// because rngom serves the built-in datatypes through the W3C XML Schema library; the type is
// here because the code looks for it.
package com.thaiopensource.relaxng.impl;

import org.relaxng.datatype.Datatype;

public abstract class StringDatatype implements Datatype
{
    StringDatatype()
    {
    }
}
