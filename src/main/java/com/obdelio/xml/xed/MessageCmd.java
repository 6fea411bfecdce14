package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

// message(message_part*)

/* 
Displays a message to the user.

The string values of all arguments are concatenated and the resulting
string is displayed using Console.showMessage(), if a console is
available. An ERROR message also aborts the command.
*/
class MessageCmd extends Command
{
   protected Console.MessageType messageType;

   private final static String[] ARG_SPEC =
   {
      "message_part", "String", "..."
   };

   public MessageCmd()
   {
      this(Console.MessageType.INFO);
   }

   protected MessageCmd(Console.MessageType messageType)
   {
      this.messageType = messageType;
   }
			 
   @Override public void executeCommand(Object[] args, XNode node,
                                        ExprContext context, Script script, Console console) 
      throws IllegalArgumentException, RuntimeException
   {
      Object[] parsed = parseArguments(args, ARG_SPEC, "message", 
                                          node, context, script);

      StringBuilder sb = new StringBuilder();
      for (Object o : parsed)
         sb.append(o);

      String message = sb.toString();

      // Without a console, the message is only visible through the ERROR exception.
      if (console != null)
         console.showMessage(message, this.messageType);

      // An ERROR message aborts the command after it has been shown.
      if (this.messageType == Console.MessageType.ERROR)
         throw new RuntimeException(message);
   }
}
