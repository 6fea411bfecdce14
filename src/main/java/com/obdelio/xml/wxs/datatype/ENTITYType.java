/*
 * Narrows the NCName type so a value is accepted only when it also names an unparsed entity known
 * to the caller, which makes validity depend on the document context.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

public class ENTITYType extends NCNameType {

  public static final ENTITYType BASE = new ENTITYType();

  protected ENTITYType() {
  }

  private Object readResolve()
    throws ObjectStreamException {

    return (baseType == null) ?  BASE : this;
  }

  // ---
  
  protected Value doParse(String data,
			  PrefixToNamespace mappings,
			  UnparsedEntities unparsedEntities)
    throws InvalidDataException {
    
    // The supertype's checks run first, and the StringValue it returns is passed back unchanged
    // when the lookup succeeds.
    StringValue v = (StringValue) super.doParse(data, mappings, unparsedEntities);
    // With no UnparsedEntities supplied, every value is rejected.
    if (unparsedEntities != null && unparsedEntities.isUnparsedEntity(data)) {
      return v;
    }

    throw new InvalidDataException(
      "cvc-datatype-valid.1.2.1",
      Msg.msg("notAtUnparsedEntity", data));
  }

  /**
   * True because doParse's result depends on the unparsedEntities argument, not on the text alone.
   */
  public boolean isContextDependentDataType() {
    return true;
  }
  
  public String getDataTypeLabel(NamespaceToPrefixes mappings) {
    return "ENTITY";
  }
}
