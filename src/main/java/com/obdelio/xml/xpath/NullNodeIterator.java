/*
 * Iterator over an empty node-set: next() returns null from the very first call.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

public class NullNodeIterator implements NodeIterator
{
    /**
     * The iterator holds no state, so one shared instance serves every caller.
     */
    public static final NullNodeIterator INSTANCE = new NullNodeIterator();

//--NodeIterator interface-----------------------------------------

    public XNode next()
    {
        return null;
    }
}
