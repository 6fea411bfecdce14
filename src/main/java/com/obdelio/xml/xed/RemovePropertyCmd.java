/*
 * Implements remove-property. The arguments are parsed into a property Name and a Node, the node
 * defaulting to the context node, and that property is then removed from the node.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;

// remove-property(name[, node])

/*
    Removes a property 'name' of 'node'.
*/
final class RemovePropertyCmd extends Command
{
   /**
    * Entries come in triples of argument name, type and default; node falls back to the context
    * node.
    */
   private final static String[] ARG_SPEC =
   {
      "name", "Name",  null,
      "node", "Node",  "(context node)"
   };

   @Override public void executeCommand(Object[] args, XNode node,
                                        ExprContext context, Script script, Console console) 
      throws IllegalArgumentException
   {
      Object[] parsed = parseArguments(args, ARG_SPEC, "remove-property", 
                                          node, context, script);
      Name propName = (Name) parsed[0];
      Node nod = (Node) parsed[1];

      nod.removeProperty(propName);
   }
}
