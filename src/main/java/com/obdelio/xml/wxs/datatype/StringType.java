/*
 * Defines the string datatype's shared BASE instance, which starts with the whiteSpace facet set
 * to preserve and labels itself string.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * A string datatype.
 *
 * @exclude
 */
public class StringType extends AnyStringType
{
  // Static ---------------------------------------------------------

  public static final StringType BASE = new StringType();

  // Instance -------------------------------------------------------

  protected StringType()
  {
    // Set but not marked fixed, so a restriction may tighten it to replace or collapse.
    this.facets |= 0x20;
    this.whiteSpace = DataType.WhiteSpace.PRESERVE;
  }

  private Object readResolve() throws ObjectStreamException
  {
    // Keeps the shared BASE instance unique after deserialization.
    return (baseType == null) ? BASE : this;
  }

  // Public ---------------------------------------------------------

  public String getDataTypeLabel(NamespaceToPrefixes n2p) {
    return "string";
  }
}
