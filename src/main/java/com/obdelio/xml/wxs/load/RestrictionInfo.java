/*
 * Info subclass that adds nothing beyond passing its parent to Info.
 */
package com.obdelio.xml.wxs.load;

final class RestrictionInfo extends Info
{
    public RestrictionInfo(Info parent) 
    {
        super(parent);
    }
}
