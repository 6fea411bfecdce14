/*
 * Builds starts-with(): both arguments are converted to strings and compared with
 * String.startsWith, so an empty prefix always gives true; the value is evaluated before the
 * prefix.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class StartsWithFunction extends Function2
{ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, ConvertibleExpr arg2)
  throws ParseException
{final ConvertibleStringExpr valueExpr = 
   arg1.makeStringExpr();
   
 final ConvertibleStringExpr prefixExpr = 
   arg2.makeStringExpr();
 
 return new ConvertibleBooleanExpr() {
     public boolean eval(XNode context, ExprContext env)
       throws EvalException
     {return valueExpr.eval(context, env).startsWith(prefixExpr.eval(context, env));
     }
   };
}
}
