/*
 * Info subclass that passes its context on to Info and adds nothing else.
 */
package com.obdelio.xml.wxs.load;

final class SimpleContentInfo extends Info
{
    public SimpleContentInfo(Info context)
    {
        super(context);
    }
}
