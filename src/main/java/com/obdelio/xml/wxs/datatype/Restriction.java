/*
 * Builds a restricted datatype from a base type in three stages. The constructor makes a working
 * copy linked to its base. Each set method checks one facet against the base's facets and fixed
 * flags, then stores it in the copy. derive runs cross-facet checks and hands the copy out. Set
 * methods compare only with the base, so a conflict between two facets set on the same
 * restriction, such as minLength above maxLength, surfaces only in derive. After derive the
 * builder holds no type.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

/**
 * An incomplete definition for a restricted datatype inheriting from
 * another datatype.
 *
 * @exclude
 */
public final class Restriction
{
  // Instance -------------------------------------------------------

  private DataType type;
  /**
   * Snapshot of the base's facet bits taken at construction. unsetFacet clears a bit here when it
   * drops an inherited bound, so the field tracks which inherited facets the copy still carries.
   */
  private int inheritedFacets;

  /**
   * type is the working copy that the set methods fill in. Linking it to baseType lets every check
   * read the parent's facets, fixed flags and values.
   */
  public Restriction(DataType baseType)
  {
    type = baseType.copy();
    type.baseType = baseType;
    inheritedFacets = baseType.facets;
  }

  public DataType getBaseType() {
    return type.baseType;
  }

  /**
   * An inherited length must be matched exactly, whether or not it is fixed: a base length of 5
   * accepts only 5. A negative value is a caller error and throws IllegalArgumentException, not a
   * schema error.
   */
  public void setLength(int length, boolean fixed)
    throws InvalidTypeException
  {
    if (length < 0) {
        throw new IllegalArgumentException("negative length");
    }

    DataType base = type.baseType;

    if ((base.facets & 1) != 0) {
      if (length != base.length) {
        throw new InvalidTypeException(
          "length-valid-restriction",
          Msg.msg("badLengthFacet"));
      }
    }

    // The support check runs before the value is stored, so a facet the type does not allow leaves
    // the copy unchanged.
    setFacet(type, 1, fixed);
    type.length = length;
  }

  /**
   * Called after one bound of an inclusive/exclusive pair is set. An inherited partner that the
   * base left unfixed is dropped from the copy, so a maxExclusive replaces an inherited
   * maxInclusive. A fixed inherited partner stays, and derive then rejects the type for carrying
   * both bounds.
   */
  private void unsetFacet(DataType type, int facet)
  {
    // A facet cannot be deleted, so it is simply turned off:
    // a derived type keeps at most one facet of each pair.

    if ((inheritedFacets & facet) != 0) {
      if ((type.baseType.fixedFacets & facet) == 0) {
        inheritedFacets &= ~facet;
        type.facets &= ~facet;
      }
    }
  }

  /**
   * Gates each facet on the type's supported bitmask, records it, and marks it fixed when asked.
   * For example, QNameType supports 63, so maxInclusive (64) fails with cos-applicable-facets.
   */
  private static void setFacet(DataType base, int facet,
      boolean fixed) throws InvalidTypeException
  {
    int c = base.getSupportedFacets();

    if ((c & facet) == 0) {
      throw new InvalidTypeException("cos-applicable-facets",
        Msg.msg("unsupportedFacet", DataType.getFacetName(facet)));
    }

    base.facets |= facet;

    if (fixed) {
      base.fixedFacets |= facet;
    }
  }

  /**
   * A minLength may only rise from the base's value, and must equal it when the base fixed it. A
   * base minLength of 3 accepts 3 or 5 but rejects 2.
   */
  public void setMinLength(int minLength, boolean fixed)
    throws InvalidTypeException
  {
    if (minLength < 0) {
        throw new IllegalArgumentException("negative minLength");
    }

    DataType base = type.baseType;

    if ((base.facets & 2) != 0) {
      if ((base.fixedFacets & 2) != 0) {
        if (minLength != base.minLength) {
          throw new InvalidTypeException(
            "x-minLength-valid-restriction",
            Msg.msg("fixedFacet", "minLength"));
        }
      }

      if (minLength < base.minLength) {
        throw new InvalidTypeException(
          "minLength-valid-restriction",
          Msg.msg("badMinLengthFacet"));
      }
    }

    setFacet(type, 2, fixed);
    type.minLength = minLength;
  }

  /**
   * Mirrors setMinLength in the other direction: maxLength may only fall. A base maxLength of 10
   * accepts 8 but rejects 12.
   */
  public void setMaxLength(int maxLength, boolean fixed)
    throws InvalidTypeException
  {
    if (maxLength < 0) {
        throw new IllegalArgumentException("negative maxLength");
    }

    DataType base = type.baseType;

    if ((base.facets & 4) != 0)
    {
      if ((base.fixedFacets & 4) != 0) {
        if (maxLength != base.maxLength) {
          throw new InvalidTypeException(
            "x-maxLength-valid-restriction",
            Msg.msg("fixedFacet", "maxLength"));
        }
      }

      if (maxLength > base.maxLength) {
        throw new InvalidTypeException(
          "maxLength-valid-restriction", Msg.msg("badMaxLengthFacet"));
      }
    }

    setFacet(type, 4, fixed);
    type.maxLength = maxLength;
  }

  /**
   * The copy gets the base's patterns plus the new one appended; a base with no pattern yields a
   * one-element array. A second call rebuilds from the base array, so only the latest pattern set
   * here is kept. Patterns are never marked fixed.
   */
  public void setPattern(Pattern pattern)
    throws InvalidTypeException
  {
    setFacet(type, 8, /*fixed*/false);

    DataType base = type.baseType;

    if ((base.facets & 8) != 0) {
      type.pattern = new Pattern[base.pattern.length + 1];
      System.arraycopy(base.pattern, 0, type.pattern, 0, base.pattern.length);
      type.pattern[base.pattern.length] = pattern;
    } else {
      type.pattern = new Pattern[] { pattern };
    }
  }

  /**
   * Literals are parsed with the base type, so each must already be valid for the base. One
   * invalid literal aborts with InvalidDataException before the facet is set. p2n matters for
   * context-dependent types such as QName.
   */
  public void setEnumeration(String[] literal, PrefixToNamespace p2n,
      UnparsedEntities entities)
    throws InvalidDataException, InvalidTypeException
  {
    Value[] values = new Value[literal.length];

    DataType base = type.baseType;

    for (int i = 0; i < literal.length; ++i) {
      values[i] = base.valueOf(literal[i], p2n, entities);
    }

    setEnumeration(values);
  }

  /**
   * Replaces the enumeration outright: the base's list is not merged, and this overload does not
   * check the values against the base.
   */
  public void setEnumeration(Value[] values)
    throws InvalidTypeException
  {
    setFacet(type, 16, /*fixed*/false);
    type.enumeration = values;
  }

  /**
   * Whitespace handling may only tighten along the order preserve, replace, collapse. A base of
   * replace rejects preserve, a base of collapse rejects anything but collapse, and a base of
   * preserve accepts all three.
   */
  public void setWhiteSpace(DataType.WhiteSpace whiteSpace,
      boolean fixed) throws InvalidTypeException
  {
    DataType base = type.baseType;

    if ((base.facets & 0x20) != 0) {
      if ((base.fixedFacets & 0x20) != 0) {
        if (whiteSpace != base.whiteSpace) {
          throw new InvalidTypeException(
            "x-whiteSpace-valid-restriction",
            Msg.msg("fixedFacet", "whiteSpace"));
        }
      }

      boolean prohibited = false;
      switch (base.whiteSpace)
      {
      case REPLACE:
        if (whiteSpace == DataType.WhiteSpace.PRESERVE) {
          prohibited = true;
        }
        break;

      case COLLAPSE:
        switch (whiteSpace)
        {
        case PRESERVE:
          // falls thru
        case REPLACE:
          prohibited = true;
          break;
        }
        break;
      }

      if (prohibited) {
        throw new InvalidTypeException(
          "whiteSpace-valid-restriction",
          Msg.msg("badWhiteSpaceFacet"));
      }
    }

    setFacet(type, 32, fixed);
    type.whiteSpace = whiteSpace;
  }

  public void setMaxInclusive(String literal, PrefixToNamespace p2n,
      UnparsedEntities entities, boolean fixed)
    throws InvalidDataException, InvalidTypeException
  {
    // Unlike setEnumeration, bound literals are parsed with getRootType() rather than the base
    // type; range checking is left to the Value overload.
    setMaxInclusive(type.getRootType().valueOf(literal, p2n, entities), fixed);
  }

  /**
   * The new upper bound must fit every bound the base declares: at most its maxInclusive, below
   * its maxExclusive, at least its minInclusive and above its minExclusive. With a base
   * maxExclusive of 100, 99 passes and 100 fails.
   */
  public void setMaxInclusive(Value value, boolean fixed)
    throws InvalidTypeException
  {
    DataType base = type.baseType;

    if ((base.facets & 0x40) != 0) {
      if ((base.fixedFacets & 0x40) != 0) {
        if (!value.equals(base.maxInclusive)) {
          throw new InvalidTypeException(
            "x-maxInclusive-valid-restriction",
            Msg.msg("fixedFacet", "maxInclusive"));
        }
      }

      if (!value.isLE(base.maxInclusive)) {
        throw new InvalidTypeException(
          "maxInclusive-valid-restriction.1",
          Msg.msg("maxInclusiveGTParentMaxInclusive"));
      }
    }

    if ((base.facets & 0x80) != 0) {
      if (!value.isLT(base.maxExclusive)) {
        throw new InvalidTypeException(
          "maxInclusive-valid-restriction.2",
          Msg.msg("maxInclusiveGEParentMaxExclusive"));
      }
    }

    if ((base.facets & 0x200) != 0) {
      if (!value.isGE(base.minInclusive)) {
        throw new InvalidTypeException(
          "maxInclusive-valid-restriction.3",
          Msg.msg("maxInclusiveLTParentMinInclusive"));
      }
    }

    if ((base.facets & 0x100) != 0) {
      if (!value.isGT(base.minExclusive)) {
        throw new InvalidTypeException(
          "maxInclusive-valid-restriction.4",
          Msg.msg("maxInclusiveLEParentMinExclusive"));
      }
    }

    setFacet(type, 64, fixed);
    type.maxInclusive = value;

    // Leaves a single upper bound by dropping an inherited maxExclusive, unless the base fixed it.
    unsetFacet(type, 128);
  }

  public void setMaxExclusive(String literal, PrefixToNamespace p2n,
      UnparsedEntities entities, boolean fixed)
    throws InvalidDataException, InvalidTypeException
  {
    setMaxExclusive(type.getRootType().valueOf(literal, p2n, entities), fixed);
  }

  /**
   * An exclusive upper bound may equal the base's maxExclusive or maxInclusive, since both checks
   * use isLE. It must lie strictly above any base lower bound. Afterwards an unfixed inherited
   * maxInclusive is dropped.
   */
  public void setMaxExclusive(Value value, boolean fixed)
    throws InvalidTypeException
  {
    DataType base = type.baseType;

    if ((base.facets & 0x80) != 0) {
      if ((base.fixedFacets & 0x80) != 0) {
        if (!value.equals(base.maxExclusive)) {
          throw new InvalidTypeException(
            "x-maxExclusive-valid-restriction",
            Msg.msg("fixedFacet", "maxExclusive"));
        }
      }

      if ((base.facets & 0x80) != 0) {
        if (!value.isLE(base.maxExclusive)) {
          throw new InvalidTypeException(
            "maxExclusive-valid-restriction.1",
            Msg.msg("maxExclusiveGTParentMaxExclusive"));
        }
      }
    }

    if ((base.facets & 0x40) != 0) {
      if (!value.isLE(base.maxInclusive)) {
        throw new InvalidTypeException(
          "maxExclusive-valid-restriction.2",
          Msg.msg("maxExclusiveGTParentMaxInclusive"));
      }
    }

    if ((base.facets & 0x200) != 0) {
      if (!value.isGT(base.minInclusive)) {
        throw new InvalidTypeException(
          "maxExclusive-valid-restriction.3",
          Msg.msg("maxExclusiveLEParentMinInclusive"));
      }
    }

    if ((base.facets & 0x100) != 0) {
      if (!value.isGT(base.minExclusive)) {
        throw new InvalidTypeException(
          "maxExclusive-valid-restriction.4",
          Msg.msg("maxExclusiveLEParentMinExclusive"));
      }
    }

    setFacet(type, 128, fixed);
    type.maxExclusive = value;

    unsetFacet(type, 64);
  }

  public void setMinExclusive(String literal, PrefixToNamespace p2n,
      UnparsedEntities entities, boolean fixed)
    throws InvalidDataException, InvalidTypeException
  {
    setMinExclusive(type.getRootType().valueOf(literal, p2n, entities), fixed);
  }

  /**
   * An exclusive lower bound must be at least the base's minExclusive and minInclusive, at most
   * its maxInclusive, and below its maxExclusive. Afterwards an unfixed inherited minInclusive is
   * dropped.
   */
  public void setMinExclusive(Value value, boolean fixed)
    throws InvalidTypeException
  {
    DataType base = type.baseType;

    if ((base.facets & 0x100) != 0) {
      if ((base.fixedFacets & 0x100) != 0) {
        if (!value.equals(base.minExclusive)) {
          throw new InvalidTypeException(
            "x-minExclusive-valid-restriction",
            Msg.msg("fixedFacet", "minExclusive"));
        }
      }

      if ((base.facets & 0x100) != 0) {
        if (!value.isGE(base.minExclusive)) {
          throw new InvalidTypeException(
            "minExclusive-valid-restriction.1",
            Msg.msg("minExclusiveLTParentMinExclusive"));
        }
      }
    }

    if ((base.facets & 0x40) != 0) {
      if (!value.isLE(base.maxInclusive)) {
        throw new InvalidTypeException(
          "minExclusive-valid-restriction.2",
          Msg.msg("minExclusiveGTParentMaxInclusive"));
      }
    }

    if ((base.facets & 0x200) != 0) {
      if (!value.isGE(base.minInclusive)) {
        throw new InvalidTypeException(
          "minExclusive-valid-restriction.3",
          Msg.msg("minExclusiveLTParentMinInclusive"));
      }
    }

    if ((base.facets & 0x80) != 0) {
      if (!value.isLT(base.maxExclusive)) {
        throw new InvalidTypeException(
          "minExclusive-valid-restriction.4",
          Msg.msg("minExclusiveGEParentMaxExclusive"));
      }
    }

    setFacet(type, 256, fixed);
    type.minExclusive = value;

    unsetFacet(type, 512);
  }

  public void setMinInclusive(String literal, PrefixToNamespace p2n,
      UnparsedEntities entities, boolean fixed)
    throws InvalidDataException, InvalidTypeException
  {
    setMinInclusive(type.getRootType().valueOf(literal, p2n, entities), fixed);
  }

  /**
   * An inclusive lower bound must be at least the base's minInclusive, at most its maxInclusive,
   * above its minExclusive and below its maxExclusive. With a base minExclusive of 0, 1 passes and
   * 0 fails.
   */
  public void setMinInclusive(Value value, boolean fixed)
    throws InvalidTypeException
  {
    DataType base = type.baseType;

    if ((base.facets & 0x200) != 0) {
      if ((base.fixedFacets & 0x200) != 0) {
        if (!value.equals(base.minInclusive)) {
          throw new InvalidTypeException(
            "x-minInclusive-valid-restriction",
            Msg.msg("fixedFacet", "minInclusive"));
        }
      }

      if ((base.facets & 0x200) != 0) {
        if (!value.isGE(base.minInclusive)) {
          throw new InvalidTypeException(
            "minInclusive-valid-restriction.1",
            Msg.msg("minInclusiveLTParentMinInclusive"));
        }
      }
    }

    if ((base.facets & 0x40) != 0) {
      if (!value.isLE(base.maxInclusive)) {
        throw new InvalidTypeException(
          "minInclusive-valid-restriction.2",
          Msg.msg("minInclusiveGTParentMaxInclusive"));
      }
    }

    if ((base.facets & 0x100) != 0) {
      if (!value.isGT(base.minExclusive)) {
        throw new InvalidTypeException(
          "minInclusive-valid-restriction.3",
          Msg.msg("minInclusiveLEParentMinExclusive"));
      }
    }

    if ((base.facets & 0x80) != 0) {
      if (!value.isLT(base.maxExclusive)) {
        throw new InvalidTypeException(
          "minInclusive-valid-restriction.4",
          Msg.msg("minInclusiveGEParentMaxExclusive"));
      }
    }

    setFacet(type, 512, fixed);
    type.minInclusive = value;

    // Leaves a single lower bound by dropping an inherited minExclusive, unless the base fixed it.
    unsetFacet(type, 256);
  }

  /**
   * totalDigits must be at least 1 and may only shrink from an inherited value: a base of 5
   * accepts 3 but rejects 6.
   */
  public void setTotalDigits(int totalDigits, boolean fixed)
    throws InvalidTypeException
  {
    if (totalDigits <= 0) {
      throw new IllegalArgumentException("negative or null totalDigits");
    }

    DataType base = type.baseType;

    if ((base.facets & 0x400) != 0) {
      if ((base.fixedFacets & 0x400) != 0) {
        if (totalDigits != base.totalDigits) {
          throw new InvalidTypeException(
            "x-totalDigits-valid-restriction",
            Msg.msg("fixedFacet", "totalDigits"));
        }
      }

      if (totalDigits > base.totalDigits) {
        throw new InvalidTypeException(
          "totalDigits-valid-restriction",
          Msg.msg("badTotalDigitsFacet"));
      }
    }

    setFacet(type, 1024, fixed);
    type.totalDigits = totalDigits;
  }

  /**
   * fractionDigits may be zero but may only shrink. ShortType fixes fractionDigits at 0, so any
   * other value fails the fixed check there.
   */
  public void setFractionDigits(int fractionDigits, boolean fixed)
    throws InvalidTypeException
  {
    if (fractionDigits < 0) {
        throw new IllegalArgumentException("negative fractionDigits");
    }

    DataType base = type.baseType;

    if ((base.facets & 0x800) != 0) {
      if ((base.fixedFacets & 0x800) != 0) {
        if (fractionDigits != base.fractionDigits) {
          throw new InvalidTypeException(
            "x-fractionDigits-valid-restriction",
            Msg.msg("fixedFacet", "fractionDigits"));
        }
      }

      if (fractionDigits > base.fractionDigits) {
        throw new InvalidTypeException(
          "fractionDigits-valid-restriction",
          Msg.msg("badFractionDigitsFacet"));
      }
    }

    setFacet(type, 2048, fixed);
    type.fractionDigits = fractionDigits;
  }

  /**
   * Same as derive(properties) with no properties attached.
   */
  public DataType derive()
    throws InvalidTypeException
  {
    return derive(null);
  }

  /**
   * Both consistency checks run before the copy is released. A failing check throws while this
   * builder still holds the type.
   */
  public DataType derive(Object properties)
    throws InvalidTypeException
  {
    checkFacets(this.type);
    this.type.checkFacets();

    DataType derivedType = this.type;
    // Clearing type makes the builder single use: any later set or derive call dereferences null.
    this.type = null;
    derivedType.properties = properties;

    return derivedType;
  }

  /**
   * Checks consistency among the facets present on the copy, whether inherited or newly set.
   * Length must lie within minLength and maxLength, and minLength must not exceed maxLength. At
   * most one bound of each inclusive/exclusive pair may be present, bounds must be ordered, and
   * fractionDigits must not exceed totalDigits.
   */
  private static void checkFacets(DataType base)
    throws InvalidTypeException
  {
    if ((base.facets & 1) != 0) {
      if ((base.facets & 2) != 0) {
        if (base.length < base.minLength) {
          throw new InvalidTypeException(
            "length-minLength-maxLength.1.1",
            Msg.msg("lengthLTMinLength"));
        }
      }
      if ((base.facets & 4) != 0) {
        if (base.length > base.maxLength) {
          throw new InvalidTypeException(
            "length-minLength-maxLength2.1",
            Msg.msg("lengthGTMaxLength"));
        }
      }
    }

    if ( ((base.facets & 2) != 0) &&
        ((base.facets & 4) != 0)) {
      if (base.minLength > base.maxLength) {
        throw new InvalidTypeException("minLength-less-than-equal-to-maxLength",
          Msg.msg("minLengthGreaterThanMaxLength"));
      }
    }

    if ( ((base.facets & 0x200) != 0) &&
        ((base.facets & 0x100) != 0)) {
      throw new InvalidTypeException("minInclusive-minExclusive",
        Msg.msg("minInclusiveMinExclusiveBothSpecified"));
    }

    if ((((base.facets & 0x40) != 0) &&
        ((base.facets & 0x80) != 0))) {
      throw new InvalidTypeException("maxInclusive-maxExclusive",
        Msg.msg("maxInclusiveMaxExclusiveBothSpecified"));
    }

    int c;

    if ((base.facets & 0x200) != 0) {
      if ((base.facets & 0x40) != 0) {
        // Passes only when compareTo returns -1 or 0, so any other result, including a value that
        // cannot be compared, is rejected.
        if (((c = base.minInclusive.compareTo(base.maxInclusive)) != -1) &&
            (c != 0)) {
          throw new InvalidTypeException("minInclusive-less-than-equal-to-maxInclusive",
            Msg.msg("minInclusiveNotLEMaxInclusive"));
        }
      }
    }

    if ((base.facets & 0x100) != 0) {
      if ((base.facets & 0x80) != 0) {
        if (((c = base.minExclusive.compareTo(base.maxExclusive)) != -1) &&
            (c != 0)) {
          throw new InvalidTypeException(
            "minExclusive-less-than-equal-to-maxExclusive",
            Msg.msg("minExclusiveNotLEMaxExclusive"));
        }
      }
    }

    if ((base.facets & 0x100) != 0) {
      if ((base.facets & 0x40) != 0) {
        // Requires compareTo to return exactly -1, so equal bounds such as minExclusive 5 with
        // maxInclusive 5 fail.
        if (base.minExclusive.compareTo(base.maxInclusive) != -1) {
          throw new InvalidTypeException(
            "minExclusive-less-than-maxInclusive",
            Msg.msg("minExclusiveNotLTMaxInclusive"));
        }
      }
    }

    if ((base.facets & 0x200) != 0) {
      if ((base.facets & 0x80) != 0) {
        if (base.minInclusive.compareTo(base.maxExclusive) != -1) {
          throw new InvalidTypeException(
            "minInclusive-less-than-maxExclusive",
            Msg.msg("minInclusiveNotLTMaxExclusive"));
        }
      }
    }

    if ((base.facets & 0x400) != 0) {
      if ((base.facets & 0x800) != 0) {
        // For example, fractionDigits 3 with totalDigits 2 fails.
        if (base.fractionDigits > base.totalDigits) {
          throw new InvalidTypeException("fractionDigits-totalDigits",
            Msg.msg("fractionDigitsGreaterThanTotalDigits"));
        }
      }
    }
  }
}
