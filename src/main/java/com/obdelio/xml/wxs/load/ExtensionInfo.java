/*
 * Adds no state or behaviour to Info; it only passes the parent on.
 */
package com.obdelio.xml.wxs.load;

final class ExtensionInfo extends Info
{
    public ExtensionInfo(Info parent)
    {
        super(parent);
    }
}
