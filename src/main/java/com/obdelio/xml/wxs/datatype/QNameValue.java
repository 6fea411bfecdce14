/*
 * Holds a parsed QName as a Name. parseQName builds it from a literal and a prefix mapping, and
 * rejects bad syntax. Equality and hashing rely on object identity of the Name. length counts only
 * the local part, so length facets ignore any prefix.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * A QName value.
 */
public class QNameValue extends Value
{
  // Static ---------------------------------------------------------

  public static QNameValue parseQName(String literal,
      PrefixToNamespace p2n) throws InvalidDataException
  {
    Name name = Name.parse(literal, false, p2n);
    // Name.parse reports bad syntax by returning null, which becomes a cvc-datatype-valid.1.2.1
    // error naming the rejected literal.
    if (name == null) {
      throw new InvalidDataException("cvc-datatype-valid.1.2.1",
        Msg.msg("qNameSyntax", literal));
    }

    return new QNameValue(name);
  }

  // Instance -------------------------------------------------------

  private final Name name;

  public QNameValue(Name name)
  {
    this.name = name;
  }

  // Public ---------------------------------------------------------

  public Name getName() {
    return name;
  }

  /**
   * Returns a String representation.
   *
   * @see Name#format
   */
  public String toString() {
    return toString(null);
  }

  /**
   * Returns a String representation.
   */
  public String toString(NamespaceToPrefixes n2p)
  {
    return name.format(false, n2p);
  }

  public int hashCode() {
    // Note: name is a canonicalized interned name.
    return System.identityHashCode(name);
  }

  public boolean equals(Object obj)
  {
    // Note: name is a canonicalized interned name.

    if (obj != null && (obj instanceof QNameValue)) {
      QNameValue other = (QNameValue) obj;
      return (name == other.name);
    }

    return false;
  }

  // Value ----------------------------------------------------------

  public int length() {
    // A name whose local part is item gives 4, with or without a prefix.
    return name.localPart.length();
  }
}
