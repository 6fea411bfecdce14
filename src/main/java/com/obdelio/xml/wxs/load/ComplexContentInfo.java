package com.obdelio.xml.wxs.load;

/**
 * Context-only node for a complexContent element; it adds no state of its own.
 */
final class ComplexContentInfo extends Info
{
    /**
     * Keeps only the parent link given by context.
     */
    public ComplexContentInfo(Info context)
    {
        super(context);
    }
}
