package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.lang.reflect.Method;

/** Simple XPath function interface. This interface was designed to make easier
  * the creation of functions in a java-like style.
  * <p>
  * Let's see an example.
  * <p> 
  * In XPath
  * <pre>
  * contains("abc", "b")
  * </pre> 
  * will return {@link Boolean#TRUE true} because string <code>"abc"</code> 
  * contains the string <code>"b"</code>.
  * <p>
  * Now, if we want to implement the xpath function <code>my-contains</code> 
  * which will work exactly like <code>contains</code>, here's the java code.
  * <pre>
  * class MyContains {
  *
  *   public Variant doContains(VariantExpr args[], 
  *                             XNode context,
  *                             ExprContext env) throws EvalException
  *   {
  *     if (args.length != 2) throw new EvalException("invalid arity");
  *     String str1 = args[0].eval(context, env).convertToString();
  *     String str2 = args[1].eval(context, env).convertToString();
  *
  *     return str1.contains(str2) ? Variant.TRUE : Variant.FALSE;
  *   }
  * }
  * </pre>
  * <p>
  * And how this function will work in xpath
  * <pre>
  * ...
  * Method method = null;
  * try {
  *   method = MyContains.class.getMethod("doContains", METHOD_PARAMETER_TYPES);
  * } catch (NoSuchMethodException ex) {}
  *
  * // Register new SimpleFunctionImpl(new MyContains(), method)
  * // as "my-contains" in a SimpleFunctionTable.
  * ...
  * my-contains("abcd", "b");
  * </pre>
  * <p>
  * If my-contains() is called, then method <code>doContains()</code> 
  * of the registered <code>MyContains</code> object will be called.
  * Arguments will be passed through array <code>args[]</code>, context node
  * will be <code>context</code> and any other environmental info will be
  * in <code>env</code>.
  * <p>
  * Return value is decided to be of type {@link Variant}. We can return
  * any of its types.
  * <p>
  * Any exception thrown from <code>doContains()</code> will be caught
  * in the caller and thrown as type {@link EvalException} containing
  * error message and all information associated to it.
  * 
  * <p>
  * 
  * The {@linkplain com.obdelio.xml.xpath XNode XPath API} is not 
  * designed for practical uses.
  * It is designed primarily for {@linkplain com.obdelio.xml XNode API} 
  * implementers who need an object model equivalent to 
  * <a href='http://www.w3.org/TR/xslt'>XSLT 1.0</a>'s 
  * <a href='http://www.w3.org/TR/xpath'>Xpath 1.0</a> object model.
  * 
  * @see SimpleFunctionImpl
  * @see SimpleFunctionTable
  * @see Variant
  */
public 
interface SimpleFunction {
  /** The expected parameter types of java methods looking like <code>doContains</code>.
    */
  public static final Class<?>[] METHOD_PARAMETER_TYPES = { VariantExpr[].class, XNode.class, ExprContext.class };

  /** Get the object that implements the method described by {@link #getMethod()}.
    */
  public Object getObject();
  
  /** Get the method that will be called.
    */
  public Method getMethod();
}
