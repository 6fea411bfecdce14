/*
 * Builds the property() XPath function, which returns as a string a named property of the first
 * node of a node-set, or of its owning element when that node is an attribute. The public
 * makeCallExpr checks arity and puts the arguments in order. The two-argument overload then turns
 * them into a string expression and a node-set expression, and returns an expression that does the
 * lookup at evaluation time.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

class PropertyFunction implements Function
{public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace namespaces)
 throws ParseException
{if (args.length < 1 || args.length > 2)
   throw new ParseException("should be: property(name, node-set?)");
 
 if (args.length == 1)
 // Assume property(name) = property(name, context).
 return makeCallExpr(args[0], new SelfAxisExpr());
 
 // When the second argument is a literal, it is taken as the name, so property(., "p") and
 // property("p", .) give the same result.
 if (args[1] instanceof LiteralExpr)
   // Assume property(node-set, name) = property(name, node-set).
   return makeCallExpr(args[1], args[0]);
 else
   return makeCallExpr(args[0], args[1]);
}

ConvertibleExpr makeCallExpr(ConvertibleExpr nameExpr, ConvertibleExpr nodeExpr)
 throws ParseException
{final ConvertibleStringExpr stringExpr = nameExpr.makeStringExpr();
 final ConvertibleNodeSetExpr nodeSetExpr = nodeExpr.makeNodeSetExpr();
 
 return new ConvertibleStringExpr() {
   public String eval(XNode context, ExprContext env) throws EvalException 
   {// Use the first node of 'nodeSetExpr' (or the element of an attribute)
    // as the property holder.
    Node node = null;
    XNode first = nodeSetExpr.eval(context, env).next();
    if (first != null) {
      if (first instanceof Attribute)
        node = ((Attribute) first).element;
      else if (first instanceof Node)
        node = (Node) first;
    }
    
    if (node != null) {
      // Parse the property name.
      String propertyName2 = stringExpr.eval(context, env);

      Name name = Name.parse(propertyName2,
                             true,
                             context.namespacePrefixMap());
      // A name that does not parse against the context node's prefix map is retried as a plain
      // string.
      if (name == null) 
        name = Name.fromString(propertyName2);
      
      if (name != null) {
        Object property = node.getProperty(name);
        if (property != null)
          return property.toString();
      }
    } 
    
    // An empty node-set, a first node that is neither Node nor Attribute, an unusable name or an
    // absent property all give the empty string.
    return "";
   }
 };
}
}
