/*
 * Adds nothing to Info; SimpleTypeInfo.initUnion uses it as the context of inline member types.
 */
package com.obdelio.xml.wxs.load;

final class UnionInfo extends Info
{
    public UnionInfo(Info context)
    {
        super(context);
    }
}
