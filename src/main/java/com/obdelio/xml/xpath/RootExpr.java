/*
 * Evaluates the wrapped node-set expression with the context node's document as the context node.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class RootExpr extends ConvertibleNodeSetExpr
{private NodeSetExpr expr;

RootExpr(NodeSetExpr expr)
{this.expr = expr;
}
   
public NodeIterator eval(XNode context, ExprContext env)
  throws EvalException
{return expr.eval(context.document(), env);
}
}
