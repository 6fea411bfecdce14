/*
 * Base for reverse axes. makeDocumentOrderExpr wraps an axis expression whose nodes come in
 * reverse order and returns them in document order, by buffering all of them first.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

abstract 
class ReverseAxisExpr extends AxisExpr
{public ReverseAxisExpr()
{}

ConvertibleNodeSetExpr makeDocumentOrderExpr(final ConvertibleNodeSetExpr expr)
{return new ConvertibleNodeSetExpr() {
   public NodeIterator eval(XNode context, ExprContext env)
     throws EvalException
   {return reverse(expr.eval(context, env));
   }
 };
}

private static 
NodeIterator reverse(NodeIterator iter)
  throws EvalException
{XNode[] a = new XNode[10];
 int p = a.length;

 XNode node;
 while ((node = iter.next()) != null) {
   if (p == 0) {
     XNode[] b = a;
     a = new XNode[b.length * 2];
     // The buffer fills from the end toward index 0. When full it doubles, and the old nodes move
     // to the upper half: growing from 10 to 20 leaves p at 10, so the next node goes to index 9.
     System.arraycopy(b, 0, a, b.length, b.length);
     p = b.length;
   }

   a[--p] = node;
 }

 return new ArrayNodeIterator(a, p, a.length);
}
}
