/*
 * Defines the time datatype as a shared BASE instance. It parses literals into TimeValue without
 * using the prefix mapping or entities, and limits restrictions to pattern, enumeration,
 * whiteSpace and the four range bounds.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.ObjectStreamException;

/**
 * A time datatype.
 *
 * @exclude
 */
public class TimeType extends NonStringType
{
  // Static ---------------------------------------------------------

  public static final TimeType BASE = new TimeType();

  // Instance -------------------------------------------------------

  protected TimeType()
  {}

  private Object readResolve() throws ObjectStreamException
  {
    // Keeps the shared BASE instance unique after deserialization.
    return (baseType == null) ? BASE : this;
  }

  /**
   * Length and digit facets are absent, so for example setLength on a time restriction fails with
   * cos-applicable-facets.
   */
  public int getSupportedFacets()
  {
    // pattern, enumeration, whiteSpace, maxInclusive, maxExclusive,
    // minExclusive, minInclusive.
    return 1016;
  }

  // Implementation -------------------------------------------------

  protected Value doParse(String value, PrefixToNamespace p2n,
      UnparsedEntities entities) throws InvalidDataException
  {
    return TimeValue.parseTime(value);
  }

  // Public ---------------------------------------------------------

  public String getDataTypeLabel(NamespaceToPrefixes n2p) {
    return "time";
  }
}
