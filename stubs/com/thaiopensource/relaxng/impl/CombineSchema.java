// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: two schemas combined. The stand-in readers never make one; the type is here because
// the code looks for it.
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.validate.Schema;

public abstract class CombineSchema implements Schema
{
    public abstract Schema getSchema1();

    public abstract Schema getSchema2();
}
