/*
 * Defines the QName datatype as a shared BASE instance. Its parsing turns a literal into a
 * QNameValue by resolving the prefix through the supplied prefix-to-namespace mapping.
 * Restrictions on it may use only the length-family, pattern, enumeration and whiteSpace facets.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * A QName datatype.
 *
 * @exclude
 */
public class QNameType extends NonStringType
{
  // Static ---------------------------------------------------------

  public static final QNameType BASE = new QNameType();

  // Instance -------------------------------------------------------

  protected QNameType()
  {}

  private Object readResolve() throws ObjectStreamException
  {
    // Keeps the shared BASE instance unique after deserialization.
    return (baseType == null) ? BASE : this;
  }

  public int getSupportedFacets()
  {
    // length, minLength, maxLength, pattern, enumeration, whiteSpace.
    return 63;
  }

  // Implementation -------------------------------------------------

  protected Value doParse(String value, PrefixToNamespace p2n,
      UnparsedEntities entities) throws InvalidDataException
  {
    // Only p2n is used here; the entities argument plays no part in resolving a QName.
    return QNameValue.parseQName(value, p2n);
  }

  /**
   * True because the same literal can resolve to different names under different prefix mappings.
   */
  public boolean isContextDependentDataType() {
    return true;
  }

  // Public ---------------------------------------------------------

  public String getDataTypeLabel(NamespaceToPrefixes n2p) {
    return "QName";
  }
}
