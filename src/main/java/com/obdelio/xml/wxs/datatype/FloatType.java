/*
 * Connects the float datatype to NonStringType: parsing is handed to FloatValue.parseFloat, and
 * the type reports a fixed facet mask and its label.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class FloatType extends NonStringType {

  public static final FloatType BASE = new FloatType();

  protected FloatType() {
  }

  /**
   * When deserialized, a built-in instance (no base type) is replaced by BASE, while derived types
   * keep their own object.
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

    return FloatValue.parseFloat(data);
  }

  public String getDataTypeLabel(NamespaceToPrefixes mappings) {
    return "float";
  }
}
