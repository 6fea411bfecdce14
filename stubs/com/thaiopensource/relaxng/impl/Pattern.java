// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the base of the simplified pattern graph that the stand-in readers give (see
// SchemaReaderBase).
package com.thaiopensource.relaxng.impl;

public abstract class Pattern
{
    Pattern()
    {
    }
}
