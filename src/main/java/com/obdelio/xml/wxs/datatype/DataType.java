package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base class of all the simple data types of W3C XML Schema.
 * <p>
 * A data type is a root type (a built-in type, a list or a union) possibly
 * restricted by some facets. Derived types are created by {@link Restriction},
 * which copies its base type and sets the facet fields directly.
 */
public abstract class DataType
    implements com.obdelio.xml.validate.DataType, Serializable, Cloneable
{
    /**
     * The white space facet. {@link #toString} returns the keyword used in
     * schemas.
     */
    public enum WhiteSpace {
        PRESERVE, REPLACE, COLLAPSE;

        public String toString()
        {
            return name().toLowerCase();
        }
    }

    /**
     * Names of the facets, parallel to {@link #facetMasks}.
     */
    public static final String[] facetNames = {
        "length", "minLength", "maxLength", "pattern", "enumeration",
        "whiteSpace", "maxInclusive", "maxExclusive", "minExclusive",
        "minInclusive", "totalDigits", "fractionDigits"
    };

    /**
     * Bit masks of the facets, parallel to {@link #facetNames}.
     */
    public static final int[] facetMasks = {
        0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800
    };

    /**
     * Returns the name of the facet having specified mask, or null.
     */
    public static String getFacetName(int facet)
    {
        // Only a single mask is found; a combination such as 0x3 matches no entry and gives null.
        for (int i = 0; i < facetMasks.length; ++i) {
            if (facetMasks[i] == facet) {
                return facetNames[i];
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------

    /**
     * The type this one has been derived from by restriction; null for a
     * root type.
     */
    protected DataType baseType;

    /**
     * Facets specified for this type and facets among them which are fixed.
     */
    protected int facets;
    protected int fixedFacets;

    protected int length;
    protected int minLength;
    protected int maxLength;
    protected int totalDigits;
    protected int fractionDigits;
    protected Pattern[] pattern;
    protected Value[] enumeration;
    protected WhiteSpace whiteSpace;
    protected Value maxInclusive;
    protected Value maxExclusive;
    protected Value minInclusive;
    protected Value minExclusive;

    /**
     * Arbitrary properties attached to this type (the owning SimpleType in
     * the case of a W3C XML Schema).
     */
    protected Object properties;

    protected DataType()
    {
    }

    // ------------------------------------------------------------------------

    /**
     * Returns the facets supported by this type as a bit mask.
     */
    public abstract int getSupportedFacets();

    /**
     * Parses a normalized string whose pattern facets have already been
     * checked.
     */
    protected abstract Value doParse(String s, PrefixToNamespace p2n,
                                     UnparsedEntities entities)
        throws InvalidDataException;

    /**
     * Checks facets specific to this type. Invoked when a derived type is
     * created. Does nothing by default.
     */
    public void checkFacets()
        throws InvalidTypeException
    {
    }

    /**
     * Returns a copy of this type having the same runtime class.
     */
    public DataType copy()
    {
        try {
            // Object.clone is shallow: the copy shares the pattern and enumeration arrays and the
            // bound values with this type, so replace these fields rather than modify them in
            // place. The class is Cloneable, so the catch is never reached.
            return (DataType) clone();
        } catch (CloneNotSupportedException cannotHappen) {
            throw new RuntimeException(cannotHappen);
        }
    }

    /**
     * Returns the type, following the base types, which has no base type.
     */
    public DataType getRootType()
    {
        // Follows baseType until null; a chain looping back on itself would never end.
        DataType type = this;
        while (type.baseType != null) {
            type = type.baseType;
        }
        return type;
    }

    public boolean hasFacet(int facet)
    {
        return (facets & facet) != 0;
    }

    public int getLength()
    {
        return length;
    }

    public int getMinLength()
    {
        return minLength;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public int getTotalDigits()
    {
        return totalDigits;
    }

    public int getFractionDigits()
    {
        return fractionDigits;
    }

    public Pattern[] getPattern()
    {
        return pattern;
    }

    public Value[] getEnumeration()
    {
        return enumeration;
    }

    public WhiteSpace getWhiteSpace()
    {
        return whiteSpace;
    }

    public Value getMaxInclusive()
    {
        return maxInclusive;
    }

    public Value getMaxExclusive()
    {
        return maxExclusive;
    }

    public Value getMinInclusive()
    {
        return minInclusive;
    }

    public Value getMinExclusive()
    {
        return minExclusive;
    }

    public Object getProperties()
    {
        return properties;
    }

    // ------------------------------------------------------------------------

    /**
     * Same as {@link #valueOf(String, PrefixToNamespace, UnparsedEntities)},
     * with all entities accepted as unparsed entities.
     */
    public Value valueOf(String s, PrefixToNamespace p2n)
        throws InvalidDataException
    {
        return valueOf(s, p2n, UncheckedUnparsedEntities.INSTANCE);
    }

    /**
     * Normalizes the white space of specified string and parses the result.
     */
    public Value valueOf(String s, PrefixToNamespace p2n,
                         UnparsedEntities entities)
        throws InvalidDataException
    {
        return parse(normalizeWhiteSpace(s), p2n, entities);
    }

    /**
     * Parses an already normalized string and checks the value against the
     * facets of this type.
     */
    public Value parse(String s, PrefixToNamespace p2n,
                       UnparsedEntities entities)
        throws InvalidDataException
    {
        // 0x8 is the pattern facet. Every pattern in the array must match, and they are tested on
        // the string before parsing, so a pattern mismatch is reported even for a string doParse
        // would reject.
        if ((facets & 0x8) != 0) {
            for (int i = 0; i < pattern.length; ++i) {
                if (!pattern[i].matches(s)) {
                    throw new InvalidDataException(
                        "cvc-pattern-valid",
                        Msg.msg("patternMismatch", s, pattern[i]));
                }
            }
        }

        Value value = doParse(s, p2n, entities);

        // 0x10 is the enumeration facet. Membership uses Value.equals, so it is tested on parsed
        // values rather than on the literal text.
        if ((facets & 0x10) != 0) {
            boolean found = false;
            for (int i = 0; i < enumeration.length; ++i) {
                if (value.equals(enumeration[i])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new InvalidDataException(
                    "cvc-enumeration-valid",
                    Msg.msg("notInEnumeration", s));
            }
        }

        // 0x7 covers length, minLength and maxLength. A negative length() means the value has no
        // length, and these facets are then skipped.
        if ((facets & 0x7) != 0) {
            int len = value.length();
            if (len >= 0) {
                if ((facets & 0x1) != 0 && len != length) {
                    throw new InvalidDataException(
                        "cvc-length-valid",
                        Msg.msg("lengthMismatch", s, length));
                }
                if ((facets & 0x2) != 0 && len < minLength) {
                    throw new InvalidDataException(
                        "cvc-minLength-valid",
                        Msg.msg("tooShort", s, minLength));
                }
                if ((facets & 0x4) != 0 && len > maxLength) {
                    throw new InvalidDataException(
                        "cvc-maxLength-valid",
                        Msg.msg("tooLong", s, maxLength));
                }
            }
        }

        // Masks 0x40 to 0x200 are the four bounds; each is tested on its own, so inclusive and
        // exclusive limits may both apply.
        if ((facets & 0x40) != 0 && !value.isLE(maxInclusive)) {
            throw new InvalidDataException(
                "cvc-maxInclusive-valid",
                Msg.msg("aboveMaxInclusive", s, maxInclusive));
        }
        if ((facets & 0x80) != 0 && !value.isLT(maxExclusive)) {
            throw new InvalidDataException(
                "cvc-maxExclusive-valid",
                Msg.msg("notBelowMaxExclusive", s, maxExclusive));
        }
        if ((facets & 0x100) != 0 && !value.isGT(minExclusive)) {
            throw new InvalidDataException(
                "cvc-minExclusive-valid",
                Msg.msg("notAboveMinExclusive", s, minExclusive));
        }
        if ((facets & 0x200) != 0 && !value.isGE(minInclusive)) {
            throw new InvalidDataException(
                "cvc-minInclusive-valid",
                Msg.msg("belowMinInclusive", s, minInclusive));
        }

        // 0x400 is totalDigits and 0x800 is fractionDigits; both compare counts taken from the
        // parsed value.
        if ((facets & 0x400) != 0 && value.totalDigits() > totalDigits) {
            throw new InvalidDataException(
                "cvc-totalDigits-valid",
                Msg.msg("tooManyDigits", s, totalDigits));
        }
        if ((facets & 0x800) != 0 && value.fractionDigits() > fractionDigits) {
            throw new InvalidDataException(
                "cvc-fractionDigits-valid",
                Msg.msg("tooManyFractionDigits", s, fractionDigits));
        }

        return value;
    }

    // ------------------------------------------------------------------------
    // Equality: same root type and same facets.
    // ------------------------------------------------------------------------

    /**
     * Returns a hash code for this type, which is a root type.
     */
    protected int rootTypeHashCode()
    {
        // Uses the class name rather than the identity hash, so the code is the same in every JVM.
        return getClass().getName().hashCode();
    }

    /**
     * Returns true if this type and specified type, both root types, are the
     * same type.
     */
    protected boolean sameRootType(DataType other)
    {
        // Identity by default; a root type that can have several equal instances must override
        // this together with rootTypeHashCode.
        return other == this;
    }

    public int hashCode()
    {
        // Facet values are left out; equal types have the same root type and the same facet bits,
        // so they hash alike.
        return getRootType().rootTypeHashCode() ^ facets;
    }

    public boolean equals(Object other)
    {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DataType)) {
            return false;
        }

        DataType type = (DataType) other;
        // fixedFacets and properties take no part in equality.
        if (!getRootType().sameRootType(type.getRootType()) ||
            facets != type.facets) {
            return false;
        }

        // Fields of facets that are not set are compared too, so they must hold the same value in
        // both types.
        return (length == type.length &&
                minLength == type.minLength &&
                maxLength == type.maxLength &&
                totalDigits == type.totalDigits &&
                fractionDigits == type.fractionDigits &&
                whiteSpace == type.whiteSpace &&
                Arrays.equals(pattern, type.pattern) &&
                Arrays.equals(enumeration, type.enumeration) &&
                sameValue(maxInclusive, type.maxInclusive) &&
                sameValue(maxExclusive, type.maxExclusive) &&
                sameValue(minInclusive, type.minInclusive) &&
                sameValue(minExclusive, type.minExclusive));
    }

    private static boolean sameValue(Value v1, Value v2)
    {
        return (v1 == null) ? (v2 == null) : v1.equals(v2);
    }

    // ------------------------------------------------------------------------
    // com.obdelio.xml.validate.DataType
    // ------------------------------------------------------------------------

    public String normalizeWhiteSpace(String s)
    {
        // A null whiteSpace leaves the string as is, the same as PRESERVE.
        if (whiteSpace == null) {
            return s;
        }

        switch (whiteSpace) {
        case REPLACE:
            // Each tab, LF and CR becomes one space, so the length is unchanged: "a\tb" gives "a
            // b".
            return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        case COLLAPSE:
            return XMLText.collapseWhiteSpace(s);
        default:
            return s;
        }
    }

    public Data parseData(String s, PrefixToNamespace p2n,
                          UnparsedEntities entities)
        throws DataFormatException
    {
        try {
            return valueOf(s, p2n, entities);
        } catch (InvalidDataException e) {
            // The original exception is kept as the cause.
            throw new DataFormatException(e.getMessage(), e);
        }
    }

    public boolean isContextDependentDataType()
    {
        return false;
    }

    public Data[] getEnumeratedValues()
    {
        // Returns the internal array, not a copy.
        return enumeration;
    }
}
