package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

public 
interface StringExpr 
{
 /** This expression's constant value if it has one, 
   * {@code null} otherwise. 
   */
  public String constantValue();
    
 /** Evaluates this expression.
   *
   * @param context the context node.
   *
   * @param env the evaluation environment.
   *
   * @see ExprContext
   */
  public String eval(XNode context, ExprContext env) 
     throws EvalException;   
}
