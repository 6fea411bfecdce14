/*
 * Defines a list type whose items are ENTITYType values and sets a minimum length of one;
 * readResolve keeps the built-in instance unique after deserialization.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class ENTITIESType extends ListType {

  public static final ENTITIESType BASE = new ENTITIESType();

  protected ENTITIESType() {
    super(ENTITYType.BASE);

    facets |= 2;
    
    minLength = 1;
  }

  private Object readResolve()
    throws ObjectStreamException {

    return (baseType == null) ?  BASE : this;
  }

  // ---
  
  public String getDataTypeLabel(NamespaceToPrefixes mappings) {
    return "ENTITIES";
  }
}
