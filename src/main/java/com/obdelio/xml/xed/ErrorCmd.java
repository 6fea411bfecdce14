/*
 * A message command bound to the console's ERROR message type.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;

final class ErrorCmd extends MessageCmd
{
    public ErrorCmd()
    {
        super(Console.MessageType.ERROR);
    }
}
