/*
 * Plugs the schema datatype implementation into RELAX NG through the DatatypeLibraryFactory
 * interface. createDatatypeLibrary picks a library by URI, and both libraries find their types
 * with getBuiltInType, which reads the built-in simple types of the XSD namespace. Parameterized
 * XSD types go through Builder, which only checks parameter names as they arrive and applies them
 * as restriction facets when createDatatype is called. Builder turns every facet, parse and range
 * failure into a DatatypeException. Every datatype handed back wraps a DataType in TypeImpl.
 */
package com.obdelio.xml.rng.datatype;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.Pattern;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.validate.BuiltInType;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;

import java.util.ArrayList;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeLibrary;
import org.relaxng.datatype.DatatypeLibraryFactory;
import org.relaxng.datatype.ValidationContext;
import org.relaxng.datatype.helpers.ParameterlessDatatypeBuilder;

/**
 * Serves the datatype libraries of RELAX NG schemas: the W3C XML Schema datatypes, implemented
 * by {@link com.obdelio.xml.wxs.datatype}, and the DTD compatibility datatypes ID, IDREF and
 * IDREFS. Every datatype is a {@link TypeImpl}.
 *
 * @exclude
 */
public final class LibraryFactoryImpl implements DatatypeLibraryFactory {
    public static final String XSD_DATATYPES =
        "http://www.w3.org/2001/XMLSchema-datatypes";
    public static final String COMPATIBILITY_DATATYPES =
        "http://relaxng.org/ns/compatibility/datatypes/1.0";

    public LibraryFactoryImpl() {
    }

    /**
     * Returns null for any other library.
     */
    public DatatypeLibrary createDatatypeLibrary(String uri) {
        // Matching is exact string equality, so any URI that differs in even one character gets
        // null, and a new library object is made on each call.
        if (XSD_DATATYPES.equals(uri)) {
            return new XSDLibrary();
        } else if (COMPATIBILITY_DATATYPES.equals(uri)) {
            return new CompatibilityLibrary();
        } else {
            return null;
        }
    }

    // -----------------------------------------------------------------------

    private static DataType getBuiltInType(String localName)
        throws DatatypeException {
        // Any lookup result that is not a SimpleType, null included, fails the instanceof test, so
        // it is reported as unknownDatatype just like anySimpleType.
        Type type = BuiltInType.get(Name.get(Namespace.XSD, localName));
        // anySimpleType is not a datatype of the library.
        if (!(type instanceof SimpleType) || type == SimpleType.ANY) {
            throw new DatatypeException(Msg.msg("unknownDatatype", localName));
        }
        return ((SimpleType) type).getDataType();
    }

    private static final class XSDLibrary implements DatatypeLibrary {
        public DatatypeBuilder createDatatypeBuilder(String type)
            throws DatatypeException {
            // The type name is checked here, but parameter values are not; Builder keeps them
            // unparsed until its createDatatype runs.
            return new Builder(getBuiltInType(type));
        }

        public Datatype createDatatype(String type)
            throws DatatypeException {
            return new TypeImpl(getBuiltInType(type));
        }
    }

    /**
     * Serves only ID, IDREF and IDREFS, reusing the XSD built-in types of the same local names, so
     * getIdType on the result reports the matching ID class.
     */
    private static final class CompatibilityLibrary implements DatatypeLibrary {
        public DatatypeBuilder createDatatypeBuilder(String type)
            throws DatatypeException {
            // An unknown type name fails in createDatatype before any builder is made;
            // ParameterlessDatatypeBuilder then accepts no parameters for these types.
            return new ParameterlessDatatypeBuilder(createDatatype(type));
        }

        public Datatype createDatatype(String type)
            throws DatatypeException {
            if (!"ID".equals(type) && !"IDREF".equals(type) &&
                !"IDREFS".equals(type)) {
                throw new DatatypeException(Msg.msg("unknownDatatype", type));
            }
            return new TypeImpl(getBuiltInType(type));
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Turns the parameters of a data pattern into the facets of a restriction of a built-in
     * type. Each pattern parameter restricts the type once more, so that a value must match all
     * of them.
     */
    private static final class Builder implements DatatypeBuilder {
        /**
         * names, values and contexts are parallel lists: entry i of each describes the i-th
         * parameter, in the order addParameter received them.
         */
        private final DataType baseType;
        private final ArrayList<String> names = new ArrayList<String>();
        private final ArrayList<String> values = new ArrayList<String>();
        private final ArrayList<ValidationContext> contexts =
            new ArrayList<ValidationContext>();

        public Builder(DataType baseType) {
            this.baseType = baseType;
        }

        public void addParameter(String name, String value,
                                 ValidationContext context)
            throws DatatypeException {
            // A name that is not a facet comes back from getFacet as 0 and is rejected together
            // with the two masks tested beside it.
            int facet = getFacet(name);
            // RELAX NG has its own ways of enumerating values and handling whitespace.
            if (facet == 0 || facet == 0x10 || facet == 0x20) {
                throw new DatatypeException(Msg.msg("unknownParameter", name));
            }
            // Only the mask that createDatatype collects as a pattern may repeat; a second
            // parameter of any other kind, for example two minLength, is a duplicateParameter
            // error.
            if (facet != 0x8 && names.contains(name)) {
                throw new DatatypeException(Msg.msg("duplicateParameter", name));
            }

            // Values are stored unparsed, so a bad number or bound only shows up when
            // createDatatype runs.
            names.add(name);
            values.add(value);
            contexts.add(context);
        }

        public Datatype createDatatype()
            throws DatatypeException {
            DataType dataType = baseType;

            try {
                // With no parameters the base type is wrapped as it is, and no Restriction is
                // built.
                if (names.size() > 0) {
                    Restriction restriction = new Restriction(baseType);
                    ArrayList<String> patterns = new ArrayList<String>();

                    for (int i = 0; i < names.size(); ++i) {
                        String name = names.get(i);
                        String value = values.get(i);
                        // Each bound is parsed with the context recorded for its own parameter,
                        // not one shared context.
                        ValidationContextWrapper context =
                            TypeImpl.wrap(contexts.get(i));

                        switch (getFacet(name)) {
                        case 0x1:
                            restriction.setLength(parseInt(name, value), false);
                            break;
                        case 0x2:
                            restriction.setMinLength(parseInt(name, value), false);
                            break;
                        case 0x4:
                            restriction.setMaxLength(parseInt(name, value), false);
                            break;
                        case 0x8:
                            // Patterns are held back and applied after all other facets, each in
                            // its own derivation.
                            patterns.add(value);
                            break;
                        case 0x40:
                            restriction.setMaxInclusive(value, context, context,
                                                        false);
                            break;
                        case 0x80:
                            restriction.setMaxExclusive(value, context, context,
                                                        false);
                            break;
                        case 0x100:
                            restriction.setMinExclusive(value, context, context,
                                                        false);
                            break;
                        case 0x200:
                            restriction.setMinInclusive(value, context, context,
                                                        false);
                            break;
                        case 0x400:
                            restriction.setTotalDigits(parseInt(name, value), false);
                            break;
                        case 0x800:
                            restriction.setFractionDigits(parseInt(name, value),
                                                          false);
                            break;
                        }
                    }

                    // All non-pattern facets go into this one derivation, so they are checked
                    // together against baseType.
                    dataType = restriction.derive();

                    // Example: the parameters pattern "[a-z]+" and pattern ".{3}" give two
                    // successive restrictions, so "abc" passes both while "ab" passes the first
                    // and fails the second.
                    for (String pattern : patterns) {
                        restriction = new Restriction(dataType);
                        restriction.setPattern(new Pattern(pattern));
                        dataType = restriction.derive();
                    }
                }
            } catch (InvalidTypeException e) {
                // Failures from Restriction, Pattern and parseInt all reach the RELAX NG caller as
                // a DatatypeException with the same message.
                throw new DatatypeException(e.getMessage());
            } catch (InvalidDataException e) {
                throw new DatatypeException(e.getMessage());
            } catch (IllegalArgumentException e) {
                throw new DatatypeException(e.getMessage());
            }

            return new TypeImpl(dataType);
        }

        /**
         * Does a linear search of DataType.facetNames, taking facetMasks[i] for the name at index
         * i; it returns 0 for a name that is not a facet.
         */
        private static int getFacet(String name) {
            String[] facetNames = DataType.facetNames;
            for (int i = 0; i < facetNames.length; ++i) {
                if (facetNames[i].equals(name)) {
                    return DataType.facetMasks[i];
                }
            }
            return 0;
        }

        /**
         * Accepts only non-negative ints after trimming: " 5 " gives 5, while "-3" and "abc" both
         * throw, because a parse failure leaves i at -1. An out-of-range value such as
         * "99999999999" throws the same way. createDatatype turns the IllegalArgumentException
         * into a DatatypeException.
         */
        private static int parseInt(String name, String value) {
            int i = -1;
            try {
                i = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // Reported below.
            }
            if (i < 0) {
                throw new IllegalArgumentException(
                    Msg.msg("invalidParameter", value, name));
            }
            return i;
        }
    }
}
