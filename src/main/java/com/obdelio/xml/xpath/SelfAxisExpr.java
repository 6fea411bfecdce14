/*
 * Self axis: evaluation yields the context node alone, composing with another axis expression
 * returns that expression unchanged, and the string form is the context node's string value
 * computed directly.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class SelfAxisExpr extends AxisExpr
{public SelfAxisExpr()
{}

public NodeIterator eval(XNode context, ExprContext env)
{return new SingleNodeIterator(context);
}

int getOptimizeFlags()
{return 3;
}

ConvertibleNodeSetExpr compose(ConvertibleNodeSetExpr axisExpr)
{return axisExpr;
}

// CAUTION: should never return null!
ConvertibleStringExpr makeStringExpr()
{return new ConvertibleStringExpr() {
   public String eval(XNode context, ExprContext env) 
     throws EvalException
   {return Converter.toString(context);
   }
 };
}
}
