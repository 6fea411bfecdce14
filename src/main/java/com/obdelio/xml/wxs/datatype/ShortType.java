package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * A short datatype.
 *
 * @exclude
 */
public class ShortType extends NonStringType
{
  // Static ---------------------------------------------------------

  public static final ShortType BASE = new ShortType();

  // Instance -------------------------------------------------------

  protected ShortType()
  {
    // fractionDigits is fixed to 0.
    this.facets |= 0x800;
    // A short has no fractional digits, and the fixed bit keeps any restriction from changing
    // this.
    this.fractionDigits = 0;

    this.fixedFacets |= 0x800;
  }

  private Object readResolve() throws ObjectStreamException
  {
    // Keeps the shared BASE instance unique after deserialization.
    return (baseType == null) ? BASE : this;
  }

  /**
   * The facet bits are 8 through 2048, so 8+16+32+64+128+256+512+1024+2048 = 4088. Length facets
   * are not supported.
   */
  public int getSupportedFacets()
  {
    // pattern, enumeration, whiteSpace, maxInclusive, maxExclusive,
    // minExclusive, minInclusive, totalDigits, fractionDigits.
    return 4088;
  }

  // Implementation -------------------------------------------------

  protected Value doParse(String value, PrefixToNamespace p2n,
      UnparsedEntities entities) throws InvalidDataException
  {
    return ShortValue.parseShort(value);
  }

  // Public ---------------------------------------------------------

  public String getDataTypeLabel(NamespaceToPrefixes n2p) {
    return "short";
  }
}
