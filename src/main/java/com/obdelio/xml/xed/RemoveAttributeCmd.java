/*
 * Implements remove-attribute. The arguments are parsed into an attribute Name and an Element, the
 * element defaulting to the context node, and that attribute is then removed from the element.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;

// remove-attribute(name [, element])

/*
    Removes an attribute 'name' of 'element'.
*/
final class RemoveAttributeCmd extends Command
{
   /**
    * Each argument is described by three strings: its name, its type and its default, here the
    * context node for element.
    */
   private final static String[] ARG_SPEC =
   {
      "name",    "Name",    null,
      "element", "Element", "(context node)"
   };

   @Override public void executeCommand(Object[] args, XNode node,
                                        ExprContext context, Script script, Console console) 
      throws IllegalArgumentException
   {
      Object[] parsed = parseArguments(args, ARG_SPEC, "remove-attribute", 
                                          node, context, script);
      Name attrName = (Name) parsed[0];
      Element element = (Element) parsed[1];

      element.removeAttribute(attrName);
   }
}
