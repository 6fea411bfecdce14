/*
 * A MessageCmd fixed to the WARNING console message type.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;

final class WarningCmd extends MessageCmd
{
    public WarningCmd()
    {
        super(Console.MessageType.WARNING);
    }
}
