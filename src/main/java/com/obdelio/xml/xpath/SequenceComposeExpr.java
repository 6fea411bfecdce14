/*
 * Composes two node-set expressions: expr1 runs on the context node and expr2 on each node that
 * expr1 yields. The results are chained lazily by SequenceComposeNodeIterator, and the optimize
 * flags are those of expr2.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class SequenceComposeExpr extends ConvertibleNodeSetExpr
{private ConvertibleNodeSetExpr expr1;
 private ConvertibleNodeSetExpr expr2;

SequenceComposeExpr(ConvertibleNodeSetExpr expr1,
                    ConvertibleNodeSetExpr expr2)
{this.expr1 = expr1;
 this.expr2 = expr2;
}

public NodeIterator eval(XNode context, ExprContext env)
  throws EvalException
{return new SequenceComposeNodeIterator(expr1.eval(context, env),
                                        expr2, env);
}

int getOptimizeFlags()
{return expr2.getOptimizeFlags();
}
}
