package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

import java.io.File;
import java.io.IOException;

// save-document(file_name [, indented])

/* 
Saves the document containing the context node to file 'file_name'.
Does nothing if the context node has no document.

@param indented Defaults to 'true'.
*/
final class SaveDocumentCmd extends Command
{
   private final static String[] ARG_SPEC =
   {
      "file_name",  "String",  null,
      "indented",   "Boolean", "true"
   };

   @Override public void executeCommand(Object[] args, XNode node,
                                        ExprContext context, Script script, Console console) 
      throws IllegalArgumentException, IOException
   {
      Object[] parsed = parseArguments(args, ARG_SPEC, "save-document", 
                                          node, context, script);
      String file = (String) parsed[0];
      Boolean indent = (Boolean) parsed[1];

      // The context node is not checked for null, so a null context node fails before the document
      // check.
      Document doc = (Document) node.document();
      if (doc == null)
         return;

      // The qualified name makes clear that this is the local helper, which forces UTF-8 and picks
      // HTML or XML output from the root element.
      com.obdelio.xml.xed.SaveDocument.save(doc, 
                                            indent.booleanValue(), 
                                            new File(file));
   }
}
