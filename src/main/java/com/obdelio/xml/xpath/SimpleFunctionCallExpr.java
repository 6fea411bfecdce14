/*
 * Calls a Java method reflectively as an XPath function. The argument expressions are passed
 * unevaluated, along with the context node and environment, and the method's Variant result is
 * returned. Reflection errors, a result of another type and exceptions thrown by the method are
 * reported as EvalException naming the method's declaring class and name.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class SimpleFunctionCallExpr extends ConvertibleVariantExpr
{private final Object object;
 private final Method method;
 private final VariantExpr[] args;

SimpleFunctionCallExpr(Object object, Method method, VariantExpr[] args)
{this.object = object;
 this.method = method;
 this.args = args;
}

public Variant eval(XNode context, ExprContext env)
  throws EvalException
{try {
    // A null result passes the cast and is returned as null.
    return (Variant) method.invoke(object, new Object[] { args, context, env }); 
 } catch (IllegalAccessException ex) {
    throw new EvalException("cannot invoke '" + methodName() + "': illegal access");
 } catch (IllegalArgumentException ex) { 
    throw new EvalException("cannot invoke '" + methodName() + "': illegal arguments");
 } catch (InvocationTargetException ex) {
    // An EvalException from the method is rethrown as is; any other cause is wrapped, with its
    // class name as the message when it has none.
    Throwable cause = ex.getCause();
    if (cause instanceof EvalException) {
      throw (EvalException) cause;
    } else {
      String msg = cause.getMessage();
      if (msg == null)
        msg = cause.getClass().getName();

      throw new EvalException("cannot invoke '" + methodName() + "': " +  msg, 
                              cause);
    }
 } catch (ClassCastException ex) { 
    throw new EvalException("cannot invoke '" + methodName() + "': does not return a Variant");
 }
}

private String methodName()
{return method.getDeclaringClass().getName() + "." + method.getName();
}
}
