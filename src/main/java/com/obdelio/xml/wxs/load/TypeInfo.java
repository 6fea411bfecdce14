/*
 * Base of the loader's type descriptions, whose subclasses build a validation Type in toType, plus
 * static helpers they share. applyFacets turns a list of FacetInfo into settings on a Restriction,
 * using parseNonNegativeInt and parseWhiteSpace for facet values. checkNotations verifies that the
 * values of a NOTATION enumeration name declared notations. The parsing helpers report bad values
 * by throwing IllegalArgumentException, which deriveByRestriction turns into a schema error.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.Pattern;
import com.obdelio.xml.wxs.datatype.QNameValue;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.Value;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.Type;

import java.util.ArrayList;

abstract class TypeInfo extends Info
{
    protected TypeInfo(Info context)
    {
        super(context);
    }

    public abstract Type toType(LoadState state);

    // ---

    protected static boolean checkNotations(
        DataType dt, Info context,
        String structureRule, LoadState state)
    {
        // Reports every undeclared notation rather than stopping at the first, and returns false
        // if any was missing; each enumeration value is cast to QNameValue.
        boolean ok = true;

        Schema schema = state.schema;
        Value[] notations = dt.getEnumeration();

        for (int i = 0; i < notations.length; ++i) {
            Name notation = ((QNameValue) notations[i]).getName();
            if (schema.getNotation(notation) == null) {
                ok = false;
                state.errors.append(context, structureRule,
                                    "undeclaredNotation",
                                    notation.format(false, context));
            }
        }

        return ok;
    }

    // ---

    protected static void applyFacets(Restriction restriction,
                                      FacetInfo[] facetInfo)
        throws InvalidDataException, InvalidTypeException
    {
        // Multiple patterns are OR-ed together.
        StringBuilder patternBuf = null;
        ArrayList<Value> valueBuf = null;

        // Facets apply in document order, and a facet code not in the switch is ignored; patterns
        // and enumerations are only collected here and set once after the loop.
        for (int i = 0; i < facetInfo.length; ++i) {
            FacetInfo fi = facetInfo[i];

            switch (fi.facet) {
            case 1: // length
                restriction.setLength(
                    parseNonNegativeInt(fi.value, "length"),
                    fi.fixed);
                break;
            case 2: // minLength
                restriction.setMinLength(
                    parseNonNegativeInt(fi.value, "minLength"),
                    fi.fixed);
                break;
            case 4: // maxLength
                restriction.setMaxLength(
                    parseNonNegativeInt(fi.value, "maxLength"),
                    fi.fixed);
                break;
            case 8: // pattern
                // Empty patterns are skipped; for example, the patterns "a" and "[0-9]+" become
                // "(a)|([0-9]+)", the parentheses keeping each alternative whole.
                if (fi.value.length() != 0) {
                    if (patternBuf == null) {
                        patternBuf = new StringBuilder();
                    } else {
                        patternBuf.append('|');
                    }
                    patternBuf.append('(').append(fi.value).append(')');
                }
                break;
            case 16: // enumeration
                {
                    if (valueBuf == null) {
                        valueBuf = new ArrayList<Value>();
                    }

                    // Each enumeration value is parsed by the base DataType, so an invalid value
                    // stops the whole facet list with an exception.
                    DataType baseType = restriction.getBaseType();
                    valueBuf.add(baseType.valueOf(fi.value, fi));
                }
                break;
            case 32: // whiteSpace
                restriction.setWhiteSpace(parseWhiteSpace(fi.value),
                                          fi.fixed);
                break;
            case 64: // maxInclusive
                restriction.setMaxInclusive(fi.value, fi, null, fi.fixed);
                break;
            case 128: // maxExclusive
                restriction.setMaxExclusive(fi.value, fi, null, fi.fixed);
                break;
            case 256: // minExclusive
                restriction.setMinExclusive(fi.value, fi, null, fi.fixed);
                break;
            case 512: // minInclusive
                restriction.setMinInclusive(fi.value, fi, null, fi.fixed);
                break;
            case 1024: // totalDigits
                restriction.setTotalDigits(
                    parseNonNegativeInt(fi.value, "totalDigits"),
                    fi.fixed);
                break;
            case 2048: // fractionDigits
                restriction.setFractionDigits(
                    parseNonNegativeInt(fi.value, "fractionDigits"),
                    fi.fixed);
                break;
            }
        }

        if (patternBuf != null) {
            Pattern pattern;
            try {
                // A bad pattern is reported with the whole combined text, not only the facet it
                // came from.
                pattern = new Pattern(patternBuf.toString());
            } catch (IllegalArgumentException x) {
                throw new IllegalArgumentException(
                    Msg.msg("invalidFacet2",
                            patternBuf.toString(), "pattern", x.getMessage()));
            }
            restriction.setPattern(pattern);
        }

        if (valueBuf != null) {
            Value[] enum_ = new Value[valueBuf.size()];
            valueBuf.toArray(enum_);
            restriction.setEnumeration(enum_);
        }
    }

    protected static DataType.WhiteSpace parseWhiteSpace(String s)
    {
        // Only the three exact lowercase keywords are accepted after trimming; anything else, such
        // as "Collapse", throws IllegalArgumentException.
        s = s.trim(); // Should not be required.

        if (s.equals("preserve")) {
            return DataType.WhiteSpace.PRESERVE;
        } else if (s.equals("replace")) {
            return DataType.WhiteSpace.REPLACE;
        } else if (s.equals("collapse")) {
            return DataType.WhiteSpace.COLLAPSE;
        } else {
            throw new IllegalArgumentException(
                Msg.msg("invalidFacet", s, "whiteSpace"));
        }
    }

    protected static int parseNonNegativeInt(String s, String facet)
    {
        // The value -1 marks a parse failure, so an unparsable value and a negative one end in the
        // same exception: " 5 " gives 5, while "-3", "abc" and values above Integer.MAX_VALUE
        // throw.
        int i = -1;

        try {
            s = s.trim(); // Should not be required.
            i = Integer.parseInt(s);
        } catch (NumberFormatException x) {
            //ignored
        }

        if (i < 0) {
            throw new IllegalArgumentException(Msg.msg("invalidFacet", s, facet));
        }

        return i;
    }
}
