/*
 * Builds serialize(): the node-set argument is gathered into an array of Node objects and turned
 * into text by ClipboardFormat, using the prefix preferences of the first node's document.
 * Document, attribute and DOCTYPE nodes, and nodes that are not Node objects, raise EvalException
 * as soon as they are met. An empty node-set also raises EvalException.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixEntry;

import java.util.ArrayList;

class SerializeFunction extends Function1
{SerializeFunction()
{}

ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
  throws ParseException
{final ConvertibleNodeSetExpr nodeSetExpr = 
   arg.makeNodeSetExpr();
   
 return new ConvertibleStringExpr() {
   public String eval(XNode context, ExprContext env)
     throws EvalException
   {NodeIterator iter = nodeSetExpr.eval(context, env);
    // Stays null when the first node has no document, and is then passed to ClipboardFormat.format
    // as null.
    PrefixEntry prefixEntries[] = null;
    
    ArrayList nodes = new ArrayList();
    boolean first = true;
    XNode node;
    
    while ((node = iter.next()) != null) {
      switch (node.type()) {
        case DOCUMENT:
          throw new EvalException
            ("cannot serialize document nodes");

        case ATTRIBUTE:
          throw new EvalException
            ("cannot serialize attribute nodes");

        case DOCUMENT_TYPE_DECLARATION:
          throw new EvalException
            ("cannot serialize DOCTYPE nodes");
          
        default:
          if (node instanceof Node) {
            // Prefix preferences come from the first node's document only, even when later nodes
            // belong to other documents.
            if (first) {
              first = false;
              Document doc = (Document) node.document();
              if (doc != null)
                prefixEntries = doc.getPrefixPreferences(false);
            }

            nodes.add((Node) node);
          } else {
            throw new EvalException
              ("cannot serialize " + node.getClass().getName() + " objects");
          }
            
          break;
      }
    }

    int nodeCount = nodes.size();
    if (nodeCount == 0)
      throw new EvalException("cannot serialize the empty node-set");

    Node nodeArray[] = new Node[nodeCount];
    nodes.toArray(nodeArray);
    
    // The array returned by checkForFormat, not nodeArray, is what gets formatted, with nodeCount
    // as its count.
    Node[] checked = ClipboardFormat.checkForFormat(nodeArray, nodeCount);
    String text = ClipboardFormat.format(checked, 
                                         nodeCount, 
                                         prefixEntries, 
                                         true);
    return text;
   }
 };
}
}
