package com.obdelio.xml.xpath;

/** XPath simple function table.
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
  * @see SimpleFunction
  */
public 
interface SimpleFunctionTable 
{
   
 /** Get the simple function identified by a qualified or unqualified name.
   * <p>
   * One should call <code>getSimpleFunction("my-function")</code> to call 
   * an unqualified function (not enclosed into a namespace) and 
   * <code>getSimpleFunction("p:my-function")</code> to call a qualified function.
   * <p>
   * In the latter case it is up to the {@link SimpleFunctionTable} implementation 
   * to implement IRIs and prefixes.
   *
   * @param name qualified or unqualified name that identifies the function.
   *
   * @see SimpleFunction
   * @see SimpleFunctionImpl
   */
  public SimpleFunction getSimpleFunction(String name);
}
