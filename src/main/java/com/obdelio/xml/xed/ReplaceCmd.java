package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

// replace(replacement [, replaced])

/*
Replaces 'replaced' by the nodes in 'replacement'.

@param replacement Replacement nodes. May be empty, in which case
'replaced' is simply deleted.

@param replaced Defaults to context node.
*/
final class ReplaceCmd extends Command
{
   private final static String[] ARG_SPEC =
   {
      "replacement", "Node*", null,
      "replaced",    "Node",  "(context node)"
   };

   @Override public void executeCommand(Object[] args, XNode node,
                                        ExprContext context, Script script, Console console) 
      throws IllegalArgumentException
   {
      Object[] parsed = parseArguments(args, ARG_SPEC, "replace", 
                                          node, context, script);
      Node[] replacement = (Node[]) parsed[0];
      Node replaced = (Node) parsed[1];

      // A group element in the replacement is unwrapped, so its children replace the target, not
      // the group itself.
      replacement = NodeUtil.getNodes(replacement);
      // An empty replacement deletes 'replaced' and merges the text around it.
      NodeUtil.replace(replaced, replacement);
   }
}
