package com.obdelio.xml.xpointer;

/**
 * One pointer part of an XPointer, in a scheme that this package supports: 
 * {@link ElementXPointer} (shorthand pointers and the <code>element()</code> 
 * scheme) or {@link XPointerXPointer} (the <code>xpointer()</code> scheme).
 */
public abstract class SimpleXPointer
{
    /**
     * Only subclasses create instances. The class has no state.
     */
    protected SimpleXPointer()
    {
    }
}
