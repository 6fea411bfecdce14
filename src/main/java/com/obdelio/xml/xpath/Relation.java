package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/** A primitive relation between two scalar values or between each value 
  * of two values sets.
  * <p>
  * A <b>scalar value</b> is either a {@link Boolean}, a {@link Double} 
  * or a {@link String}. 
  * <p>
  * A <b>value set</b> is a {@link NodeIterator}.
  * 
  * <p>
  * 
  * The {@linkplain com.obdelio.xml.xpath XNode XPath API} is not 
  * designed for practical uses.
  * It is designed primarily for {@linkplain com.obdelio.xml XNode API} 
  * implementers who need an object model equivalent to 
  * <a href='http://www.w3.org/TR/xslt'>XSLT 1.0</a>'s 
  * <a href='http://www.w3.org/TR/xpath'>Xpath 1.0</a> object model.
  */
abstract 
class Relation
{public Relation()
{}

///////////////////////////////////////////////////////////////////////
// 
///////////////////////////////////////////////////////////////////////

// Subclasses implement the relation between scalar values.

abstract boolean relate(String left, String right);

abstract boolean relate(boolean left, boolean right);

abstract boolean relate(double left, double right);

///////////////////////////////////////////////////////////////////////
// 
///////////////////////////////////////////////////////////////////////

boolean relate(NodeIterator left, NodeIterator right) 
     throws EvalException
{if (!(right instanceof CloneableNodeIterator))
   right = new CloneableNodeIteratorImpl(right);
 
 XNode leftNode;
 while ((leftNode = left.next()) != null) {
   String leftString = Converter.toString(leftNode);
 
   NodeIterator rightCloned =
     (NodeIterator) ((CloneableNodeIterator) right).clone();
   XNode rightNode;
   while ((rightNode = rightCloned.next()) != null) {
     String rightString = Converter.toString(rightNode);
     if (relate(leftString, rightString))
       return true; // !!!
   }
 }
 
 return false;
}

/**
 * Against a boolean, a node-set counts as true when it has at least one node.
 */
boolean relate(NodeIterator left, boolean right)
     throws EvalException
{boolean leftBoolean = (left.next() != null);
 return relate(leftBoolean, right);
}

/**
 * Each node's string value is converted to a number before comparing, so a node whose text is not
 * numeric yields whatever Converter.toNumber returns for it.
 */
boolean relate(NodeIterator left, double right)
     throws EvalException
{XNode leftNode;
 while ((leftNode = left.next()) != null) {
   String leftString = Converter.toString(leftNode);
   double leftNumber = Converter.toNumber(leftString);
   if (relate(leftNumber, right))
     return true; // !!!
 }
 
 return false;
}
   
boolean relate(NodeIterator left, String right)
     throws EvalException
{XNode leftNode;
 while ((leftNode = left.next()) != null) {
   String leftString = Converter.toString(leftNode);
   if (relate(leftString, right))
     return true; // !!!
 }
 
 return false;
}

boolean relate(boolean left, NodeIterator right)
     throws EvalException
{boolean rightBoolean = (right.next() != null);
 return relate(left, rightBoolean);
}

boolean relate(double left, NodeIterator right)
     throws EvalException
{XNode rightNode;
 while ((rightNode = right.next()) != null) {
   String rightString = Converter.toString(rightNode);
   double rightNumber = Converter.toNumber(rightString);
   if (relate(left, rightNumber))
     return true; // !!!
 }
 
 return false;
}
   
boolean relate(String left, NodeIterator right)
     throws EvalException
{XNode rightNode;
 while ((rightNode = right.next()) != null) {
   String rightString = Converter.toString(rightNode);
   if (relate(left, rightString))
     return true; // !!!
 }
 
 return false;
}

///////////////////////////////////////////////////////////////////////

// If either value is a node-set, the relation holds when it holds for
// at least one node of the node-set (compared as a string or a number)
// or, for booleans, for the emptiness test of the node-set.
// Otherwise, see relateAtomic().

boolean relate(Variant left, Variant right) 
     throws EvalException
{if (left.isNodeSet()) {
   if (right.isNodeSet()) 
     return relate(left.convertToNodeSet(), right.convertToNodeSet());
   else if (right.isNumber())
     return relate(left.convertToNodeSet(), right.convertToNumber());
   else if (right.isBoolean())
     return relate(left.convertToNodeSet(), right.convertToBoolean());
   else 
     return relate(left.convertToNodeSet(), right.convertToString());
 } else if (right.isNodeSet()) {
   if (left.isNumber())
     return relate(left.convertToNumber(), right.convertToNodeSet());
   else if (left.isBoolean())
     return relate(left.convertToBoolean(), right.convertToNodeSet());
   else
     return relate(left.convertToString(), right.convertToNodeSet());
 } else {
   return relateAtomic(left, right);
 }
}

// Compares as booleans if either value is a boolean, else as numbers
// if either value is a number, else as strings.
boolean relateAtomic(Variant left, Variant right) 
     throws EvalException
{if (left.isBoolean() || right.isBoolean())
   return relate(left.convertToBoolean(), right.convertToBoolean());
 else if (left.isNumber() || right.isNumber())
   return relate(left.convertToNumber(), right.convertToNumber());
 else 
   return relate(left.convertToString(), right.convertToString());
}
}
