/*
 * string(x) is just x converted to a string expression, with no extra wrapper.
 */
package com.obdelio.xml.xpath;

class StringFunction extends FunctionOpt1
{ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
  throws ParseException
{return arg.makeStringExpr();
}
}
