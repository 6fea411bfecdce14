/*
 * Connects the double datatype to NonStringType: parsing is handed to DoubleValue.parseDouble, and
 * the type reports a fixed facet mask and its label.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class DoubleType extends NonStringType {

  public static final DoubleType BASE = new DoubleType();

  protected DoubleType() {
  }

  /**
   * On deserialization, an instance without a base type is swapped for the shared BASE, so the
   * built-in type stays a single object; derived instances keep their own identity.
   */
  private Object readResolve()
    throws ObjectStreamException {

    return (baseType == null) ?  BASE : this;
  }

  // ---
  
  public int getSupportedFacets() {
    return 1016;
  }

  protected Value doParse(String data,
			  PrefixToNamespace mappings,
			  UnparsedEntities unparsedEntities)
    throws InvalidDataException {

    return DoubleValue.parseDouble(data);
  }

  public String getDataTypeLabel(NamespaceToPrefixes mappings) {
    return "double";
  }
}
