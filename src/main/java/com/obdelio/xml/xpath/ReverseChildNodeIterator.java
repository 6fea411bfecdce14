/*
 * Yields a node's children from last to first through preceding() links, skipping a DOCTYPE
 * declaration; a null context yields nothing.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.XNode;

class ReverseChildNodeIterator implements SafeNodeIterator
{private XNode node;

public ReverseChildNodeIterator(XNode context)
{if (context != null)
    context = context.lastChild();
    
 this.node = context;
}

public XNode next()
{XNode saved = node;
 
 if (node != null)
   node = node.preceding();
 
 if (saved instanceof DocumentTypeDeclaration)
   // Skip the DOCTYPE declaration.
   saved = next();
 return saved;
}
}
