/*
 * Builds a static registry of the XML Schema built-in types, keyed by qualified name in the XSD
 * namespace. A static initializer first seeds anySimpleType and anyType. It then walks a table of
 * entries in order, creating each SimpleType as a restriction of an already-registered base and
 * deriving its data type. After the loop it gives NMTOKENS, IDREFS and ENTITIES their item data
 * types and removes the enumeration added to NOTATION. The private subclasses give the initializer
 * access to protected fields of those data types and resolve deserialized base instances back to
 * their shared BASE objects.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.BooleanType;
import com.obdelio.xml.wxs.datatype.ByteType;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.DateTimeType;
import com.obdelio.xml.wxs.datatype.DateType;
import com.obdelio.xml.wxs.datatype.DecimalType;
import com.obdelio.xml.wxs.datatype.DoubleType;
import com.obdelio.xml.wxs.datatype.DurationType;
import com.obdelio.xml.wxs.datatype.ENTITIESType;
import com.obdelio.xml.wxs.datatype.ENTITYType;
import com.obdelio.xml.wxs.datatype.FloatType;
import com.obdelio.xml.wxs.datatype.GDayType;
import com.obdelio.xml.wxs.datatype.GMonthDayType;
import com.obdelio.xml.wxs.datatype.GMonthType;
import com.obdelio.xml.wxs.datatype.GYearMonthType;
import com.obdelio.xml.wxs.datatype.GYearType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.IntType;
import com.obdelio.xml.wxs.datatype.IntegerType;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.LanguageType;
import com.obdelio.xml.wxs.datatype.LongType;
import com.obdelio.xml.wxs.datatype.NCNameType;
import com.obdelio.xml.wxs.datatype.NMTOKENSType;
import com.obdelio.xml.wxs.datatype.NMTOKENType;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.NameType;
import com.obdelio.xml.wxs.datatype.NegativeIntegerType;
import com.obdelio.xml.wxs.datatype.NonNegativeIntegerType;
import com.obdelio.xml.wxs.datatype.NonPositiveIntegerType;
import com.obdelio.xml.wxs.datatype.NormalizedStringType;
import com.obdelio.xml.wxs.datatype.PositiveIntegerType;
import com.obdelio.xml.wxs.datatype.QNameType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.ShortType;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xml.wxs.datatype.TimeType;
import com.obdelio.xml.wxs.datatype.TokenType;
import com.obdelio.xml.wxs.datatype.UnsignedByteType;
import com.obdelio.xml.wxs.datatype.UnsignedIntType;
import com.obdelio.xml.wxs.datatype.UnsignedLongType;
import com.obdelio.xml.wxs.datatype.UnsignedShortType;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.ObjectStreamException;
import java.util.IdentityHashMap;

/**
 * <samp>
 * anySimpleType            -
 * string                   -
 *   normalizedString       -
 *     token                -
 *       language           -
 *       Name               -
 *         NCName           -
 *           ID             -
 *           IDREF          -
 *           ENTITY         -
 *       NMTOKEN            -
 * boolean                  -
 * decimal                  -
 *   integer                -
 *     nonPositiveInteger   -
 *       negativeInteger    -
 *     long                 -
 *       int                -
 *         short            -
 *           byte           -
 *     nonNegativeInteger   -
 *       unsignedLong       -
 *         unsignedInt      -
 *           unsignedShort  -
 *             unsignedByte -
 *       positiveInteger    -
 * float                    -
 * double                   -
 * duration                 -
 * dateTime                 -
 * time                     -
 * date                     -
 * gYearMonth               -
 * gYear                    -
 * gMonthDay                -
 * gDay                     -
 * gMonth                   -
 * hexBinary                -
 * base64Binary             -
 * anyURI                   -
 * QName                    -
 * NOTATION                 -
 * NMTOKENS                 -
 * ENTITIES                 -
 * IDREFS                   -
 * </samp>
 *
 * @exclude
 */
public final class BuiltInType
{
    /**
     * Not instantiable; the registry is used only through static members.
     */
    private BuiltInType()
    {
    }

    /**
     * Exposes the protected facets and enumeration of the NOTATION data type, so the initializer
     * can remove the empty enumeration it sets before derivation.
     */
    private static class MyNOTATIONType extends NOTATIONType
    {
        public static final MyNOTATIONType BASE = new MyNOTATIONType();

        protected MyNOTATIONType()
        {
        }

        /**
         * When deserialized, an instance without a base type is replaced by the shared BASE, so
         * only one base instance exists; derived instances are kept as read.
         */
        private Object readResolve()
            throws ObjectStreamException
        {
            if (baseType == null) {
                return BASE;
            } else {
                return this;
            }
        }

        /**
         * Clears the enumeration facet bit and the enumeration array. For example, facets 0x1F
         * become 0x0F, and the other bits are unchanged.
         */
        private void unsetEnumeration()
        {
            // Clears the enumeration facet bit.
            facets &= ~0x10;
            this.enumeration = null;
        }
    }

    /**
     * Lets the initializer set the protected item type of the NMTOKENS data type. This can happen
     * only after NMTOKEN's own data type has been derived in the loop.
     */
    private static class MyNMTOKENSType extends NMTOKENSType
    {
        public static final MyNMTOKENSType BASE = new MyNMTOKENSType();

        protected MyNMTOKENSType()
        {
        }

        /**
         * Restores the shared BASE on deserialization, as for NOTATION.
         */
        private Object readResolve()
            throws ObjectStreamException
        {
            if (baseType == null) {
                return BASE;
            } else {
                return this;
            }
        }

        private void setItemType(DataType itemType)
        {
            this.itemType = itemType;
        }
    }

    /**
     * Plays the same role as the NMTOKENS subclass, for IDREFS with IDREF items.
     */
    private static class MyIDREFSType extends IDREFSType
    {
        public static final MyIDREFSType BASE = new MyIDREFSType();

        protected MyIDREFSType()
        {
        }

        /**
         * Restores the shared BASE on deserialization.
         */
        private Object readResolve()
            throws ObjectStreamException
        {
            if (baseType == null) {
                return BASE;
            } else {
                return this;
            }
        }

        private void setItemType(DataType itemType)
        {
            this.itemType = itemType;
        }
    }

    /**
     * Plays the same role as the NMTOKENS subclass, for ENTITIES with ENTITY items.
     */
    private static class MyENTITIESType extends ENTITIESType
    {
        public static final MyENTITIESType BASE = new MyENTITIESType();

        protected MyENTITIESType()
        {
        }

        private Object readResolve()
            throws ObjectStreamException
        {
            if (baseType == null) {
                return BASE;
            } else {
                return this;
            }
        }

        private void setItemType(DataType itemType)
        {
            this.itemType = itemType;
        }
    }

    /**
     * One row of the registration table: a built-in type's local name, its base data type
     * instance, and the local name of the type it restricts.
     */
    private static final class Entry
    {
        public final String name;
        public final DataType dataType;
        public final String base;

        public Entry(String name, DataType dataType, String base)
        {
            this.name = name;
            this.dataType = dataType;
            this.base = base;
        }
    }

    /**
     * Each entry's base must appear earlier in the array or be anySimpleType, because the
     * initializer looks up the base while walking the array in order. For example, moving "token"
     * above "normalizedString" makes class initialization throw. The list types NMTOKENS, IDREFS
     * and ENTITIES are registered as restrictions of anySimpleType.
     */
    private static final Entry[] entries = {
        new Entry("string", StringType.BASE, "anySimpleType"),

        new Entry("boolean", BooleanType.BASE, "anySimpleType"),

        new Entry("decimal", DecimalType.BASE, "anySimpleType"),

        new Entry("float", FloatType.BASE, "anySimpleType"),
        new Entry("double", DoubleType.BASE, "anySimpleType"),

        new Entry("duration", DurationType.BASE, "anySimpleType"),
        new Entry("dateTime", DateTimeType.BASE, "anySimpleType"),
        new Entry("time", TimeType.BASE, "anySimpleType"),
        new Entry("date", DateType.BASE, "anySimpleType"),
        new Entry("gYearMonth", GYearMonthType.BASE, "anySimpleType"),
        new Entry("gYear", GYearType.BASE, "anySimpleType"),
        new Entry("gMonthDay", GMonthDayType.BASE, "anySimpleType"),
        new Entry("gDay", GDayType.BASE, "anySimpleType"),
        new Entry("gMonth", GMonthType.BASE, "anySimpleType"),

        new Entry("hexBinary", HexBinaryType.BASE, "anySimpleType"),
        new Entry("base64Binary", Base64BinaryType.BASE, "anySimpleType"),

        new Entry("anyURI", AnyURIType.BASE, "anySimpleType"),
        new Entry("QName", QNameType.BASE, "anySimpleType"),
        new Entry("NOTATION", MyNOTATIONType.BASE, "anySimpleType"),

        new Entry("normalizedString", NormalizedStringType.BASE, "string"),
        new Entry("token", TokenType.BASE, "normalizedString"),
        new Entry("language", LanguageType.BASE, "token"),
        new Entry("NMTOKEN", NMTOKENType.BASE, "token"),
        new Entry("NMTOKENS", MyNMTOKENSType.BASE, "anySimpleType"),

        new Entry("Name", NameType.BASE, "token"),
        new Entry("NCName", NCNameType.BASE, "Name"),
        new Entry("ID",         IDType.BASE,        "NCName"),
        new Entry("IDREF",      IDREFType.BASE,     "NCName"),
        new Entry("IDREFS",     MyIDREFSType.BASE,  "anySimpleType"),
        new Entry("ENTITY",     ENTITYType.BASE,    "NCName"),
        new Entry("ENTITIES",   MyENTITIESType.BASE,"anySimpleType"),

        new Entry("integer", IntegerType.BASE, "decimal"),
        new Entry("nonPositiveInteger", NonPositiveIntegerType.BASE, "integer"),
        new Entry("negativeInteger", NegativeIntegerType.BASE, "nonPositiveInteger"),
        new Entry("long", LongType.BASE, "integer"),
        new Entry("int", IntType.BASE, "long"),
        new Entry("short", ShortType.BASE, "int"),
        new Entry("byte", ByteType.BASE, "short"),

        new Entry("nonNegativeInteger", NonNegativeIntegerType.BASE, "integer"),
        new Entry("unsignedLong", UnsignedLongType.BASE, "nonNegativeInteger"),
        new Entry("unsignedInt", UnsignedIntType.BASE, "unsignedLong"),
        new Entry("unsignedShort", UnsignedShortType.BASE, "unsignedInt"),
        new Entry("unsignedByte", UnsignedByteType.BASE, "unsignedShort"),
        new Entry("positiveInteger", PositiveIntegerType.BASE, "nonNegativeInteger")
    };

    /**
     * An IdentityHashMap compares keys by reference, so lookups rely on Name.get returning the
     * same instance for the same namespace and local name. The map is filled only by the static
     * initializer.
     */
    private static IdentityHashMap<Name, Type> TYPES = new IdentityHashMap<Name, Type>();

    static {
        // These two must be registered first.

        TYPES.put(SimpleType.XSD_ANY_SIMPLE_TYPE, SimpleType.ANY);
        // anyType is not the base of any entry, but registering it makes it reachable through get.
        TYPES.put(ComplexType.XSD_ANY_TYPE, ComplexType.ANY);

        // Order of entries is important!
        for (Entry entry : entries) {
            // Looks up the base registered by the seeding lines or an earlier iteration. A null
            // result means the table order is broken, and the exception aborts class
            // initialization.
            SimpleType baseType = (SimpleType) TYPES.get(Name.get(Namespace.XSD, entry.base));
            if (baseType == null) {
                throw new RuntimeException("entries not properly ordered");
            }

            Name name = Name.get(Namespace.XSD, entry.name);
            DataType baseDataType = entry.dataType;
            // The SimpleType is created before its data type so that derive can receive the type
            // it belongs to; setDataType completes it afterwards. The numeric and boolean
            // arguments are passed as they stand.
            SimpleType type = new SimpleType(name,
                                             baseType,
                                             2,
                                             false,
                                             0,
                                             0);

            // The data type is derived from the entry's base instance through a Restriction; only
            // NOTATION gets a facet added before deriving.
            Restriction derivation = new Restriction(baseDataType);
            DataType dataType;
            try {
                // NOTATION is abstract.
                if (baseDataType == MyNOTATIONType.BASE) {
                    // This empty enumeration is removed from the derived NOTATION data type after
                    // the loop, so the registered type ends up without one.
                    derivation.setEnumeration(new Value[0]);
                }

                dataType = derivation.derive(type);
            } catch (InvalidTypeException ex) {
                // Should not happen.
                ex.printStackTrace();
                // If derivation fails, the type is registered with a null data type and the loop
                // continues.
                dataType = null;
            }

            type.setDataType(dataType);

            // Registering the type here makes it available as a base for later entries.
            TYPES.put(name, type);
        }

        // ----------------------------------------------------------------------

        MyNOTATIONType noType =
            (MyNOTATIONType) ((SimpleType)
                              TYPES.get(Name.get(Namespace.XSD, "NOTATION"))).getDataType();
        // The cast requires the derived NOTATION data type to be a MyNOTATIONType, like the base
        // it came from. The call then removes the enumeration added before derivation.
        noType.unsetEnumeration();

        SimpleType nmtokenType =
            (SimpleType) TYPES.get(Name.get(Namespace.XSD, "NMTOKEN"));
        MyNMTOKENSType nmtokensType = (MyNMTOKENSType)
            ((SimpleType) TYPES.get(Name.get(Namespace.XSD, "NMTOKENS"))).getDataType();
        // Item types are linked only now, because the derived NMTOKEN data type exists only after
        // the loop. The derived NMTOKENS instance receives it, not BASE.
        nmtokensType.setItemType(nmtokenType.getDataType());

        SimpleType idrefType =
            (SimpleType) TYPES.get(Name.get(Namespace.XSD, "IDREF"));
        MyIDREFSType idrefsType = (MyIDREFSType)
            ((SimpleType) TYPES.get(Name.get(Namespace.XSD, "IDREFS"))).getDataType();
        // IDREFS items use the derived IDREF data type.
        idrefsType.setItemType(idrefType.getDataType());

        SimpleType entityType =
            (SimpleType) TYPES.get(Name.get(Namespace.XSD, "ENTITY"));
        MyENTITIESType entitiesType = (MyENTITIESType)
            ((SimpleType) TYPES.get(Name.get(Namespace.XSD, "ENTITIES"))).getDataType();
        // ENTITIES items use the derived ENTITY data type.
        entitiesType.setItemType(entityType.getDataType());
    }

    public static Type get(Name name)
    {
        // Reads are synchronized on the shared map; no code shown writes to it after class
        // initialization.
        synchronized (TYPES) {
            return TYPES.get(name);
        }
    }
}
