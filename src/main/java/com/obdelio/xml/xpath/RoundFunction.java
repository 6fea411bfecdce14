/*
 * Builds round(): the argument is converted to a number and rounded half up through floor(value +
 * 0.5), so 2.5 gives 3 and -2.5 gives -2.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

class RoundFunction extends Function1
{ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
  throws ParseException
{final ConvertibleNumberExpr numberExpr = 
   arg.makeNumberExpr();
   
 return new ConvertibleNumberExpr() {
     public double eval(XNode context, ExprContext env)
       throws EvalException
     {double value = numberExpr.eval(context, env);
      
      // NaN and infinities pass through floor unchanged; -0.4 gives floor(0.1) = 0, which the next
      // step makes -0.
      double result = Math.floor(value + 0.5);
      
      // Negative values rounded to zero give negative zero.
      
      if (result == 0.0 && value < 0.0)
        result = -result;
      
      return result;
     }
   };
}
}
