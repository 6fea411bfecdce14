/*
 * Chains the results of expr evaluated on each node of iter1, in iter1's order, without removing
 * duplicates.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class SequenceComposeNodeIterator implements NodeIterator
{private NodeIterator iter1;
 private NodeIterator iter2;
 private NodeSetExpr expr;
 private ExprContext context;

SequenceComposeNodeIterator(NodeIterator iter1,
                            NodeSetExpr expr,
                            ExprContext context)
{this.iter1 = iter1;
 this.expr = expr;
 this.context = context;
 
 // Starting empty makes the first next() pull a node from iter1 before anything else.
 this.iter2 = NullNodeIterator.INSTANCE;
}

public XNode next()
  throws EvalException
{XNode node2;

 // Looping lets a node whose result is empty lead to the next node instead of ending the sequence.
 while ((node2 = iter2.next()) == null) {
   XNode node1 = iter1.next();
   if (node1 == null)
     return null;

   iter2 = expr.eval(node1, context);
 }

 return node2;
}
}
