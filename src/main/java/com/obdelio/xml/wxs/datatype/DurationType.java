/*
 * Connects the duration datatype to NonStringType: parsing goes to DurationValue.parseDuration,
 * and the type reports a fixed facet mask and its label.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class DurationType extends NonStringType {

  public static final DurationType BASE = new DurationType();

  protected DurationType() {
  }

  /**
   * Deserialized built-in instances, those with no base type, resolve to the shared BASE; derived
   * types keep their own instance.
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

    return DurationValue.parseDuration(data);
  }

  public String getDataTypeLabel(NamespaceToPrefixes mappings) {
    return "duration";
  }
}
