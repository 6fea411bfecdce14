package com.obdelio.xml.xpath;

import java.lang.reflect.Method;

/** Implementation of interface {@link SimpleFunction}.
  */
public final 
class SimpleFunctionImpl implements SimpleFunction 
{
  /** Object that implements the method.
    */
  public final Object object;
  
  /** Method.
    */
  public final Method method;
  
  /** Constructor.
    */
  public SimpleFunctionImpl(Object object, Method method) 
  {
    // Neither argument is checked; the method must accept METHOD_PARAMETER_TYPES and return a
    // Variant.
    this.object = object;
    this.method = method;
  }
  
  /** Implementation of {@link SimpleFunction#getObject()}.
    */
  public Object getObject() 
  {
    return object;
  }
  
  /** Implementation of {@link SimpleFunction#getMethod()}.
    */
  public Method getMethod() 
  {
    return method;
  }
}
